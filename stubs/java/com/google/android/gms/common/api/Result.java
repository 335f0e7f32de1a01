// Stand-in for Google Play services (common): a result with a Status. Not the real library; see README.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
