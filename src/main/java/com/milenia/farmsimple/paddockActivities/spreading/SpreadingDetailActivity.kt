/*
 * Hosts the detail screen for one spreading record, which comes from the launching intent, is
 * recovered from the existing fragment after recreation, or is created as a new scheduled record
 * in the database. The record and the read-only and from-ticket flags are handed to a
 * SpreadingDetailFragment through its arguments, and the fragment is added only on first creation.
 * After that, the activity forwards two events to the fragment: the floating button asks it for a
 * PDF, and subscription callbacks ask it to refresh its status buttons.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityHarvestDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.util.Date

class SpreadingDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {


    /**
     * Public, and null until onCreate resolves or creates it.
     */
    var record: Spreading? = null
    /**
     * Read from ARG_FROM_TICKET and also used as the default for read_only.
     */
    private var fromTicket: Boolean = false
    private var spreadingFragment: SpreadingDetailFragment? = null
    private lateinit var binding: ActivityHarvestDetailBinding

    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityHarvestDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.detailToolbar)

        setActivityTitle("Spreading")

        // The class-typed getParcelableExtra overload exists from API 33, and older versions use
        // the untyped call.
        record = if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra(
                ARG_SPREADING_RECORD,
                Spreading::class.java
            )
        else intent.getParcelableExtra(ARG_SPREADING_RECORD)

        fromTicket= intent.getBooleanExtra(ARG_FROM_TICKET, false)

        // After recreation the existing fragment is looked up so the button and subscription
        // callbacks still reach it. Its "item_id" argument supplies the record when the intent
        // does not.
        if (savedInstanceState != null) {
            spreadingFragment = supportFragmentManager.findFragmentById(R.id.item_detail_container) as? SpreadingDetailFragment
            if (record == null) record = spreadingFragment?.arguments?.getParcelable("item_id")
        }

        if (this.record == null) {

            // create a value for a new Spreading, using the push key from the database
            var spreadingRef = db.child("subscribers/${GeneralHelper.subscription!!.id}/fertilising").push()
            var key = spreadingRef.key

            // Milliseconds divided by 1000 give seconds with a fraction, for example 5,500 ms
            // becomes 5.5.
            val currentTime: Double = (Date().time.toDouble() / 1000)
            val status: Int = PlantingStatus.Scheduled.ordinal

            // Dates of 0.0 mark the completed, scheduled and started steps as not yet set, and the
            // status starts as Scheduled.
            var item: MutableMap<String?, Any?> = HashMap()
            item["completedDate"] = 0.0
            item["description"] = ""
            item["scheduledDate"] = 0.0
            item["lastUpdatedDate"] = currentTime
            item["notes"] = ""
            item["startedDate"] = 0.0
            item["status"] = status
            item["statusUpdatedDate"] = currentTime
            item["statusUpdatedUserName"] = GeneralHelper.user.name()

            val childUpdates = HashMap<String?, Any?>()
            childUpdates["subscribers/${GeneralHelper.subscription!!.id}/fertilising/$key"] = item
            // The write is started but not awaited, and the record below is built straight away
            // from the same local map.
            db.updateChildren(childUpdates)

            var refString = spreadingRef.toString()


            // The record holds the push key, the reference's string form and the map written
            // above.
            this.record = Spreading(key!!, refString, item as HashMap<String, Any>)
        }

        binding.fab.setOnClickListener {

            // Does nothing while no fragment is held.
            spreadingFragment?.createSpreadingPdf()

        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            spreadingFragment = SpreadingDetailFragment()
            var args =  Bundle().apply {
                putParcelable("item_id", record)
                // An explicit "read_only" extra takes priority. Without one, screens opened from a
                // ticket are read-only and others are editable.
                putBoolean("read_only",intent.getBooleanExtra("read_only", fromTicket))   //Read only by default when invoked from a ticket detail
                putBoolean("item_shown_from_ticket",fromTicket)
            }

            spreadingFragment?.arguments = args

            // By this point record has been resolved or created, so the fragment receives it as
            // "item_id".
            supportFragmentManager.beginTransaction()
                .add(R.id.item_detail_container, spreadingFragment!!)
                .commit()
        }

        // Registered last, after spreadingFragment has been set on both paths.
        setSubscriptionListener(this)

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The Up button closes this screen
                finish()
            }
        }
        // After finish the Up item still falls through to super.
        return super.onOptionsItemSelected(item)
    }

    override fun onSubscriptionListener() {
        // Refreshes the fragment's status buttons each time the subscription callback fires.
        spreadingFragment?.configureStatusButtons()
    }

    companion object {
        /**
         * Extra keys that callers put on the launching intent. Both are read in onCreate.
         */
        const val ARG_SPREADING_RECORD = "spreading_record"
        const val ARG_FROM_TICKET = "viewing_from_ticket"
    }
}
