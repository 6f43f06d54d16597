/*
 * Stateless map helpers: coordinate range checks, a bounding box and its centre for a list of
 * points, a fixed latitude/longitude box test, a square around a location in kilometres, and text
 * drawn into a bitmap. getMapCentre builds on getMinMaxPoints, and getSquareFromLocation uses the
 * degree/radian converters.
 */
package com.milenia.farmsimple.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location

import com.milenia.farmsimple.models.assets.MapPoint
import com.google.android.gms.maps.model.LatLng

import java.util.ArrayList

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos

class MapsHelper {
    companion object {
        fun checkValidLatitude(lat: Double): Boolean {
            return !(lat.isInfinite() || lat.isNaN()) && abs(lat) <= 90
        }

        fun checkValidLongitude(lng: Double): Boolean {
            return !(lng.isInfinite() || lng.isNaN()) && abs(lng) <= 180
        }

        /**
         * Builds the corners from independent lowest and highest latitude and longitude, so they
         * need not be real points: (1,5) and (3,2) give (1,2) and (3,5). Min has id 0 and max id
         * 1, and an empty list gives both at 0,0.
         */
        fun getMinMaxPoints(points: ArrayList<MapPoint>): Pair<MapPoint, MapPoint> {
            return if (points.isEmpty()) {
                Pair(MapPoint(0, 0.0, 0.0), MapPoint(1, 0.0, 0.0))
            }
            else {
                var min = MapPoint(0, points[0].lat, points[0].lng)
                var max = MapPoint(1, points[0].lat, points[0].lng)

                // Both corners start at the first point, so a value below the minimum cannot also
                // exceed the maximum, and the else-if misses no update.
                points.forEach { pnt ->
                    if (pnt.lat < min.lat) {
                        min = MapPoint(0, pnt.lat, min.lng)
                    }
                    else if (pnt.lat > max.lat) {
                        max = MapPoint(1, pnt.lat, max.lng)
                    }

                    if (pnt.lng < min.lng) {
                        min = MapPoint(0, min.lat, pnt.lng)
                    }
                    else if (pnt.lng > max.lng) {
                        max = MapPoint(1, max.lat, pnt.lng)
                    }
                }

                Pair(min, max)
            }
        }

        /**
         * Takes the midpoint of the bounding box, not the mean of the points: corners (1,2) and
         * (3,5) give (2,3.5).
         */
        fun getMapCentre(points: ArrayList<MapPoint>): MapPoint {
            return if (points.isEmpty()) {
                MapPoint(0, 0.0, 0.0)
            }
            else {
                val boundaries = getMinMaxPoints(points)

                MapPoint(0,
                    boundaries.first.lat + (boundaries.second.lat - boundaries.first.lat)/2,
                    boundaries.first.lng + (boundaries.second.lng - boundaries.first.lng)/2)
            }
        }

        fun inAustralia(location: Location): Boolean {
            return location.latitude < -10.98 &&
                    location.latitude > -39.14 &&
                    location.longitude > 113.15 &&
                    location.longitude < 153.66
        }

        /**
         * The first pair has the higher latitude and longitude, the second the lower. Since radius
         * is in km, dist is in km. The longitude offset is divided by cos(latitude), so at 60° it
         * is twice the latitude offset.
         */
        fun getSquareFromLocation(location: Location, dist: Double): Pair<LatLng, LatLng> {
            val radius = 6371.0 // Radius of the earth

            val latRadian = deg2rad(location.latitude)

            val degLatKm = rad2deg(dist / radius)
            val degLongKm = rad2deg(dist / radius / cos(latRadian))

            val latOffsetPos = location.latitude + degLatKm
            val latOffsetNeg = location.latitude - degLatKm
            val longOffsetPos = location.longitude + degLongKm
            val longOffsetNeg = location.longitude - degLongKm

            return Pair(LatLng(latOffsetPos, longOffsetPos), LatLng(latOffsetNeg, longOffsetNeg))
        }

        fun deg2rad(number: Double): Double {
            return number * (PI / 180.0)
        }

        fun rad2deg(number: Double): Double {
            return number * (180.0 / PI)
        }

        /**
         * Sizes the bitmap to the measured text width and to ascent plus descent, each rounded to
         * the nearest pixel, then draws black text on the baseline.
         */
        fun textAsBitmap(text: String, textSize: Float): Bitmap {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = textSize
            paint.color = Color.BLACK
            paint.textAlign = Paint.Align.LEFT
            val baseline = -paint.ascent() // ascent() is negative
            val width = (paint.measureText(text) + 0.5f).toInt() // round
            val height = (baseline + paint.descent() + 0.5f).toInt()
            val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(image)
            canvas.drawText(text, 0f, baseline, paint)
            return image
        }
    }
}
