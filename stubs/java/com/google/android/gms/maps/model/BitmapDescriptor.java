// Stand-in for Google Maps' marker image (not served by any registry): holds the bitmap it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // Read back by tests.

    public Bitmap getBitmap() {
        return bitmap;
    }
}
