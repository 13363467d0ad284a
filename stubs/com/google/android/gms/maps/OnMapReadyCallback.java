// Stand-in for the Google Maps SDK, which draws only through Google Play services (absent here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
