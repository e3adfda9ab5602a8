/*
 * Checks how AspectRatioImageView measures itself from its drawable's intrinsic size, first on its
 * own and then attached to an activity window. Both tests build the view from a Robolectric
 * attribute set, give it a 200 by 100 ShapeDrawable, and measure it with an exact width of 300 and
 * an unspecified height.
 */
package com.lormelin.badshahnewsongs;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void widthDrivenViewTakesTheImagesRatio() {
        // Driven by width, the exact width is kept and the height follows the drawable's ratio:
        // 300 × 100 / 200 = 150.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.drivenBy, "width").build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aReferenceThatNoAncestorHasLeavesTheLimits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The reference id names no ancestor of this view. The assertion requires the exact 300 to
        // stand, so the 0.5 width ratio must have no effect when the lookup finds nothing.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drivenBy, "width").addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // the walk up the parents ends at the window's root, whose parent is no view
        activity.setContentView(view);

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
    }
}
