/*
 * Measures an AspectRatioImageView showing a 200 by 100 drawable inside two nested frame layouts,
 * and checks its measured size twice. In the first case parentId names the outer layout. In the
 * second it names an id that no ancestor has. The test method builds the activity and the tree
 * once. assertMeasured builds a fresh view from an attribute set, adds it to the inner layout and
 * measures it against a 400 by 300 at-most budget.
 */
package ma.omaisa.aghani.Nightcorn;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void keepsDrawableRatioWithinAncestorCap() {
        // setup drives the activity through create, start and resume, so the ancestor set below
        // hangs from a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout ancestor = new FrameLayout(activity);
        // This id is the one the first parentId names; the view can only find this layout by it.
        ancestor.setId(R.id.recycler);
        activity.setContentView(ancestor, new ViewGroup.LayoutParams(600, 600));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);

        // The ancestor is 600 wide, so widthRatio 0.5 caps the width at 300 of the 400 offered.
        assertMeasured(activity, parent, "@id/recycler", 300, 150);
        // No ancestor has the id: the walk ends at the window and nothing caps the size.
        assertMeasured(activity, parent, "@id/toolbar", 400, 200);
    }

    private static void assertMeasured(Activity activity, FrameLayout parent, String parentId, int width, int height) {
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.parentId, parentId)
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        // Each call adds a new view to the same parent, so the second measurement runs beside the
        // first view; only parentId differs between the two.
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        parent.addView(view);

        // The drawable is 2:1, so 400 wide gives 200 high, which fits the 300 budget and makes
        // width the limit; a width cap of 300 then gives 150.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));

        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }
}
