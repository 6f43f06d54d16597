package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.utils.MapsHelper
import com.google.firebase.database.DataSnapshot

/*
Polygon coordinates are stored in Firebase as a list of HashMaps of doubles (latitude and longitude).
They are parsed into MapPoint objects here.
 */
class PaddockMap {
        var id: String = ""
        private var centre: MapPoint = MapPoint()
        private var boundingBox: ArrayList<Double> = ArrayList()
        /**
         * ARGB: alpha 0x66 is 102 of 255, about 40% opaque. This literal fits in an Int, but the
         * stroke literal below is above Int.MAX_VALUE, so it is a Long and needs toInt().
         */
        var fillColour: Int = 0x66B15928 // Semi-transparent
        var strokeColour: Int = 0xFFB15928.toInt() // Opaque
        var points: ArrayList<MapPoint> = ArrayList()

        private fun initPaddockMap () {
                this.centre = MapPoint()
                this.boundingBox.clear()
                this.points.clear()
        }

        constructor() {
                this.initPaddockMap()
        }

        constructor(id: String, snapshot: DataSnapshot) {
                this.id = id
                this.initPaddockMap()
                this.updateFromSnapshot(snapshot)
        }

        /*
        Firebase stores the points as a generic ArrayList<HashMap<String, Any>>.
        So we need to parse the points into a ArrayList<MapPoint>
         */
        fun updateFromSnapshot(snapshot: DataSnapshot) {
                // The bounding box is cached by getBoundingBox(), so it must be cleared here or
                // isPointInPolygon would test against the previous polygon's box.
                this.centre = MapPoint()
                this.boundingBox.clear()
                this.points.clear()

                val coordinates =  snapshot.value
                // A value that is not a list leaves the paddock with no points. List items that
                // are not maps are skipped.
                if (coordinates is ArrayList<*>) {
                        for (item in coordinates) {
                                if (item is HashMap<*, *>) {
                                        val mp = MapPoint(item as HashMap<String, Any>)
                                        this.points.add(mp)
                                }
                        }
                }
        }

        /*
        Returns the centre of the points as calculated by MapsHelper.
        This func also stores the result in centre.
         */
        fun getMapCentre(): MapPoint {
                if (this.points.isEmpty()) {
                        this.centre = MapPoint()
                        return MapPoint()
                }

                val mapCentre = MapsHelper.getMapCentre(this.points)
                // Stored as a separate MapPoint, so changes to the returned object do not alter
                // centre.
                this.centre = MapPoint(index = mapCentre.index, lat = mapCentre.lat, lng = mapCentre.lng)

                return mapCentre
        }

        /*
        Returns a list of the bounding box corners:
        Format is (minLat, minLng, maxLat, maxLng)
         */
        fun getBoundingBox(): ArrayList<Double> {
                // Returns the cached list itself, not a copy. An empty result is not cached, so it
                // is computed once points exist.
                if (this.boundingBox.isNotEmpty()) { return this.boundingBox }
                if (this.points.isEmpty()) { return ArrayList() }

                val minMax = MapsHelper.getMinMaxPoints(this.points)
                this.boundingBox = arrayListOf(
                        minMax.first.lat,
                        minMax.first.lng,
                        minMax.second.lat,
                        minMax.second.lng)
                return this.boundingBox
        }

        /*
        Returns true if the passed mapPoint is in the polygon.
         */
        fun isPointInPolygon(mapPoint: MapPoint): Boolean {
                // Return false if the paddock has no bounding box, or if the mapPoint is outside of the bounding box
                val bb = this.getBoundingBox()
                // The box test is inclusive, so a point on the box edge goes on to the full test.
                if (bb.isEmpty()
                        || (mapPoint.lat < bb[0]) || (mapPoint.lat > bb[2])
                        || (mapPoint.lng < bb[1]) || (mapPoint.lng > bb[3])) {
                        return false
                }

                /*
                Ray casting: toggles on every polygon edge crossed by a ray from the point.
                 */
                var intersectCount = 0
                // j trails i by one and starts at the last point, so the first edge checked is the
                // closing edge from the last point to the first.
                var j = this.points.count() - 1
                for (i in this.points.indices) {
                        // The half-open latitude test counts a vertex at the point's latitude only
                        // once. It also skips edges of equal latitude, so the division never
                        // divides by zero. Only crossings at a greater lng than the point count.
                        // Example: for the square (0,0),(0,1),(1,1),(1,0) and the point (0.5,0.5),
                        // only the edge at lng 1 counts, so the point is inside.
                        if ((((this.points[i].lat <= mapPoint.lat) && (mapPoint.lat < this.points[j].lat))
                                || ((this.points[j].lat <= mapPoint.lat) && (mapPoint.lat < this.points[i].lat))
                                )
                                && (mapPoint.lng < (this.points[j].lng - this.points[i].lng)
                                * (mapPoint.lat - this.points[i].lat)
                                / (this.points[j].lat - this.points[i].lat) + this.points[i].lng)) {
                                // Flips between 0 and 1, so only the parity of crossings is kept.
                                intersectCount = 1 - intersectCount
                        }
                        j = i
                }

                return (intersectCount == 1)
        }
}
