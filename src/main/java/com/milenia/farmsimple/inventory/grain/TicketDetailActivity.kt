package com.milenia.farmsimple.inventory.grain

import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityGrainDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketType

/**
 * An activity representing a single Ticket detail screen.
 */
class TicketDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {

    companion object {
        const val ARG_GRAIN_TICKET = "grain_ticket"
        const val ARG_READ_ONLY = "read_only"
    }

    var ticket: Ticket? = null
    private lateinit var binding: ActivityGrainDetailBinding

        private var ingoingGrainFragment: IngoingGrainDetailFragment? = null
        private var outgoingGrainFragment: OutgoingGrainDetailFragment? = null
        private var transferGrainFragment: TransferGrainDetailFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGrainDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.detailToolbar)

        // The class-typed getParcelableExtra needs API 33 (TIRAMISU); older devices fall back to
        // the deprecated untyped overload.
        ticket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ARG_GRAIN_TICKET, Ticket::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(ARG_GRAIN_TICKET)
        }
        val readOnly = intent.getBooleanExtra(ARG_READ_ONLY, false)

        // The intent must carry a Ticket under ARG_GRAIN_TICKET; without one this throws before
        // anything is shown.
        setActivityTitle(ticket!!.type.longString())

        // At most one fragment field is set, chosen by ticket type, or taken from the restored
        // fragment after recreation.
        binding.fab.setOnClickListener {
            when {
                ingoingGrainFragment != null -> ingoingGrainFragment!!.createPdf()
                outgoingGrainFragment != null -> outgoingGrainFragment!!.createPdf()
                transferGrainFragment != null -> transferGrainFragment!!.createPdf()
            }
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

            when (ticket!!.type) {
                TicketType.Ingoing -> {
                    ingoingGrainFragment = IngoingGrainDetailFragment()
                    ingoingGrainFragment!!.arguments = Bundle().apply {
                        putParcelable("item_id", ticket)
                        putBoolean(ARG_READ_ONLY, readOnly)
                    }
                    supportFragmentManager.beginTransaction()
                        .add(R.id.item_detail_container, ingoingGrainFragment!!)
                        .commit()
                }
                TicketType.Outgoing -> {
                    outgoingGrainFragment = OutgoingGrainDetailFragment()
                    outgoingGrainFragment!!.arguments = Bundle().apply {
                        putParcelable("item_id", ticket)
                        putBoolean(ARG_READ_ONLY, readOnly)
                    }
                    supportFragmentManager.beginTransaction()
                        .add(R.id.item_detail_container, outgoingGrainFragment!!)
                        .commit()
                }
                TicketType.Transfer -> {
                    transferGrainFragment = TransferGrainDetailFragment()
                    transferGrainFragment!!.arguments = Bundle().apply {
                        putParcelable("item_id", ticket)
                        putBoolean(ARG_READ_ONLY, readOnly)
                    }
                    supportFragmentManager.beginTransaction()
                        .add(R.id.item_detail_container, transferGrainFragment!!)
                        .commit()
                }
                else -> return
            }
        } else {
            when (val restored = supportFragmentManager.findFragmentById(R.id.item_detail_container)) {
                is IngoingGrainDetailFragment -> ingoingGrainFragment = restored
                is OutgoingGrainDetailFragment -> outgoingGrainFragment = restored
                is TransferGrainDetailFragment -> transferGrainFragment = restored
            }
        }

        // Reached after an Ingoing, Outgoing or Transfer ticket, or on any restore; other types
        // return early and register no listener.
        setSubscriptionListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home closes the screen and still falls through to the superclass handler.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSubscriptionListener() {
    }
}
