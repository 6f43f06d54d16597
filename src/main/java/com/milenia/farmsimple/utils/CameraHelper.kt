/*
 * Turns a Bitmap into Base64 JPEG text, first shrinking it to fit an 800-high by 600-wide box; the
 * companion also holds permission request codes.
 */
package com.milenia.farmsimple.utils

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

class CameraHelper {

    companion object {
        const val FS_PERMISSIONS_REQUEST_CAMERA = 0
        const val FS_PERMISSIONS_REQUEST_STORAGE = 1
        const val FS_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE = 2

        fun compressImageData(bitmap: Bitmap): String {
            var height = bitmap.height
            var width = bitmap.width
            val ratio: Float = width.toFloat() / height
            // Only images over either limit are scaled, and the ratio (width/height) picks the
            // pinned side: 1600x1200 gives 1.33, so width 600 and height 1200*600/1600 = 450,
            // while 1000x2000 gives 0.5, so height 800 and width 400.
            if (height > 800 || width > 600) {
                if (ratio < 0.75f) {
                    width = ((800f / height) * width).toInt()
                    height = 800
                } else if (ratio > 0.75f) {
                    height = ((600f / width) * height).toInt()
                    width = 600
                } else {
                    height = 800
                    width = 600
                }
            }

            val baos = ByteArrayOutputStream()
            // Filtering is off, so downscaling samples nearest pixels.
            var compressBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
            compressBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)

            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        }
    }
}
