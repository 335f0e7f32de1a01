// Stand-in for Google Play services (common): an API marker. Not the real library; see README.
package com.google.android.gms.common.api;

public final class Api {
}
