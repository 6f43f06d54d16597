package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.ChangeLogsDialogFragment
import com.milenia.farmsimple.general.DateFragment
import com.milenia.farmsimple.models.assets.CultivarTrait
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.PriceAdjustmentUnits
import com.milenia.farmsimple.models.inventory.SiloAmountsType
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketFarm
import com.milenia.farmsimple.models.inventory.TicketSilo
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import java.text.NumberFormat

class OutgoingGrainDetailFragment : BaseDialogFragment() {

    internal var ticket: Ticket? = null
    private var contracts = arrayListOf<Contract>()
    private var farms = arrayListOf<Farm>()

    private var readOnly = false

    private var focusedEditText: EditText? = null
    private lateinit var farmsRecyclerView: RecyclerView

    private var traitsAdapter = EditTraitsRecyclerViewAdapter()

    private fun processTraitValues() {
        if (ticket == null) {
            return
        }
        val availableTraits = traitsAdapter.getAvailableTraits()

        val traits = arrayListOf<CultivarTrait>()
        for (trait in availableTraits) {
            // String traits are kept whenever their text is non-empty; numeric traits are kept
            // only when non-zero, so a 0.0 reading is not stored.
            if (trait.value.toString().isNotEmpty()) {
                if (trait.type.valueIsString()) traits.add(trait)
                else if (trait.value != 0.0) traits.add(trait)
            }
        }
        ticket!!.updateTraits(traits)
    }

    internal fun updateAmountFromSilos() {
        ticket?.let {
            // Silo amounts replace the ticket amount only for the Actual type. For silos holding
            // 12.5 and 7.5 the amount becomes 20.0; with no silos it becomes 0.0.
            if (it.siloAmountsType != SiloAmountsType.Actual) {
                return
            }
            var newAmount = 0.0
            it.ticketSilos.forEach { silo ->
                newAmount += silo.amount
            }
            it.update(hashMapOf("amount" to newAmount))
        }
    }

    /// Payment elements

