/*
 * Checks which path a click on the video view takes. Constructing MBridgeVideoView$12 on a view
 * makes a click on that view append a path name to video.clicks and set b_3.triggerClickSource.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClickRoutingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void templateAdsTakeTheTemplatePathAndTextIsSourceOne() {
        MBridgeVideoView video = new MBridgeVideoView(context);
        // With template mode 902 the click is recorded as "template" with source 1.
        video.b_3.rewardTemplateMode = new MBridgeVideoView.RewardTemplateMode(902);
        TextView text = new TextView(context);
        new MBridgeVideoView$12(video, text);
        text.performClick();
        assertEquals(1, video.b_3.triggerClickSource);
        assertEquals(Arrays.asList("template"), video.clicks);
    }

    @Test
    public void otherAdsTakeThePlayClickPathAndOtherViewsAreSourceTwo() {
        MBridgeVideoView video = new MBridgeVideoView(context);
        View other = new View(context);
        new MBridgeVideoView$12(video, other);
        other.performClick();
        // No template mode is set here, and the click takes the play-click path with source 2.
        assertEquals(2, video.b_3.triggerClickSource);
        video.b_3.rewardTemplateMode = new MBridgeVideoView.RewardTemplateMode(901);
        // Two clicks leave exactly two entries, so the later listener does not add to the earlier
        // one; mode 901 still takes the play-click path.
        new MBridgeVideoView$12(video, other);
        other.performClick();
        assertEquals(Arrays.asList("video_play_click", "video_play_click"), video.clicks);
    }
}
