/*
 * Shows one paddock maintenance record. It takes the record from the launching intent, then from
 * saved state, and if neither has one it writes a new scheduled entry to the Firebase database and
 * uses that. On first creation the record goes to a MaintenanceDetailFragment through its
 * arguments bundle; after recreation the existing fragment is looked up in the container instead.
 * The floating button asks that fragment for a PDF, and the subscription callback makes it refresh
 * its status buttons.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityHarvestDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.util.Date

class MaintenanceDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {
    private lateinit var binding: ActivityHarvestDetailBinding

    var record: Maintenance? = null
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * Set from the intent, defaulting to false, and also used as the fallback for the fragment's
     * read-only flag.
     */
    private var fromTicket = false
    private var maintenanceFragment: MaintenanceDetailFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHarvestDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.detailToolbar)
        setActivityTitle("Maintenance")
        @Suppress("DEPRECATION")
        record = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ARG_MAINTENANCE_RECORD, Maintenance::class.java)
        } else {
            intent.getParcelableExtra<Maintenance>(ARG_MAINTENANCE_RECORD)
        }
        fromTicket = intent.getBooleanExtra(ARG_FROM_TICKET, false)
        // Saved state is read only when the intent carried no record, so an intent record always
        // wins.
        if (record == null && savedInstanceState != null) {
            @Suppress("DEPRECATION")
            record = savedInstanceState.getParcelable<Maintenance>(ARG_MAINTENANCE_RECORD)
        }
        // No record was passed in: create a new scheduled maintenance entry
        if (record == null) {
            // push() makes a new unique child key, which serves as both the database path segment
            // and the record's id.
            val ref = db.child("subscribers/${GeneralHelper.getSubscription().id}/paddockMaintenance").push()
            val key = ref.key!!
            // Seconds since the epoch as a Double, so 1700000000123 ms becomes 1700000000.123.
            val ts = Date().time.toDouble() / 1000
            val map = hashMapOf<String, Any>(
                "startedDate" to 0.0,
                "completedDate" to 0.0,
                "scheduledDate" to 0.0,
                "statusUpdatedDate" to ts,
                "statusUpdatedUserName" to GeneralHelper.getUser().name(),
                "description" to "",
                "notes" to "",
                "status" to PlantingStatus.Scheduled.ordinal,
                "lastUpdatedDate" to ts
            )
            val pushQuery = "subscribers/${GeneralHelper.getSubscription().id}/paddockMaintenance/${key}"
            val update = mutableMapOf<String, Any>(
                pushQuery to map
            )
            // The record is built from the same local map right away, without waiting for this
            // write to finish.
            db.updateChildren(update)
            record = Maintenance(key, ref.toString(), map)
        }
        binding.fab.setOnClickListener {
            maintenanceFragment?.createMaintenancePdf()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would put a second one in the container.
        if (savedInstanceState == null) {
            maintenanceFragment = MaintenanceDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable("item_id", record)
            // An explicit read_only extra overrides the ticket flag; without it, screens opened
            // from a ticket are read-only.
            bundle.putBoolean("read_only", intent.getBooleanExtra("read_only", fromTicket))
            bundle.putBoolean("item_shown_from_ticket", fromTicket)
            maintenanceFragment?.arguments = bundle
            supportFragmentManager.beginTransaction().add(R.id.item_detail_container, maintenanceFragment!!).commit()
        } else {
            // If the container holds some other fragment type, this is null and the button and
            // subscription callback do nothing.
            maintenanceFragment = supportFragmentManager.findFragmentById(R.id.item_detail_container) as? MaintenanceDetailFragment
        }
        setSubscriptionListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps a freshly created record across recreation, so onCreate does not push another new
        // entry.
        outState.putParcelable(ARG_MAINTENANCE_RECORD, record)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The home event still goes on to super after finish().
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSubscriptionListener() {
        maintenanceFragment?.configureStatusButtons()
    }

    companion object {
        const val ARG_FROM_TICKET = "viewing_from_ticket"
        const val ARG_MAINTENANCE_RECORD = "paddock_maintenance_record"
    }
}
