/*
 * Picasso callback for a job photo that passes the loaded bitmap to the fragment and then swaps
 * the loading layout for the image.
 */
package com.milenia.farmsimple.jobs.jobs

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.squareup.picasso.Callback

class PhotoLoadCallback(private val imageView: ImageView, private val fragment: JobDetailFragment, private val progressBar: LinearLayout) : Callback {
    override fun onSuccess() {
        // Only a bitmap-backed drawable yields a bitmap; otherwise jobBitmap keeps its previous
        // value.
        if (imageView.drawable is BitmapDrawable) {
            val drawable = imageView.drawable
            fragment.jobBitmap = (drawable as BitmapDrawable).bitmap
        }
        progressBar.visibility = View.GONE
        imageView.visibility = View.VISIBLE

    }

    override fun onError(e: Exception?) {

    }
}
