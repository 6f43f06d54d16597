package com.milenia.farmsimple.livestockActivities.vet

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityVetDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.VetTreatment
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.util.Date
import java.util.HashMap

/**
 * Hosts VetDetailFragment for one vet treatment. If no treatment is passed in, it creates one in
 * Firebase first.
 */
class VetDetailActivity : BaseActivity(),
        BaseActivity.OnSubscriptionListener {

    private lateinit var binding: ActivityVetDetailBinding

    private var fragment: VetDetailFragment? = null
    var record: VetTreatment? = null
    private var readOnly = false

    // Firebase
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    // **********
    // Activity
    // **********

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityVetDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Set the support action bar
        setSupportActionBar(binding.detailToolbar)

        setActivityTitle("Vet Treatment")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            record = intent.getParcelableExtra(ARG_VET_TREATMENT, VetTreatment::class.java)
        } else {
            @Suppress("DEPRECATION")
            record = intent.getParcelableExtra(ARG_VET_TREATMENT)
        }
        readOnly = intent.getBooleanExtra(ARG_READ_ONLY, false)

        if (record == null && savedInstanceState != null) {
            @Suppress("DEPRECATION")
            record = savedInstanceState.getParcelable(ARG_VET_TREATMENT)
        }

        // No record was passed in, so a new treatment is made. push() generates the child key
        // locally, before anything is written.
        if (record == null) {
            val ref = db.child("subscribers/${GeneralHelper.subscription.id}/vetTreatments").push()
            val key = ref.key
            // Seconds since the epoch with a fractional part, e.g. 1500 ms gives 1.5.
            val date = (Date().time.toDouble() / 1000)

            // Status is stored as the PlantingStatus ordinal, so reordering that enum changes the
            // meaning of stored records.
            val values = hashMapOf<String, Any>(
                    "completedDate" to 0.0,
                    "description" to "",
                    "scheduledDate" to 0.0,
                    "lastUpdatedDate" to date,
                    "notes" to "",
                    "startedDate" to 0.0,
                    "status" to PlantingStatus.Scheduled.ordinal,
                    "statusUpdatedDate" to date,
                    "statusUpdatedUserName" to GeneralHelper.user.name()
            )

            val childUpdates = HashMap<String, Any>()
            childUpdates["subscribers/${GeneralHelper.subscription.id}/vetTreatments/$key"] = values
            // The write is not awaited. The record below is built straight from the local map,
            // whether or not the write succeeds.
            db.updateChildren(childUpdates)

            // A key from push() is never null.
            record = VetTreatment(key!!, ref.toString(), values)
        }

        // Create PDF
        binding.fab.setOnClickListener {
            fragment?.createPdf()
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Only a first launch adds the fragment. After recreation the framework restores it,
            // and the field is set from the fragment manager.
            fragment = VetDetailFragment()

            val arguments = Bundle()
            arguments.putParcelable("item_id", record)
            arguments.putBoolean(ARG_READ_ONLY, readOnly)
            fragment!!.arguments = arguments

            supportFragmentManager.beginTransaction()
                    .add(R.id.item_detail_container, fragment!!)
                    .commit()
        } else {
            fragment = supportFragmentManager.findFragmentById(R.id.item_detail_container) as? VetDetailFragment
        }

        // A change in the subscription re-evaluates the fragment's status buttons.
        setSubscriptionListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_VET_TREATMENT, record)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown.
                finish()
            }
        }
        // The Up button closes this screen instead of navigating to a parent. The item is still
        // passed to super.
        return super.onOptionsItemSelected(item)
    }

    // **********
    // Listeners
    // **********

    override fun onSubscriptionListener() {
        fragment?.configureStatusButtons()
    }

    // ***********
    // Companion
    // ***********

    companion object {
        const val ARG_VET_TREATMENT = "vet_treatment"
        const val ARG_READ_ONLY = "read_only"
    }

}
