// Stand-in for Google Maps' map-ready callback (not served by any registry): told when the map of a SupportMapFragment can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
