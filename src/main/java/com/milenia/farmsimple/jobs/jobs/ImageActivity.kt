/*
 * Shows a single job photo from the database. onCreate reads the job id from the intent extras.
 * onStart listens to that job's entry under the subscription's photos node and loads the image
 * from its URL through Picasso or, when there is no URL, from its inline bitmap. The listener is
 * also handed to the base class along with its reference.
 */
package com.milenia.farmsimple.jobs.jobs

import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.jobs.JobImage
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

class ImageActivity : BaseActivity() {
    interface OnListInteractionListener {
        fun onListInteractionListener(position: Int)
    }

    var jobId: String = ""
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * The up arrow enabled in setupActionBar finishes the activity; the base class still decides
     * the returned value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        setupActionBar()
        setActivityTitle("Photo")
        if (intent.extras != null) {
            with(intent.extras!!) {
                // The elvis fallback keeps jobId non-null when the extra is absent.
                jobId = getString(ARG_JOB_ID) ?: ""
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val ref = db
                .child("subscribers/${GeneralHelper.Factory.subscription.id}/photos/${jobId}")
        val imageListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A null value means nothing is stored for this job, so the view is left as it is;
                // because this is a value listener, the image is replaced each time the entry
                // changes.
                if (dataSnapshot.value != null) {
                    val image = JobImage(dataSnapshot)
                    val imageView = findViewById<ImageView>(R.id.image_view)
                    // A URL wins over inline data when both are present.
                    if (image.url != null) {
                        Picasso.get().load(image.url.toString()).into(imageView)
                    } else if (image.data != null) {
                        imageView.setImageBitmap(image.data)
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(imageListener)
        appendValueFirebaseObserver(ref, imageListener)
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    companion object {
        const val ARG_JOB_ID = "job_id"
    }
}
