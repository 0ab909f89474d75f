/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the styled
 * attributes once into final fields. onMeasure takes the space offered by the measure specs minus
 * padding and may cap it at a fraction of a named ancestor's size. It then scales the drawable to
 * fill the width, the height, or the largest box that keeps its proportions. The result goes to
 * ImageView.onMeasure as EXACTLY specs, and any case it cannot compute falls back to the
 * unmodified specs.
 */
package ma.omaisa.aghani.Nightcorn;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentId;
    /**
     * Multipliers for the ancestor's width and height; with both left at 1.0 the ancestor cap is
     * skipped even when parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attributes,
            final int defStyle) {
        super(context, attributes, defStyle);

        final TypedArray attrs = context.obtainStyledAttributes(attributes,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Fit flags: bit 0 fits the width, bit 1 fits the height
        fitWidth = ((attrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 0x1);
        fitHeight = ((attrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 0x2);
        // An id of -1 means no ancestor cap.
        parentId = attrs.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = attrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Every value is copied into a field before the TypedArray is recycled.
        attrs.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Content size offered by the parent; goes negative when padding exceeds the spec size.
        double currentWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double currentHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Limit the size to a fraction of the ancestor with the given id
            ViewParent parent = getParent();
            View parentView;
            // Walks up from the direct parent to the first View whose id matches; reaching a
            // parent that is not a View ends the walk with parentView null, so no cap applies.
            do {
                parentView = (parent instanceof View) ? (View) parent : null;
                if (parentView == null || parentView.getId() == parentId) {
                    break;
                }
                parent = parentView.getParent();
            } while (true);

            if (parentView != null) {
                ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                if (layoutParams != null) {
                    // A positive layout size is fixed; MATCH_PARENT and WRAP_CONTENT are negative,
                    // so the ancestor's last measured size is used instead.
                    double pw = (layoutParams.width > 0) ?
                            layoutParams.width : parentView.getMeasuredWidth();
                    double ph = (layoutParams.height > 0) ?
                            layoutParams.height : parentView.getMeasuredHeight();

                    // Example: ancestor width 1000, widthRatio 0.5 and 20 px of horizontal padding
                    // give a content cap of 480.
                    pw = pw * widthRatio - horizontalPadding;
                    ph = ph * heightRatio - verticalPadding;

                    // The cap only shrinks the offered size and is ignored when it is zero or
                    // negative.
                    if (pw > 0 && currentWidth > pw) {
                        currentWidth = pw;
                    }

                    if (ph > 0 && currentHeight > ph) {
                        currentHeight = ph;
                    }
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Fits inside both bounds: a 200x100 drawable in a 480x480 box gives rw 2.4 and rh
            // 4.8, so the scale is 2.4 and the content becomes 480x240.
            if (fitWidth && fitHeight) {
                double desiredWidth = drawable.getIntrinsicWidth();
                double desiredHeight = drawable.getIntrinsicHeight();

                if (desiredWidth > 0 && desiredHeight > 0) {
                    // Math.abs keeps the scale non-negative when the content size went negative.
                    final double rw = Math.abs(currentWidth / desiredWidth);
                    final double rh = Math.abs(currentHeight / desiredHeight);

                    final double ratio = Math.min(rw, rh);

                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    desiredWidth = (desiredWidth * ratio) + 0.5;
                    desiredHeight = (desiredHeight * ratio) + 0.5;

                    desiredWidth += horizontalPadding;
                    desiredHeight += verticalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)desiredWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)desiredHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so measuring falls back to
                    // the plain specs.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double desiredWidth = drawable.getIntrinsicWidth();
                if (desiredWidth > 0) {
                    double desiredHeight = drawable.getIntrinsicHeight();
                    // Example: content width 480 and a 200x100 drawable give 240.5, cast to 240,
                    // before vertical padding is added.
                    desiredHeight = ((currentWidth * desiredHeight) / desiredWidth) + 0.5;

                    // Only the height is forced; the original width spec is passed through, not
                    // the capped currentWidth.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)desiredHeight + verticalPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double desiredHeight = drawable.getIntrinsicHeight();
                if (desiredHeight > 0) {
                    double desiredWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: the width scales with the offered height, and only
                    // the width spec becomes EXACTLY.
                    desiredWidth = ((currentHeight * desiredWidth) / desiredHeight) + 0.5;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)desiredWidth + horizontalPadding,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
