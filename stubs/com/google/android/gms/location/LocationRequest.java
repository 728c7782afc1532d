/* Stand-in for com.google.android.gms.location.LocationRequest (see LocationServices). */
package com.google.android.gms.location;

public class LocationRequest {
}
