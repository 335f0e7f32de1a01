// Stand-in for the ad SDK's binding of a video view's click target. See README.
package com.mbridge.msdk.video.module;

import android.view.View;

final class MBridgeVideoView$12 {
    final MBridgeVideoView this$0;

    /** Routes the target's clicks through MBridgeVideoView$12$1 for the given view. */
    MBridgeVideoView$12(MBridgeVideoView view, View target) {
        this.this$0 = view;
        target.setOnClickListener(new MBridgeVideoView$12$1(this));
    }
}
