// Stand-in for the Places SDK (its served 6.x build cannot be linked here): only the members this app calls; there is no place service behind it.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/** The area autocomplete results should favour. */
public final class RectangularBounds {

    private final LatLng southwest;
    private final LatLng northeast;

    private RectangularBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static RectangularBounds newInstance(LatLng southwest, LatLng northeast) {
        return new RectangularBounds(southwest, northeast);
    }

    public LatLng getSouthwest() {
        return southwest;
    }

    public LatLng getNortheast() {
        return northeast;
    }
}
