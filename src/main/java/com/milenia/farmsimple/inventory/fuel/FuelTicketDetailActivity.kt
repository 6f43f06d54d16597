/*
 * Hosts the detail screen for one fuel ticket. It reads a FuelTicket and a read-only flag from the
 * launching intent and titles the screen from the ticket type. It then places one of three detail
 * fragments, chosen by that type, into item_detail_container. On first creation it builds that
 * fragment with the ticket and flag as arguments; after recreation it takes back the fragment the
 * FragmentManager restored, so the floating action button can forward PDF creation to whichever
 * fragment is present.
 */
package com.milenia.farmsimple.inventory.fuel

import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityFuelDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketType

class FuelTicketDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {

    companion object {
        /**
         * Callers must put a FuelTicket under ARG_FUEL_TICKET, since onCreate dereferences the
         * ticket with !! straight after reading it.
         */
        const val ARG_FUEL_TICKET = "fuel_ticket"
        const val ARG_FUEL_TICKET_READONLY = "fuel_ticket_readonly"
    }

    var ticket: FuelTicket? = null
    var readOnly = false
    private lateinit var binding: ActivityFuelDetailBinding

    /**
     * At most one of these three is set, either by the type switch on first creation or by the
     * restore lookup; the fab checks them in this order.
     */
    private var ingoingFragment: IngoingFuelDetailFragment? = null
    private var outgoingFragment: OutgoingFuelTicketFragment? = null
    private var transferFragment: TransferFuelTicketFragment? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFuelDetailBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        setSupportActionBar(binding.detailToolbar)

        // From API 33 the typed overload is used; older versions fall back to the untyped generic
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ticket = intent.getParcelableExtra(ARG_FUEL_TICKET, FuelTicket::class.java)
        } else {
            ticket = intent.getParcelableExtra<FuelTicket>(ARG_FUEL_TICKET)
        }

        // A missing extra defaults to false, so the ticket opens editable.
        readOnly = intent.getBooleanExtra(ARG_FUEL_TICKET_READONLY, false)

        // Throws NullPointerException if the intent carried no ticket.
        setActivityTitle(ticket!!.type.longString())

        // When no fragment reference is set, for example for a ticket type outside the three
        // handled ones, a tap does nothing.
        binding.fab.setOnClickListener { _ ->
            if (null != ingoingFragment) {
                ingoingFragment!!.createPdf()
            } else if (null != outgoingFragment) {
                outgoingFragment!!.createPdf()
            } else if (null != transferFragment) {
                transferFragment!!.createPdf()
            }
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Only a fresh creation adds a fragment, because on recreation the FragmentManager has
        // already restored the one added earlier, and adding another would stack a second copy in
        // the container.
        if (savedInstanceState == null) {
            when (ticket!!.type) {
                TicketType.Ingoing -> {
                    ingoingFragment = IngoingFuelDetailFragment()
                    val bnd = Bundle()
                    // The argument key differs by fragment: Ingoing and Transfer receive the
                    // ticket as "item_id", while Outgoing receives it as "fuel_ticket_id".
                    bnd.putParcelable("item_id", ticket)
                    bnd.putBoolean("read_only", readOnly)
                    ingoingFragment!!.arguments = bnd
                    supportFragmentManager.beginTransaction().add(R.id.item_detail_container, ingoingFragment!!).commit()
                }
                TicketType.Outgoing -> {
                    outgoingFragment = OutgoingFuelTicketFragment()
                    val bnd = Bundle()
                    bnd.putParcelable("fuel_ticket_id", ticket)
                    bnd.putBoolean("read_only", readOnly)
                    outgoingFragment!!.arguments = bnd
                    supportFragmentManager.beginTransaction().add(R.id.item_detail_container, outgoingFragment!!).commit()
                }
                TicketType.Transfer -> {
                    transferFragment = TransferFuelTicketFragment()
                    val bnd = Bundle()
                    bnd.putParcelable("item_id", ticket)
                    bnd.putBoolean("read_only", readOnly)
                    transferFragment!!.arguments = bnd
                    supportFragmentManager.beginTransaction().add(R.id.item_detail_container, transferFragment!!).commit()
                }
                else -> return
            }
        } else {
            // Recovers whichever fragment type the container holds; a null or unrelated fragment
            // matches no branch and leaves all three references null.
            when (val restored = supportFragmentManager.findFragmentById(R.id.item_detail_container)) {
                is IngoingFuelDetailFragment -> ingoingFragment = restored
                is OutgoingFuelTicketFragment -> outgoingFragment = restored
                is TransferFuelTicketFragment -> transferFragment = restored
            }
        }

        // Reached only when the type switch did not return early, so any other ticket type never
        // registers the listener.
        setSubscriptionListener(this)
    }

    override fun onSubscriptionListener() {
    }

    /**
     * Up closes this activity, and the result of the superclass handler is still returned for
     * every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // This ID represents the Home or Up button.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
