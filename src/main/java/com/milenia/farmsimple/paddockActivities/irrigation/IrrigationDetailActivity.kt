/*
 * Shows one irrigation record in a detail fragment, creating the record in the Firebase database
 * first when the intent carries none. A new record gets a pushed key, default fields and
 * timestamps in seconds, and is written with a single multi-path update. The same map builds the
 * local Irrigation, which is put back into the intent. The fragment is added only on first
 * creation and found again after a restore. The floating button and subscription changes are both
 * passed on to that fragment.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityHarvestDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import java.util.Date

class IrrigationDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {

    private lateinit var binding: ActivityHarvestDetailBinding
    /**
     * Stays null if a restore finds no IrrigationDetailFragment, and then the button and
     * subscription callbacks do nothing.
     */
    private var fragment: IrrigationDetailFragment? = null
    var record: Irrigation? = null
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    private var fromTicket: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityHarvestDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.detailToolbar)
        setActivityTitle("Irrigation")

        // get the calling intent
        record =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(
                ARG_IRRIGATION_RECORD, Irrigation::class.java
            )
            else intent.getParcelableExtra(ARG_IRRIGATION_RECORD)
        // determine if we are viewing from ticket...
        fromTicket = intent.getBooleanExtra(ARG_FROM_TICKET, false)

        // if a new irrigation record is being created, add it to the db
        if (record == null) {
            // push() only makes a new unique child key; nothing is stored until updateChildren
            // runs.
            val dbRef = db.child("subscribers/${GeneralHelper.subscription.id}/irrigation").push()
            val id = dbRef.key
            // Milliseconds become fractional seconds, e.g. 1500 ms gives 1.5.
            val now = Date().time / 1000.0
            // Status is stored as the enum ordinal, so reordering PlantingStatus changes what
            // stored records mean.
            val v = hashMapOf<String, Any>(
                "completedDate" to 0.0,
                "description" to "",
                "scheduledDate" to 0.0,
                "lastUpdatedDate" to now,
                "notes" to "",
                "startedDate" to 0.0,
                "status" to PlantingStatus.Scheduled.ordinal,
                "statusUpdatedDate" to now,
                "statusUpdatedUserName" to GeneralHelper.user.name()
            )
            val updates = hashMapOf<String, Any>(
                "subscribers/${GeneralHelper.subscription.id}/irrigation/$id" to v
            )
            // The write is not awaited, and the local record is built whether or not it succeeds.
            db.updateChildren(updates)

            val path = dbRef.toString()
            // Keys from push() are always set, and the path is the reference's full URL string.
            record = Irrigation(id!!, path, v)
            // keep the created record in the intent so a recreated screen reuses it
            intent.putExtra(ARG_IRRIGATION_RECORD, record)
        }

        binding.fab.setOnClickListener {
            fragment?.createIrrigationPdf()
        }

        // set action bar buttons
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // supply the fragment's arguments only when not restoring saved state
        if (savedInstanceState == null) {
            fragment = IrrigationDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("item_id", record)
                    // An explicit read_only extra wins, and otherwise viewing from a ticket makes
                    // the screen read-only.
                    putBoolean("read_only", intent.getBooleanExtra("read_only", fromTicket))
                    putBoolean("item_shown_from_ticket", fromTicket)
                }
            }

            supportFragmentManager.beginTransaction()
                .add(R.id.item_detail_container, fragment!!).commit()
        } else {
            // The fragment manager has already restored the fragment with its arguments, so adding
            // another would stack a duplicate.
            fragment = supportFragmentManager.findFragmentById(R.id.item_detail_container) as? IrrigationDetailFragment
        }

        setSubscriptionListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // respond to the action bar's Up/Home button
        if (item.itemId == android.R.id.home) {
            // Closes this screen and returns to the one that started it, rather than building a
            // parent screen.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSubscriptionListener() {
        // Subscription changes can alter which status actions apply, so the fragment rebuilds its
        // buttons.
        fragment?.configureStatusButtons()
    }

    companion object {
        const val ARG_IRRIGATION_RECORD = "fragment_record"
        const val ARG_FROM_TICKET = "viewing_from_ticket"
    }
}
