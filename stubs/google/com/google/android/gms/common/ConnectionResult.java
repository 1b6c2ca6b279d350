// Stand-in for Google Play services' ConnectionResult: only the success code the app checks.
package com.google.android.gms.common;

/**
 * Holds only SUCCESS; the real class defines many other result codes.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