    private fun paymentDateClicked() {
        val date = ticket!!.paymentDate
        val f = DateFragment(date, object : DateFragment.OnDateChangeListener {
            override fun onDateChange(millis: Double) {
                // An update is written only when the picked date differs from the stored one.
                if (millis != ticket!!.paymentDate) ticket!!.update(hashMapOf("paymentDate" to millis))
            }
        })
        f.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun priceAdjUnitsClicked() {
        val tvOptions = arrayOf<CharSequence>(
        PriceAdjustmentUnits.PerTonne.string(),
        PriceAdjustmentUnits.Total.string())

        // Indices 0 and 1 match the order of tvOptions; the choice is stored as the enum ordinal.
        var which = when (ticket!!.priceAdjUnits) {
            PriceAdjustmentUnits.PerTonne -> 0
            PriceAdjustmentUnits.Total -> 1
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Price Adj. Units")
        builder.setSingleChoiceItems(tvOptions, which) { _, _which ->
            which = _which
        }
        builder.setPositiveButton("OK") { dialog, _ ->
            val units = when (which) {
                0 -> PriceAdjustmentUnits.PerTonne
                1 -> PriceAdjustmentUnits.Total
                else -> PriceAdjustmentUnits.PerTonne
            }
            if (units != ticket!!.priceAdjUnits) {
                ticket!!.update(hashMapOf("priceAdjUnits" to units.ordinal))
                view?.findViewById<TextView?>(R.id.textViewPaymentAdjUnits)?.text = units.string()
                dialog.dismiss()
            }
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    private fun calculatePaymentClicked() {
        // Focus is dropped before the ticket's values are read.
        if (focusedEditText != null && focusedEditText!!.hasFocus()) focusedEditText!!.clearFocus()

        ticket?.let {
            val contract = it.getContract(contracts)
            if (contract != null) {
                val format = NumberFormat.getCurrencyInstance(it.paymentUnits.locale())

                val editTextPaymentTotal = requireView().findViewById<EditText>(R.id.payment_total_edit_text)
                val amount = it.amount_2.first

                // Payment is calculated only for a positive amount with a positive per-tonne
                // contract price; otherwise the stored payment is left unchanged. For 30 t at 250
                // the base is 7500. A per-tonne adjustment of -5 gives 7350, while a total
                // adjustment of 200 gives 7700.
                if (amount > 0.0  && contract.price > 0.0
                    && contract.priceUnits == PriceAdjustmentUnits.PerTonne) {
                    var totalPayment = amount * contract.price
                    if (it.priceAdj != 0.0) {
                        if (it.priceAdjUnits == PriceAdjustmentUnits.PerTonne) {
                            totalPayment += it.priceAdj * amount
                        } else if (it.priceAdjUnits == PriceAdjustmentUnits.Total) {
                            totalPayment += it.priceAdj
                        }
                    }
                    it.update(hashMapOf("payment" to totalPayment))
                    editTextPaymentTotal.setText(format.format(totalPayment))
                }
            }
        }
    }

    /// Change log elements

    private fun changeLogsClicked() {
        val focused = focusedEditText != null && focusedEditText!!.hasFocus()
        if (focused) focusedEditText!!.clearFocus()

        val fragment = ChangeLogsDialogFragment.newInstance()
        fragment.addChangeLogs(ticket!!.changeLogs)
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /// Farm elements

    internal fun updateFarmAdapter(ticketFarms: ArrayList<TicketFarm>) {
        // Clearing first means an empty list leaves the adapter with farms but no ticket farms.
        farmsAdapter.clearTicketFarms()
        farmsAdapter.setFarms(farms)
        if (ticketFarms.isNotEmpty()) farmsAdapter.setTicketFarms(ticketFarms)
        farmsAdapter.notifyDataSetChanged()
    }

    /// Silo elements

    internal fun updateSiloAdapter(ticketSilos: ArrayList<TicketSilo>) {
        // Clearing first means an empty list leaves the adapter with farms but no ticket silos.
        farmsAdapter.clearTicketSilos()
        farmsAdapter.setFarms(farms)
        if (ticketSilos.isNotEmpty()) farmsAdapter.updateTicketSilos(ticketSilos)
        farmsAdapter.notifyDataSetChanged()
    }

    // MARK: - Swipe methods

    private fun initPaddockSwipe() {
        val ith = ItemTouchHelper(
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean { return false}

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // Refreshing the adapter first puts the swiped row back in place, so it
                    // reappears whether the removal is confirmed or cancelled.
                    farmsAdapter.notifyDataSetChanged()

                    val holder = viewHolder as TicketFarmRecyclerViewAdapter.ViewHolder
                    val id = holder.mFarmId
                    if (id.isNotEmpty() && direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)

                        // The holder's mShowingPaddocks flag decides whether this swipe removes a
                        // farm or a silo from the ticket.
                        if (holder.mShowingPaddocks) {
                            builder.setTitle("Remove Farm from Ticket")
                            builder.setMessage("""
                                        Are you sure you wish to remove this farm from the ticket?

                                        This action cannot be undone
                                        """.trimIndent())
                            builder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }
                            builder.setPositiveButton("Remove") { dialog, _ ->
                                if (ticket!!.url.isNotEmpty()) {
                                    db.child("subscribers/${Factory.subscription.id}/tickets/${ticket!!.id}/paddocks/${id}").removeValue()
                                }
                                var idx = -1
                                var i = 0
                                for (ticketFarm in ticket!!.ticketFarms) {
                                    if (ticketFarm.id == id) {
                                        idx = i
                                        break
                                    }
                                    i++
                                }
                                if (idx > -1) ticket!!.ticketFarms.removeAt(idx)
                                updateFarmAdapter(ticket!!.ticketFarms)

                                dialog.dismiss()
                            }
                        }
                        else {
                            builder.setTitle("Remove Silo from Ticket")
                            builder.setMessage("""
                                        Are you sure you wish to remove this silo from the ticket?

                                        This action cannot be undone
                                        """.trimIndent())
                            builder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }
                            builder.setPositiveButton("Remove") { dialog, _ ->
                                if (ticket!!.url.isNotEmpty()) {
                                    db.child("subscribers/${Factory.subscription.id}/tickets/${ticket!!.id}/silos/${id}").removeValue()
                                }
                                var idx = -1
                                var i = 0
                                for (ticketSilo in ticket!!.ticketSilos) {
                                    if (ticketSilo.id == id) {
                                        idx = i
                                        break
                                    }
                                    i++
                                }
                                if (idx > -1) ticket!!.ticketSilos.removeAt(idx)
                                updateSiloAdapter(ticket!!.ticketSilos)

                                dialog.dismiss()
                            }
                        }
                        val dialog = builder.create()
                        dialog.show()
                    }
                }

                override fun onChildDraw(
                    canvas: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        val itemView = viewHolder.itemView
                        val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                        // The delete icon is a square one third of the row height. For a 90px row
                        // it spans right-60 to right-30 and top+30 to bottom-30, leaving a
                        // one-width margin on the right and centring it vertically.
                        val width = height / 3
                        val paint = Paint()

                        if (dX < 0) {
                            paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            val background = RectF(itemView.right + dX, itemView.top.toFloat(),
                                itemView.right.toFloat(), itemView.bottom.toFloat())
                            canvas.drawRect(background, paint)

                            val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDestination = RectF(itemView.right - 2 * width, itemView.top + width,
                                itemView.right - width, itemView.bottom - width)
                            canvas.drawBitmap(icon, null, iconDestination, paint)
                            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            })
        ith.attachToRecyclerView(farmsRecyclerView)
    }

    private fun doneClicked() {
        if (focusedEditText != null && focusedEditText!!.hasFocus()) focusedEditText!!.clearFocus()

        // Pushing reserves a new key under the subscriber's tickets before anything is written, so
        // the id and url exist before traits are processed and the ticket is committed.
        val ref = db.child("subscribers/${Factory.subscription.id}/tickets").push()
        ticket!!.id = ref.key!!
        ticket!!.url = ref.toString()

        processTraitValues()

        // Creation id: last 3 chars of user id, last 3 chars of ticket id, zero-padded ticket count
        Factory.user.incrementTicketCount()
        val tId = ticket!!.id.takeLast(3)
        val uId = Factory.user.id.takeLast(3)
        val seq = String.format("%04d", Factory.user.ticketCount)
        ticket!!.creationId = "$uId-$tId-$seq"
        
        ticket!!.commit()
    }

    private fun showCultivarTraits() {
        val cultivar = Factory.getCultivar(ticket!!.cultivarId, Factory.cultivars)

        if (cultivar != null) {
            // This starts with a blank entry for each trait the cultivar shows: "" for string
            // types and 0.0 for numeric ones.
            var availableTraits = arrayListOf<CultivarTrait>()
            for (trait in cultivar.traits) {
                if (trait.show) {
                    if (trait.type.valueIsString()) availableTraits.add(CultivarTrait(trait.type.ordinal, ""))
                    else availableTraits.add(CultivarTrait(trait.type.ordinal, 0.0))
                }
            }
            if (ticket!!.traits.size > 0) {
                for (trait in ticket!!.traits) {
                    var idx = -1
                    var i = 0
                    for (t in availableTraits) {
                        if (t.type == trait.type) {
                            idx = i
                            break
                        }
                        i++
                    }
                    // Stored values are copied in by trait type. Stored traits whose type the
                    // cultivar does not show are left out of the editor.
                    if (idx > -1) availableTraits[idx].value = trait.value
                }
            }
            traitsAdapter.setAvailableTraits(availableTraits)
            // Editing needs grain inventory access, a writable view and a ticket not yet marked as
            // paid.
            traitsAdapter.setCanEdit(Factory.user.grainInventoryEnabled() && !readOnly && !ticket!!.paymentReceived)
        }
        else {
            // With no matching cultivar, no traits are offered.
            traitsAdapter.clearAvailableTraits()
        }
        traitsAdapter.notifyDataSetChanged()
    }
}
