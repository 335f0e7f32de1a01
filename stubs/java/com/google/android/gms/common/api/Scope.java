// Stand-in for Google Play services (common): a scope marker. Not the real library; see README.
package com.google.android.gms.common.api;

public final class Scope {
}
