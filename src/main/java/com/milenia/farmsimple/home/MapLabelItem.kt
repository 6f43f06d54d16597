/*
 * Mutable holder pairing a map label's name with its LatLng position.
 */
package com.milenia.farmsimple.home

import com.google.android.gms.maps.model.LatLng

class MapLabelItem(name: String, latLng: LatLng) {
    var name = name
        public set
    var latLng = latLng
        public set
}
