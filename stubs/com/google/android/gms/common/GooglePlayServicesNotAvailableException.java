/*
 * Stand-in for Google Play services' exception of that name (see AdvertisingIdClient's stand-in).
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
