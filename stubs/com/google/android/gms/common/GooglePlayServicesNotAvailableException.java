// Stand-in for Play services' GooglePlayServicesNotAvailableException (not served by any registry).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
