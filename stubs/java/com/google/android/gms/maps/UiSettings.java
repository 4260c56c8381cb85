// Stand-in for Google Maps' ui settings (not served by any registry): keeps the gesture switches it is given.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    // Read back by tests.

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }
}
