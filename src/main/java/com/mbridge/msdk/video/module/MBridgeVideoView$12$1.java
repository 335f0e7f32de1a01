/*
 * Handles a click for the enclosing video view: records whether a text view was tapped, then picks
 * one of two outer calls by the reward template mode.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.a;

final class MBridgeVideoView$12$1 extends a {
   final MBridgeVideoView$12 this$1;

   MBridgeVideoView$12$1(MBridgeVideoView$12 outer) {
      this.this$1 = outer;
   }

   @Override
   protected final void onNoDoubleClick(View view) {
      // Click source: 1 when a text view was tapped, 2 otherwise
      if(view instanceof TextView) {
         this.this$1.this$0.b_3.setTriggerClickSource(1);
      } else {
         this.this$1.this$0.b_3.setTriggerClickSource(2);
      }

      // A null mode, or any code but 902, goes to the call labelled video_play_click.
      if(this.this$1.this$0.b_3.getRewardTemplateMode() != null && this.this$1.this$0.b_3.getRewardTemplateMode().f() == 902) {
         MBridgeVideoView.access$69300(this.this$1.this$0);
      } else {
         MBridgeVideoView.access$69400(this.this$1.this$0, "video_play_click");
      }
   }
}
