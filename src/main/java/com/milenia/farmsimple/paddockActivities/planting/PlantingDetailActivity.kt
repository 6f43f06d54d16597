/*
 * Hosts the detail fragment for one planting record. The record comes from the launching intent
 * or, failing that, from saved state. If neither has one, a new Scheduled record is pushed to
 * Firebase under the current subscription's planting path. On a first launch the fragment is
 * created with the record and the read-only flags. On recreation it is looked up in the container
 * instead. The FAB asks the fragment for a PDF, and subscription callbacks make it refresh its
 * status buttons.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityHarvestDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import java.util.Date

class PlantingDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {

    /**
     * Root of the default Firebase database; new records are written beneath it.
     */
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    private lateinit var binding: ActivityHarvestDetailBinding

    var record: Planting? = null
    private var plantingFragment: PlantingDetailFragment? = null
    private var fromTicket = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityHarvestDetailBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        setSupportActionBar(binding.detailToolbar)
        setActivityTitle("Planting")

        // From TIRAMISU on, the typed getParcelableExtra is used; older versions fall back to the
        // untyped call.
        record = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ARG_PLANTING_RECORD, Planting::class.java)
        }
        else {
            intent.getParcelableExtra(ARG_PLANTING_RECORD)
        }
        // The intent extra takes priority; saved state is read only when the intent carried no
        // record, such as a record created here on an earlier launch.
        if (record == null && savedInstanceState != null) {
            record = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.getParcelable(ARG_PLANTING_RECORD, Planting::class.java)
            }
            else {
                savedInstanceState.getParcelable(ARG_PLANTING_RECORD)
            }
        }
        fromTicket = intent.getBooleanExtra(ARG_FROM_TICKET, false)

        if (record == null) {
          // push() makes a new unique child key on the client before anything is written.
          val planting = db.child("subscribers/${GeneralHelper.subscription.id}/planting")
                .push()
            val key = planting.key
            // Milliseconds become seconds as a Double, e.g. 1 700 000 000 500 ms gives 1 700 000
            // 000.5.
            val unixTime = Date().time.toDouble() / 1000
            // This local map shadows the record property; the same map is both written to the
            // database and given to the Planting constructor.
            val record = hashMapOf<String, Any>(
                "completedDate" to 0.0,
                "description" to "",
                "scheduledDate" to 0.0,
                "lastUpdatedDate" to unixTime,
                "notes" to "",
                "startedDate" to 0.0,
                "status" to PlantingStatus.Scheduled.ordinal,
                "statusUpdatedDate" to unixTime,
                "statusUpdatedUserName" to GeneralHelper.user.name(),
            )
            // The full path as key writes the whole map as one child. The write is not awaited, so
            // the screen goes on with the local record whatever the outcome.
            val details =  hashMapOf<String, Any>(
                "subscribers/${GeneralHelper.subscription.id}/planting/$key" to record,
                )
            db.updateChildren(details)

            // toString on a DatabaseReference gives the node's absolute URL.
            this.record = Planting(key!!, planting.toString(), record)
        }

        // plantingFragment is created when savedInstanceState is null, otherwise it is looked up
        // from the restored fragments.
        binding.fab.setOnClickListener {
            plantingFragment?.createPlantingPdf()
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            plantingFragment = PlantingDetailFragment().apply {
                // Here record means the activity's property, now non-null from the steps above.
                arguments = Bundle().apply {
                    putParcelable(
                        "item_id",
                        record)
                    // When the intent has no "read_only" extra, opening from a ticket makes the
                    // fragment read-only.
                    putBoolean("read_only",
                        intent.getBooleanExtra(
                            "read_only", fromTicket))
                    putBoolean("item_shown_from_ticket",
                        fromTicket)
                }
            }

            supportFragmentManager.beginTransaction()
                .add(R.id.item_detail_container, plantingFragment!!)
                .commit()
        }
        else {
            // The safe cast leaves this null if the container holds another fragment type, and
            // then the FAB and status refresh do nothing.
            plantingFragment = supportFragmentManager
                .findFragmentById(R.id.item_detail_container) as? PlantingDetailFragment
        }
        setSubscriptionListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the record means a record created on first launch is reused after recreation, not
        // pushed again.
        outState.putParcelable(ARG_PLANTING_RECORD, record)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Up only finishes the activity; the item still goes on to the superclass.
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSubscriptionListener() {
        plantingFragment?.configureStatusButtons()
    }

    companion object {
        const val ARG_PLANTING_RECORD = "planting_record"
        const val ARG_FROM_TICKET = "viewing_from_ticket"
    }
}
