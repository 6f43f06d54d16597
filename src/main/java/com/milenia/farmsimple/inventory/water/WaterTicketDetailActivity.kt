/*
 * Opens one water ticket, taken from the launching intent, in a fragment chosen by its type:
 * incoming, outgoing or transfer. The type comes from the ticket if one is given, otherwise from a
 * separate type extra. Only one of the three fragment fields is ever set. The floating button asks
 * that fragment to build a PDF. On a fresh start the fragment is created with the ticket, the
 * read-only flag and, for incoming tickets, the farm name. After recreation the fragment the
 * system restored is looked up again instead.
 */
package com.milenia.farmsimple.inventory.water

import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityWaterTicketDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.inventory.WaterTicket

/**
 * An activity showing a single water ticket in the fragment matching its type.
 */
class WaterTicketDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {

    private lateinit var binding: ActivityWaterTicketDetailBinding

    var ticket: WaterTicket? = null
    var ticketType = TicketType.Ingoing
    var farmName = ""
    var readOnly = false

    private var ingoingFragment: IngoingWaterTicketFragment? = null
    private var outgoingFragment: OutgoingWaterTicketFragment? = null
    private var transferFragment: TransferWaterTicketFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWaterTicketDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.detailToolbar)

        // API 33 and above use the typed overload; older releases fall back to the untyped call.
        ticket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ARG_WATER_TICKET, WaterTicket::class.java)
        } else {
            intent.getParcelableExtra(ARG_WATER_TICKET)
        }

        // A passed ticket's own type overrides the type extra; with neither present, the type
        // extra defaults to Ingoing's ordinal.
        ticketType = if (ticket != null) {
            ticket!!.type
        } else {
            TicketType.fromInt(intent.getIntExtra(ARG_WATER_TICKET_TYPE,
                TicketType.Ingoing.ordinal))
        }
        farmName = intent.getStringExtra(ARG_FARM_NAME) ?: ""
        readOnly = intent.getBooleanExtra(ARG_WATER_TICKET_READONLY, false)

        setActivityTitle(ticketType.longString())

        // Calls createPdf on whichever fragment is held; the elvis chain moves to the next
        // fragment when a reference is null, or when createPdf yields null.
        binding.fab.setOnClickListener {
            ingoingFragment?.run {
                createPdf()
            } ?: outgoingFragment?.run {
                createPdf()
            } ?: transferFragment?.run {
                createPdf()
            }
        }

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }

        // After recreation the fragment manager restores the fragment itself, so adding another
        // here would stack a second fragment in the container.
        if (savedInstanceState == null) {
            when(ticketType) {
                TicketType.Ingoing -> {
                    val fragment = IngoingWaterTicketFragment()
                    val arguments = Bundle()
                    // The arguments use string literals rather than the companion keys, and only
                    // this incoming fragment receives the farm name.
                    arguments.putParcelable("item_id", ticket)
                    arguments.putString("farm_name", farmName)
                    arguments.putBoolean("read_only", readOnly)
                    fragment.arguments = arguments
                    ingoingFragment = fragment
                    supportFragmentManager.beginTransaction()
                        .add(R.id.item_detail_container, fragment)
                        .commit()
                }
                TicketType.Outgoing -> {
                    val fragment = OutgoingWaterTicketFragment()
                    val arguments = Bundle()
                    arguments.putParcelable("item_id", ticket)
                    arguments.putBoolean("read_only", readOnly)
                    fragment.arguments = arguments
                    outgoingFragment = fragment
                    supportFragmentManager.beginTransaction()
                        .add(R.id.item_detail_container, fragment)
                        .commit()
                }
                TicketType.Transfer -> {
                    val fragment = TransferWaterTicketFragment()
                    val arguments = Bundle()
                    arguments.putParcelable("item_id", ticket)
                    arguments.putBoolean("read_only", readOnly)
                    fragment.arguments = arguments
                    transferFragment = fragment
                    supportFragmentManager.beginTransaction()
                        .add(R.id.item_detail_container, fragment)
                        .commit()
                }
                else -> {}
            }
        } else {
            // This lookup sets the fragment field again after recreation, so the floating button
            // still reaches the restored fragment.
            when (val fragment = supportFragmentManager.findFragmentById(R.id.item_detail_container)) {
                is IngoingWaterTicketFragment -> ingoingFragment = fragment
                is OutgoingWaterTicketFragment -> outgoingFragment = fragment
                is TransferWaterTicketFragment -> transferFragment = fragment
            }
        }

        setSubscriptionListener(this)
    }

    /**
     * On Up, the activity finishes and then still returns super's result, so other items are
     * handled by the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Required by the listener registered at the end of onCreate; subscription changes need no
     * action here.
     */
    override fun onSubscriptionListener() {
        // Do nothing
    }

    /**
     * Intent extra keys that a caller uses to pass the ticket, its type, the farm name and the
     * read-only flag.
     */
    companion object {

        const val ARG_WATER_TICKET = "water_ticket"
        const val ARG_WATER_TICKET_TYPE = "water_ticket_type"
        const val ARG_FARM_NAME = "farm_name"
        const val ARG_WATER_TICKET_READONLY = "water_ticket_readonly"

    }
}
