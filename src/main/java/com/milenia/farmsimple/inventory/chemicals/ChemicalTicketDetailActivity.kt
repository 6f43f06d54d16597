/*
 * Hosts the detail screen for one chemical ticket, choosing among ingoing, outgoing, stocktake and
 * transfer fragments by ticket type. onCreate reads the ticket, its type and a read-only flag from
 * intent extras and titles the screen from the type. On a first launch it adds the matching
 * fragment, with the ticket and flag as arguments. After recreation it takes back whichever
 * fragment the fragment manager restored. The floating button then asks the fragment reference
 * that is set to create a PDF.
 */
package com.milenia.farmsimple.inventory.chemicals

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityChemicalTicketDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.TicketType

/**
 * An activity representing a single ChemicalTicket detail screen.
 */
class ChemicalTicketDetailActivity: BaseActivity(),
    BaseActivity.OnSubscriptionListener {

    /**
     * The current ChemicalTicket passed in by the intent
     */
    var ticket: ChemicalTicket? = null
    // ticket type
    var ticketType: TicketType = TicketType.Ingoing

    // read only
    var readOnly: Boolean = false

    /**
     * At most one of these is set in an activity instance, because onCreate assigns only the
     * fragment matching ticketType or the one restored after recreation. The button checks them in
     * this order.
     */
    private var ingoingFragment: IngoingChemicalTicketFragment? = null
    private var outgoingFragment: OutgoingChemicalTicketFragment? = null
    private var stocktakeFragment: StocktakeChemicalTicketFragment? = null
    private var transferFragment: TransferChemicalTicketFragment? = null

    private lateinit var binding: ActivityChemicalTicketDetailBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.binding = ActivityChemicalTicketDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.detailToolbar)

        // Set current ticket
        this.ticket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and above use the typed overload, and older versions fall back to the
            // deprecated untyped call. Either one yields null when the extra is absent.
            intent.getParcelableExtra(ARG_CHEMICAL_TICKET, ChemicalTicket::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(ARG_CHEMICAL_TICKET)
        }

        // A passed ticket's own type wins over the type extra. Without a ticket, the int extra is
        // mapped through TicketType.fromInt, and Ingoing's ordinal is passed as the default when
        // the extra is missing.
        this.ticketType = if (this.ticket != null) ticket!!.type // is set
        else TicketType.fromInt(intent.getIntExtra(ARG_CHEMICAL_TICKET_TYPE, TicketType.Ingoing.ordinal))

        // Defaults to false when the extra is absent, and the value is passed unchanged to the
        // fragment as read_only.
        this.readOnly = intent.getBooleanExtra(ARG_CHEMICAL_TICKET_READONLY, false)

        setActivityTitle(ticketType.longString())

        // export the PDF from whichever fragment is shown
        binding.fab.setOnClickListener {
            // If no fragment reference is set, for example for a ticket type that none of the
            // branches below handles, the tap does nothing.
            if (ingoingFragment != null) ingoingFragment!!.createPdf()
            else if (outgoingFragment != null) outgoingFragment!!.createPdf()
            else if (stocktakeFragment != null) stocktakeFragment!!.createPdf()
            else if (transferFragment != null) transferFragment!!.createPdf()
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Only a fresh launch adds a fragment. On recreation the fragment manager has already
        // restored one, and adding another here would put a second fragment in the same container.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            when (ticketType) {
                TicketType.Ingoing -> {
                    ingoingFragment = IngoingChemicalTicketFragment().apply {
                        arguments = Bundle().apply {
                            // Each fragment receives the ticket under item_id, which is null when
                            // the caller passed only a type, plus the read_only flag.
                            putParcelable("item_id", ticket)
                            putBoolean("read_only", readOnly)
                        }
                    }
                    supportFragmentManager.beginTransaction()
                            .add(R.id.item_detail_container, ingoingFragment!!)
                            .commit()
                }
                TicketType.Outgoing -> { // outgoing
                    outgoingFragment = OutgoingChemicalTicketFragment().apply {
                        arguments = Bundle().apply {
                            putParcelable("item_id", ticket)
                            putBoolean("read_only", readOnly)
                        }
                    }
                    supportFragmentManager.beginTransaction()
                            .add(R.id.item_detail_container, outgoingFragment!!)
                            .commit()
                }
                TicketType.Stocktake -> {
                    stocktakeFragment = StocktakeChemicalTicketFragment().apply {
                        arguments = Bundle().apply {
                            // The qualified reference names the activity's ticket explicitly, so a
                            // member called ticket in the fragment or Bundle receiver scopes
                            // cannot shadow it.
                            putParcelable("item_id", this@ChemicalTicketDetailActivity.ticket)
                            putBoolean("read_only", readOnly)
                        }
                    }
                    supportFragmentManager.beginTransaction()
                            .add(R.id.item_detail_container, stocktakeFragment!!)
                            .commit()
                }
                TicketType.Transfer -> {
                    transferFragment = TransferChemicalTicketFragment().apply {
                        arguments = Bundle().apply {
                            putParcelable("item_id", ticket)
                            putBoolean("read_only", readOnly)
                        }
                    }
                    supportFragmentManager.beginTransaction()
                            .add(R.id.item_detail_container, transferFragment!!)
                            .commit()
                }
                else -> {
                }
            }
        } else {
            // After recreation, take the fragment the fragment manager restored.
            when (val restored = supportFragmentManager.findFragmentById(R.id.item_detail_container)) {
                is IngoingChemicalTicketFragment -> ingoingFragment = restored
                is OutgoingChemicalTicketFragment -> outgoingFragment = restored
                is StocktakeChemicalTicketFragment -> stocktakeFragment = restored
                is TransferChemicalTicketFragment -> transferFragment = restored
            }
        }

        // Registers this activity for BaseActivity's subscription callback, whose handler below is
        // left empty.
        setSubscriptionListener(this)
    }

    override fun onSubscriptionListener() {
        // Nothing to handle here
    }

    /**
     * The Up button finishes the activity, and the superclass handler's result is still returned
     * for every menu item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up button closes this activity
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * The intent extra keys read by this activity.
         */
        const val ARG_CHEMICAL_TICKET = "chemical_ticket"
        /**
         * Read only when no ticket extra is present, and it holds a TicketType ordinal stored as
         * an int.
         */
        const val ARG_CHEMICAL_TICKET_TYPE = "chemical_ticket_type"
        /**
         * Read with a default of false, so callers that omit it get the fragments with read_only
         * set to false.
         */
        const val ARG_CHEMICAL_TICKET_READONLY = "chemical_ticket_readonly" // read only view (populated view)
    }

}
