// Stand-in for Google Play services (common): receives a result. Not the real library; see README.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
