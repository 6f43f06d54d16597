/*
 * Hosts a HarvestDetailFragment for one Harvest record. The record comes from the intent extra or,
 * on a fresh start without one, is created as a blank Scheduled entry under the subscriber's
 * harvest node in Firebase. The record must be resolved before the fragment's arguments are built.
 * After that, the floating button asks the fragment for a PDF, and subscription callbacks ask it
 * to refresh its status buttons.
 */
package com.milenia.farmsimple.paddockActivities.harvest

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityHarvestDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import java.util.Date

/**
 * An activity representing a single Harvest detail screen.
 */
class HarvestDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {
    private lateinit var binding: ActivityHarvestDetailBinding
    /**
     * Null when a restored container holds no HarvestDetailFragment, which is why every call
     * through it is null-safe.
     */
    private var harvestFragment: HarvestDetailFragment? = null
    var record: Harvest? = null
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    private var fromTicket = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityHarvestDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.detailToolbar)

        setActivityTitle("Harvest")

        // API 33 and above use the typed lookup; older versions use the deprecated form with a
        // safe cast, which yields null for a missing or non-Harvest extra.
        record =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(ARG_HARVEST_RECORD, Harvest::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra<Parcelable>(
            ARG_HARVEST_RECORD) as? Harvest

        fromTicket = intent.getBooleanExtra(ARG_FROM_TICKET, false)

        // Limited to fresh starts, because after recreation the fragment is restored with its own
        // arguments and a second blank record must not be pushed.
        if(record == null && savedInstanceState == null){
            // push() only generates a unique child key locally; nothing is written until
            // updateChildren.
            val linkReference = db.child("subscribers/${GeneralHelper.subscription.id}/harvest").push()
            val logId = linkReference.key

            // Milliseconds are converted to fractional seconds, e.g. 1500 ms gives 1.5.
            val nowSeconds = (Date().time.toDouble() / 1000)
            // Unset dates are stored as 0.0, which matches the "not yet" checks such as finishDate
            // > 0.0 used for shift logs.
            val initValues = hashMapOf<String, Any>(
                "completedDate" to 0.0, // double
                "description" to "", // string
                "scheduledDate" to 0.0, // double
                "lastUpdatedDate" to nowSeconds, // double
                "notes" to "", // string
                "startedDate" to 0.0, // double
                "status" to PlantingStatus.Scheduled.ordinal, //int
                "statusUpdatedDate" to nowSeconds, // double
                "statusUpdatedUserName" to GeneralHelper.user.name() // string
            )

            val updateValues = HashMap<String, Any>()
            updateValues["subscribers/${GeneralHelper.subscription.id}/harvest/$logId"] = initValues

            // The write is started without a completion listener, and the local record below is
            // built at once from the same values.
            db.updateChildren(updateValues)

            // The key from push() is non-null for a child reference; toString() of the reference
            // gives the node's full location.
            record = Harvest(logId!!, linkReference.toString(), initValues)
        }

        binding.fab.setOnClickListener {
            harvestFragment?.createHarvestPdf()
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            harvestFragment = HarvestDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("item_id", record)
                    // When the intent carries no explicit read_only flag, the screen is read-only
                    // exactly when it was opened with ARG_FROM_TICKET set.
                    putBoolean("read_only", intent.getBooleanExtra("read_only", fromTicket))
                    putBoolean("item_shown_from_ticket", fromTicket)
                }
            }

            // commit() runs asynchronously, so the fragment's views may not exist yet when
            // onCreate returns.
            supportFragmentManager.beginTransaction().add(R.id.item_detail_container, harvestFragment!!).commit()
        } else {
            harvestFragment = supportFragmentManager.findFragmentById(R.id.item_detail_container) as? HarvestDetailFragment
        }

        // Registered last so that callbacks find harvestFragment already assigned.
        setSubscriptionListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up button closes this screen rather than navigating to a parent, and the event still
        // goes to the superclass.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSubscriptionListener(){
        harvestFragment?.configureStatusButtons()
    }

    companion object{
        /**
         * Intent extra keys that callers use to pass in an existing record and the ticket flag.
         */
        const val ARG_HARVEST_RECORD = "harvest_record"
        const val ARG_FROM_TICKET = "viewing_from_ticket"
    }
}
