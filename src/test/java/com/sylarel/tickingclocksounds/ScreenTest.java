/*
 * Tests what the launched screen shows and how AspectRatioImageView sizes itself against a parent
 * view. The first test reads the host's screen text and, starting from the toolbar title, finds
 * each track's title and description in resource order, with only the first row marked current.
 * The second builds the view from an attribute set naming its parent by id and measures it
 * directly.
 */
package com.sylarel.tickingclocksounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void theLaunchedScreenListsTheTracksUnderTheToolbarTitle() throws Exception {
        Start host = new Start();
        host.start();
        String screen = host.screen();
        Resources res = host.activity.getResources();
        // Each later search starts after the previous match, so the rows must appear in order and
        // below the title.
        int at = screen.indexOf(res.getString(R.string.Audio239335_activity_title));
        assertTrue(screen, at >= 0);
        String[] titles = res.getStringArray(R.array.Audio239335_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio239335_track_descriptions);
        for (int i = 0; i < titles.length; i++) {
            // Title and description sit on consecutive lines, and the description carries the
            // row's mark: "> " for the first track, which is current, and two spaces otherwise.
            int row = screen.indexOf(titles[i] + "\n" + (i == 0 ? "> " : "  ") + descriptions[i] + "\n", at);
            assertTrue(screen, row > at);
            at = row;
        }
    }

    @Test
    public void aspectRatioImageViewMeasuresToTheRatioOfItsParent() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        // The parent carries the id that the view's ratioParentId names.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.matchDimension, "width")
            .addAttribute(R.attr.ratioParentId, "@id/recycler")
            .addAttribute(R.attr.widthRatio, "0.5")
            .build());
        // A 40 by 20 drawable, a 2:1 width-to-height ratio.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(40);
        drawable.setIntrinsicHeight(20);
        view.setImageDrawable(drawable);
        parent.addView(view);
        // Exactly 200 wide, and at most 1000 high.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // at most half the parent's 300 wide, so 150, and the drawable's 2:1 makes that 75 high
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());
    }
}
