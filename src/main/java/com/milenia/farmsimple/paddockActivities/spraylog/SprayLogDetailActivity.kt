/*
 * Shows one spray log by hosting a SprayLogDetailFragment in item_detail_container. The log comes
 * from saved state first, then from the intent extra; if neither holds one, a new record with
 * starting values is pushed under the subscriber's sprayLogs node and wrapped in a SprayLog
 * locally. The fragment gets the log plus read-only and from-ticket flags as arguments, and after
 * recreation the existing fragment is looked up instead of added again. The floating button and
 * the subscription callback both forward to that fragment.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivitySpraylogDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.activities.ApplicationRateUnits
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogStatus
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.util.Date

/**
 * An activity representing a single Spray Log detail screen.
 */
class SprayLogDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {

    private lateinit var binding: ActivitySpraylogDetailBinding
    /**
     * Root reference; every path below is built from the subscription id relative to it.
     */
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference

    companion object {
        const val ARG_SPRAY_LOG = "sprayLog"
        const val ARG_FROM_TICKET = "viewing_from_ticket"
    }

    /**
     * Stays null until onCreate resolves it and is written to outState, so recreation reuses the
     * same log instead of creating another record.
     */
    var sprayLog: SprayLog? = null
    /**
     * Found with a safe cast after recreation, so it can stay null and every call through it is
     * null-safe.
     */
    private var sprayLogFragment: SprayLogDetailFragment? = null
    private var fromTicket = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySpraylogDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.detailToolbar)
        setActivityTitle("Spray Log")

        // Saved state wins over the intent extra, and from Tiramisu the typed getParcelable
        // overloads are used.
        sprayLog = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            savedInstanceState?.getParcelable(ARG_SPRAY_LOG, SprayLog::class.java)
                ?: intent.getParcelableExtra(ARG_SPRAY_LOG, SprayLog::class.java)
        }
        else {
            @Suppress("DEPRECATION")
            savedInstanceState?.getParcelable<SprayLog>(ARG_SPRAY_LOG) ?: intent.getParcelableExtra<SprayLog>(ARG_SPRAY_LOG)
        }

        fromTicket = intent.getBooleanExtra(ARG_FROM_TICKET, false)

        // Reached only when no log was passed or saved, so a rotation after creation does not push
        // a second record.
        if (sprayLog == null) {
            //This creates a new spray log object in the database and grabs the push id created.
            val sprayLogRef = db.child("subscribers/${GeneralHelper.subscription.id}/sprayLogs").push()
            // The push key is generated on the client, so it is available at once without waiting
            // for the server.
            val key = sprayLogRef.key

            // Milliseconds become fractional seconds, e.g. 1700000000500 ms gives 1700000000.5.
            val timeNow = Date().time.toDouble() / 1000
            // Status and unit enums are stored by ordinal, so reordering those enum constants
            // changes how stored records read back.
            val post = hashMapOf<String, Any>(
                "completedDate" to 0.0,
                "crop" to "",
                "dueDate" to 0.0,
                "equipmentId" to "",
                "lastUpdatedDate" to timeNow,
                "notes" to "",
                "operatorId" to "",
                "operatorName" to "",
                "startedDate" to 0.0,
                "status" to SprayLogStatus.Raised.ordinal,
                "statusUpdatedDate" to timeNow,
                "statusUpdatedUserName" to GeneralHelper.user.name(),
                "tankUnits" to TankUnits.Litres.ordinal,
                "totalWaterInTank" to -1.0,
                "waterRate" to -1.0,
                "waterRateUnits" to ApplicationRateUnits.lHa.ordinal
            )

            // The write is not awaited; the local SprayLog below is built from the same map right
            // away.
            val childUpdates = HashMap<String, Any>()
            childUpdates.put("subscribers/${GeneralHelper.subscription.id}/sprayLogs/${key}", post)
            // This updates the data in the Firebase Database
            db.updateChildren(childUpdates)

            //Create a sprayLog object based on the new details.
            val path = sprayLogRef.toString()
            sprayLog = SprayLog(key!!, path, post)
        }

        binding.fab.setOnClickListener { view ->
            sprayLogFragment?.createSprayLogPdf()
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // On recreation the FragmentManager restores the fragment itself, so adding one here again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            val fragment = SprayLogDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(
                        "item_id",
                        this@SprayLogDetailActivity.sprayLog
                    )
                    // An explicit read_only extra wins; without it, opening from a ticket makes
                    // the view read-only.
                    putBoolean("read_only", intent.getBooleanExtra("read_only", fromTicket))
                    putBoolean("item_shown_from_ticket", fromTicket)
                }
            }
            sprayLogFragment = fragment

            supportFragmentManager.beginTransaction()
                .add(R.id.item_detail_container, sprayLogFragment!!)
                .commit()
        } else {
            sprayLogFragment = supportFragmentManager.findFragmentById(R.id.item_detail_container) as? SprayLogDetailFragment
        }

        // Registered after the fragment reference is set so the callback can reach it.
        setSubscriptionListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps a newly created log across recreation, which the null check in onCreate relies on.
        outState.putParcelable(ARG_SPRAY_LOG, sprayLog)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Finishes the screen, then still passes the item to the superclass.
            android.R.id.home -> {
                // This ID represents the Home or Up button; close this screen.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSubscriptionListener() {
        // Refreshes the fragment's buttons when the subscription callback fires.
        sprayLogFragment?.configureSprayLogButtons()
    }
}
