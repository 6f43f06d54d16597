/*
 * Shows one fertiliser ticket by hosting a single ingoing, outgoing or stocktake fragment, chosen
 * by the ticket's type. onCreate reads the ticket, the type and the read-only flag from the
 * launching intent and sets the screen title. On first creation it builds the matching fragment,
 * with the ticket under "item_id" and the flag under "read_only". After recreation it instead
 * takes the fragment the manager restored. The floating button uses the stored fragment reference
 * to ask for a PDF, so it acts only once onCreate has set that reference.
 */
package com.milenia.farmsimple.inventory.fertilisers

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityChemicalTicketDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.TicketType

class FertiliserTicketDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {

    private lateinit var binding: ActivityChemicalTicketDetailBinding
    private var ingoingFragment: IngoingFertiliserTicketFragment? = null
    private var outgoingFragment: OutgoingFertiliserTicketFragment? = null
    private var stocktakeFragment: StocktakeFertiliserTicketFragment? = null
    /**
     * Public and set only in onCreate. It is null when the intent carried no ticket, and then the
     * type extra decides which fragment is shown.
     */
    var ticket: FertiliserTicket? = null
    /**
     * Defaults to Ingoing until onCreate resolves the real type.
     */
    var ticketType: TicketType = TicketType.Ingoing
    var readOnly: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChemicalTicketDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.detailToolbar)

        // Handle extras
        ticket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ARG_FERTILISER_TICKET, FertiliserTicket::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(ARG_FERTILISER_TICKET)
        }
        // A ticket's own type wins. The type extra is used only when no ticket came in, and when
        // neither extra is present the Ingoing ordinal is passed to fromInt.
        ticketType = ticket?.type ?: TicketType.fromInt(
            intent.getIntExtra(
                ARG_FERTILISER_TICKET_TYPE,
                TicketType.Ingoing.ordinal
            )
        )
        // A missing extra means the ticket can be edited.
        readOnly = intent.getBooleanExtra(ARG_FERTILISER_TICKET_READONLY, false)

        setActivityTitle(ticketType.longString())

        binding.fab.setOnClickListener {
            when {
                // At most one fragment field is set, to the fragment this onCreate added or the
                // one restored after recreation. When none is set, a click does nothing.
                ingoingFragment != null -> ingoingFragment!!.createPdf()
                outgoingFragment != null -> outgoingFragment!!.createPdf()
                stocktakeFragment != null -> stocktakeFragment!!.createPdf()
            }
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The fragment is added only on first creation. After a configuration change the fragment
        // manager recreates the fragment it already added, so adding it again would put a second
        // copy in the container.
        if (savedInstanceState == null) {
            // The else branch covers any other TicketType value and leaves the container empty, so
            // the button then does nothing.
            when (ticketType) {
                TicketType.Ingoing -> {
                    // The reference is stored so the button can reach this fragment. The ticket
                    // may be null here, and then the fragment receives a null item_id.
                    val fragment = IngoingFertiliserTicketFragment().apply {
                        arguments = Bundle().apply {
                            putParcelable(
                                "item_id",
                                this@FertiliserTicketDetailActivity.ticket
                            )
                            putBoolean("read_only", readOnly)
                        }
                        ingoingFragment = this
                    }

                    supportFragmentManager.beginTransaction()
                        .add(R.id.item_detail_container, fragment)
                        .commit()
                }
                TicketType.Outgoing -> {
                    val fragment = OutgoingFertiliserTicketFragment().apply {
                        arguments = Bundle().apply {
                            putParcelable(
                                "item_id",
                                this@FertiliserTicketDetailActivity.ticket
                            )
                            putBoolean("read_only", readOnly)
                        }
                        outgoingFragment = this
                    }

                    supportFragmentManager.beginTransaction()
                        .add(R.id.item_detail_container, fragment)
                        .commit()
                }
                TicketType.Stocktake -> {
                    val fragment = StocktakeFertiliserTicketFragment().apply {
                        arguments = Bundle().apply {
                            putParcelable(
                                "item_id",
                                ticket
                            )
                            putBoolean("read_only", readOnly)
                        }
                        stocktakeFragment = this
                    }

                    supportFragmentManager.beginTransaction()
                        .add(R.id.item_detail_container, fragment)
                        .commit()
                }
                else -> {
                }
            }
        } else {
            // Sets the same single reference the first-creation path would have set, matched by
            // the restored fragment's class.
            when (val restored = supportFragmentManager.findFragmentById(R.id.item_detail_container)) {
                is IngoingFertiliserTicketFragment -> ingoingFragment = restored
                is OutgoingFertiliserTicketFragment -> outgoingFragment = restored
                is StocktakeFertiliserTicketFragment -> stocktakeFragment = restored
            }
        }
        // Registers this activity with BaseActivity. Its callback below does nothing.
        setSubscriptionListener(this)
    }

    override fun onSubscriptionListener() = Unit

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up closes this screen instead of navigating to a parent, and the item is still
                // passed to super afterwards.
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Intent extra keys a caller uses to pass the ticket, type and read-only flag to this
     * activity.
     */
    companion object {
        const val ARG_FERTILISER_TICKET = "fertiliser_ticket"
        const val ARG_FERTILISER_TICKET_TYPE = "fertiliser_ticket_type"
        const val ARG_FERTILISER_TICKET_READONLY = "fertiliser_ticket_readonly"
    }
}
