package ma.omaisa.aghani.Nightcorn;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void keepsDrawableRatioWithinAncestorCap() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);

        // The ancestor is 600 wide, so widthRatio 0.5 caps the width at 300 of the 400 offered.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(600, 600));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(view);

        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
