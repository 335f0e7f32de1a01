// Stand-in for the ad SDK's click listener base (com.mbridge.msdk.widget.a): ignores a second
// click in quick succession and hands the others to onNoDoubleClick. See README.
package com.mbridge.msdk.widget;

import android.os.SystemClock;
import android.view.View;

public abstract class a implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL_MS = 500;
    private long lastClick = -MIN_CLICK_INTERVAL_MS;

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        lastClick = now;
        onNoDoubleClick(view);
    }

    protected abstract void onNoDoubleClick(View view);
}
