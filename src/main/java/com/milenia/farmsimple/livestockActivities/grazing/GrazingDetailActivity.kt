/*
 * Hosts GrazingDetailFragment for one grazing record taken from the intent, creating and saving a
 * fresh record when none is supplied. The fragment receives the record and the read-only flag as
 * arguments on first creation only. After recreation it is looked up in the container instead. The
 * floating button asks the fragment to build a PDF. Once the subscription details load, the
 * fragment's status buttons are configured.
 */
package com.milenia.farmsimple.livestockActivities.grazing

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityGrazingDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.util.Date

class GrazingDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {
    
    private lateinit var binding: ActivityGrazingDetailBinding
    
    var record: Grazing? = null
    private var readOnly: Boolean = false
    private var grazingFragment: GrazingDetailFragment? = null
    
    // Database
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGrazingDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Setup the toolbar and fab
        setSupportActionBar(binding.detailToolbar)
        setActivityTitle("Grazing")
        
        // Get the grazing record
        record = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(ARG_GRAZING_RECORD, Grazing::class.java) else intent.getParcelableExtra(
            ARG_GRAZING_RECORD)
        // The read-only flag defaults to false, so callers that pass no flag get an editable
        // record.
        readOnly = intent.getBooleanExtra(ARG_READ_ONLY, false)
        // A null record means the caller opened a new grazing, so a key is pushed under the
        // subscription's grazing node and default fields are written there.
        if (record == null) {
            // New grazing record, so create and save a new record
            val ref = db.child("subscribers/" + GeneralHelper.subscription.id + "/grazing").push()
            // push generates the key locally, so it is available at once, before anything is
            // written.
            val supplierId = ref.key
            // Timestamps are stored as seconds since the epoch with a fraction, for example
            // 1700000000123 ms becomes 1700000000.123.
            val lastUpdatedDate = Date().time.toDouble() / 1000
            // Completed, scheduled and started dates start at 0.0, and status starts at the
            // Scheduled ordinal with the creating user's name.
            val activityData: HashMap<String, Any> = hashMapOf("description" to "",
                "notes" to "",
                "completedDate" to 0.0,
                "createdDate" to lastUpdatedDate,
                "lastUpdatedDate" to lastUpdatedDate,
                "scheduledDate" to 0.0,
                "startedDate" to 0.0,
                "status" to PlantingStatus.Scheduled.ordinal,
                "statusUpdatedDate" to lastUpdatedDate,
                "statusUpdatedUserName" to GeneralHelper.user.name())
            val childUpdates = HashMap<String, Any>()
            // The update is keyed by a full path from the database root, so updateChildren on the
            // root reference writes the record at the pushed key.
            childUpdates["subscribers/" + GeneralHelper.subscription.id + "/grazing/$supplierId"] = activityData
            
            db.updateChildren(childUpdates)
            
            // The local record is built from the same map that was written, without waiting for
            // the write to complete.
            record = Grazing(supplierId!!, ref.toString(), activityData)
            // Putting the new record back into the intent means a recreated activity reads it from
            // the extra and does not push a second record.
            intent.putExtra(ARG_GRAZING_RECORD, record)
        }
        
        // Setup the floating action button
        binding.fab.setOnClickListener { _ ->
            grazingFragment?.createGrazingPdf()
        }
        
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Create the detail fragment and add it to the activity using a fragment transaction.
        if (savedInstanceState == null) {
            // The fragment reads the record under "item_id" and the flag under "read_only", so
            // these keys must match what the fragment expects.
            val fragment = GrazingDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("item_id", this@GrazingDetailActivity.record)
                    putBoolean("read_only", readOnly)
                }
            }
            grazingFragment = fragment
            
            supportFragmentManager.beginTransaction()
                .add(R.id.item_detail_container, grazingFragment!!)
                .commit()
        } else {
            // On recreation the fragment manager has already restored the fragment, so adding
            // another would stack a duplicate in the container.
            grazingFragment = supportFragmentManager.findFragmentById(R.id.item_detail_container) as? GrazingDetailFragment
        }
        
        // Setup the susbcription listener for when the subscription details are loaded
        setSubscriptionListener(this)
    }
    
    /**
     * Status buttons wait for this callback because they are configured only once the subscription
     * details have loaded.
     */
    override fun onSubscriptionListener() {
        grazingFragment?.configureStatusButtons()
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow simply finishes this activity rather than navigating to a
            // parent.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
    
    companion object {
        const val ARG_GRAZING_RECORD = "grazing_record"
        const val ARG_READ_ONLY = "grazing_record_readonly"
    }
}
