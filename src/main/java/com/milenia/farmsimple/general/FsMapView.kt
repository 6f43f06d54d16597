/*
 * Map view that, on every touch event, asks its parent not to intercept, so the map keeps drags
 * inside scrolling layouts, and calls performClick when a touch ends close to where it began. The
 * down position is stored in startX and startY until the matching up event.
 */
package com.milenia.farmsimple.general

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView

import kotlin.math.abs

/**
 * [MapView] that keeps its parents from intercepting touches and reports short taps as clicks.
 */
class FsMapView : MapView {

    /**
     * The non-null assertions throw NullPointerException on a null context, and the third
     * constructor also throws on null attrs.
     */
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context!!, attrs!!, defStyle)
    constructor(context: Context?, options: GoogleMapOptions?) : super(context!!, options)

    private var startX: Float = 0f
    private var startY: Float = 0f

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when(ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
            }
            MotionEvent.ACTION_UP -> {
                val endX = ev.x
                val endY = ev.y
                // Example: down at (100, 100) and up at (250, 150) is a click; up at (320, 100) is
                // not, since 220 exceeds 200.
                if (isAClick(startX, endX, startY, endY)) this.performClick()
            }
        }
        this.parent.requestDisallowInterceptTouchEvent(true)
        return super.dispatchTouchEvent(ev)
    }

    // A touch counts as a click when it moved no further than the threshold on either axis
    private fun isAClick(
        startX: Float,
        endX: Float,
        startY: Float,
        endY: Float
    ): Boolean {
        val differenceX: Float = abs(startX - endX)
        val differenceY: Float = abs(startY - endY)
        return !(differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD)
    }

    companion object {
        private const val CLICK_ACTION_THRESHOLD = 200
    }
}
