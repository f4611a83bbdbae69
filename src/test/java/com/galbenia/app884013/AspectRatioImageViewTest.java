/*
 * Checks how AspectRatioImageView measures itself from the attributes it is built with, calling
 * measure on the view directly instead of going through a layout pass.
 */
package com.galbenia.app884013;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void heightFollowsTheDrawableRatioWhenWidthIsAdjusted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, "width").build());
        view.setPadding(0, 5, 0, 5);
        // A 200 by 100 bitmap gives a 2:1 ratio.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

        assertEquals(300, view.getMeasuredWidth());
        // The content width of 300 at a 2:1 ratio gives a height of 150, plus 5 of top and 5 of
        // bottom padding.
        assertEquals(150 + 10, view.getMeasuredHeight());
    }

    @Test
    public void ancestorIdOutsideTheTreeLeavesTheSpecLimits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // @id/title names no ancestor of the view, which is the activity's only content.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectParentId, "@id/title")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        activity.setContentView(view);

        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));

        // Only the width is checked, and the exact 300 stays in spite of the 0.5 ratio.
        assertEquals(300, view.getMeasuredWidth());
    }
}
