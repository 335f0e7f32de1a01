// Stand-in for the ad SDK's video view: the members that MBridgeVideoView$12$1 reads. Each routed
// click is recorded in clicks. Not the real SDK; see README.
package com.mbridge.msdk.video.module;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MBridgeVideoView extends FrameLayout {
    /** The ad being shown. */
    final Campaign b_3 = new Campaign();

    /** The clicks routed so far: "template" or the event name. */
    final List<String> clicks = new ArrayList<>();

    public MBridgeVideoView(Context context) {
        super(context);
    }

    /** Routes a click of the template (902) ad. */
    static void access$69300(MBridgeVideoView view) {
        view.clicks.add("template");
    }

    /** Routes a click as the named event. */
    static void access$69400(MBridgeVideoView view, String event) {
        view.clicks.add(event);
    }

    static final class Campaign {
        int triggerClickSource;
        RewardTemplateMode rewardTemplateMode;

        void setTriggerClickSource(int source) {
            triggerClickSource = source;
        }

        RewardTemplateMode getRewardTemplateMode() {
            return rewardTemplateMode;
        }
    }

    static final class RewardTemplateMode {
        private final int template;

        RewardTemplateMode(int template) {
            this.template = template;
        }

        int f() {
            return template;
        }
    }
}
