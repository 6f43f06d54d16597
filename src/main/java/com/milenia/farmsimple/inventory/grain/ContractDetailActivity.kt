/*
 * Shows one grain contract in a ContractDetailFragment and, when no contract is passed, creates a
 * new one. The contract is taken from the intent extra first, then from saved state, and only if
 * both are missing is a new Planned record pushed to the subscriber's contracts node in Firebase.
 * The fragment gets the contract and a read_only flag through its arguments. The floating button
 * asks the fragment for a PDF, and subscription updates refresh the fragment's status buttons.
 */
package com.milenia.farmsimple.inventory.grain

import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityGrainDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.ContractStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import java.util.Date

/**
 * An activity representing a single Grain Contract detail screen.
 */
class ContractDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {
    companion object {
        /** The intent extra holding the contract to show.  */
        const val ARG_GRAIN_CONTRACT = "grain_contract"
    }

    private lateinit var binding: ActivityGrainDetailBinding
    var contract: Contract? = null
    private var contractFragment: ContractDetailFragment? = null
    /**
     * Root of the Firebase database; the paths below are built under it.
     */
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGrainDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.detailToolbar)
        setActivityTitle("Contract")

        // On API 33 and above, the typed overload is used.
        contract = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ARG_GRAIN_CONTRACT, Contract::class.java)
        } else {
            intent.getParcelableExtra(ARG_GRAIN_CONTRACT)
        }
        if (contract == null) {
            // When the intent carries no contract, the one saved below in onSaveInstanceState is
            // reused after recreation.
            contract = savedInstanceState?.getParcelable(ARG_GRAIN_CONTRACT)
        }
        if (contract == null) {
            // push() makes a new unique child key under the contracts path without writing any
            // data.
            val reference = db.child("subscribers/${GeneralHelper.subscription.id}/contracts").push()
            val contractId = reference.key
            // Milliseconds divided by 1000.0 give seconds as a Double, so 1500 ms becomes 1.5.
            val date = Date().time / 1000.toDouble()
            // Default values for a new empty contract; the status is stored as the ordinal of
            // Planned.
            val map = hashMapOf<String, Any>(
                "contractNo" to "",
                "startDate" to date,
                "endDate" to 0.0,
                "buyer" to "",
                "destination" to "",
                "quantity" to 0.0,
                "grade" to "",
                "tolerance" to "",
                "notes" to "",
                "status" to ContractStatus.Planned.ordinal
            )

            val childUpdates = HashMap<String, Any>()
            childUpdates["subscribers/${GeneralHelper.subscription.id}/contracts/$contractId"] = map
            // Writes the map at the pushed key through a full path; the local Contract below is
            // built from the same map without waiting for the write to finish.
            db.updateChildren(childUpdates)
            // reference.toString() gives the full location of the new node.
            contract = Contract(contractId!!, reference.toString(), map)
        }
        binding.fab.setOnClickListener {
            // Does nothing if no fragment was found after recreation.
            contractFragment?.createPdf()
        }

        // Show the Up button in the action bar.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            val arguments = Bundle()
            // The contract goes into the arguments under "item_id", and read_only defaults to
            // false.
            contractFragment = ContractDetailFragment(null)
            arguments.putParcelable(
                "item_id",
                contract
            )
            val readOnly = intent.getBooleanExtra("read_only", false)
            arguments.putBoolean("read_only", readOnly)
            contractFragment!!.arguments = arguments
            supportFragmentManager.beginTransaction()
                .add(R.id.item_detail_container, contractFragment!!)
                .commit()
        } else {
            // After recreation the fragment is re-added by the system, so it is found again; as?
            // gives null if the container holds something else.
            contractFragment = supportFragmentManager
                .findFragmentById(R.id.item_detail_container) as? ContractDetailFragment
        }

        setSubscriptionListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the contract means a newly created one is used again after rotation instead of
        // another record being pushed.
        outState.putParcelable(ARG_GRAIN_CONTRACT, contract)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up closes this screen instead of going to a parent activity.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSubscriptionListener() {
        // Lets the fragment update its status controls when the subscription changes.
        contractFragment?.configureStatusButtons()
    }
}
