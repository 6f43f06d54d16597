/*
 * Shows a ticket's cultivar varieties in a list, either as an AlertDialog or as an embedded view,
 * and lets the user add, edit and swipe-remove entries. newInstance packs the arguments, and
 * onCreate reads them into a working list copied from the one passed in. onStart and
 * resetVarietiesList push that list into the adapter. Adding and editing both open
 * TicketCultivarVarietyDialogFragment, whose callback changes the working list and then refreshes
 * it. Only the dialog's OK button hands the list to OnDoneListener; CANCEL dismisses without
 * reporting.
 */
package com.milenia.farmsimple.assets.farms

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentTicketCultivarVarietiesBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.inventory.SiloAmountsType
import com.milenia.farmsimple.models.inventory.TicketCultivarVariety

/**
 * The listener comes through the constructor, not the arguments, so it is lost when the system
 * re-creates the fragment. That is why onCreate dismisses any restored copy.
 */
class TicketCultivarVarietiesFragment(private val mListener: OnDoneListener? = null) : BaseDialogFragment() {

    // region Parameters
    var ticketCultivarVarieties: ArrayList<TicketCultivarVariety>? = null
    /**
     * Base treated as 100% when non-percentage amounts are converted in addVarietyClicked. It
     * stays 100.0 when the argument is missing.
     */
    private var totalActualAmount: Double = 100.0
    private var cultivar: Cultivar? = null
    // endregion

    // region Members
    private var readOnly: Boolean = true
    /**
     * Non-null only from inflation in onCreateDialog or onCreateView until onDismiss or
     * onDestroyView. Reading binding outside that window throws.
     */
    private var _binding: FragmentTicketCultivarVarietiesBinding? = null
    private val binding get() = _binding!!

    // Dialog
    private var isDialog = false
    private var alertDialog: AlertDialog? = null

    // Lists
    private var varietiesRecyclerView: RecyclerView? = null
    /**
     * The tap handler collects the ids of every other entry and opens the edit dialog seeded with
     * the tapped item's amount.
     */
    private var varietiesAdapter: TicketCultivarVarietiesRecyclerViewAdapter = TicketCultivarVarietiesRecyclerViewAdapter(object : OnListInteractionListener {
        override fun onListInteractionListener(variety: TicketCultivarVariety) {
            val id = variety.id
            val remainingVarieties = arrayListOf<String>()
            ticketCultivarVarieties!!.forEach {
                if (it.id != id) {
                    remainingVarieties.add(it.id)
                }
            }
            TicketCultivarVarietyDialogFragment.newInstance(variety, cultivar,
                    remainingVarieties, variety.amount, object : TicketCultivarVarietyDialogFragment.OnFragmentInteractionListener {
                override fun onFragmentInteraction(ticketCultivarVariety: TicketCultivarVariety) {
                    // The result is matched by the original id rather than by object identity,
                    // because the dialog may return a different instance.
                    var idx = -1
                    for ((i, varietyObject) in ticketCultivarVarieties!!.withIndex()) {
                        if (varietyObject.id == id) {
                            idx = i
                            break
                        }
                    }
                    if (idx > -1) {
                        ticketCultivarVarieties!!.removeAt(idx)
                    }
                    // The edited entry is appended after the old one is removed, so it moves to
                    // the end: editing A in [A, B, C] gives [B, C, A']. It is appended even if no
                    // id matched.
                    ticketCultivarVarieties!!.add(ticketCultivarVariety)
                    resetVarietiesList()
                }
            })
                    .show(requireActivity().supportFragmentManager, "dialog")
        }
    })

    private var shortAnimationDuration: Int = 0
    // endregion

    interface OnListInteractionListener {
        fun onListInteractionListener(variety: TicketCultivarVariety)
    }

    interface OnDoneListener {
        /**
         * Receives the fragment's own working list instance, or null if no list argument was
         * given.
         */
        fun onDoneListener(varieties: ArrayList<TicketCultivarVariety>?)
    }

    /**
     * Reached only from the OK button set up in onCreateDialog's show listener.
     */
    private fun doneClicked() {
        mListener?.onDoneListener(ticketCultivarVarieties)
    }

    /**
     * The refresh is skipped when no view exists; onStart pushes the list again when the fragment
     * becomes visible.
     */
    fun resetVarietiesList() {
        if (view != null) {
            varietiesAdapter.setArray(ticketCultivarVarieties!!)
            varietiesAdapter.notifyDataSetChanged()
        }
    }

    // region Fragment Setup
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is not saved, so a copy re-created after rotation or process restore
        // closes itself rather than show edits whose OK could not hand them back.
        if (savedInstanceState != null) dismiss()

        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                ticketCultivarVarieties = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelableArrayList(ARG_ITEM_ID, TicketCultivarVariety::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelableArrayList(ARG_ITEM_ID)
                }
                // Builds a new ArrayList of copy() results, so adding and removing entries here
                // never changes the list the caller passed in.
                ticketCultivarVarieties = ticketCultivarVarieties?.let { list -> ArrayList(list.map { it.copy() }) }
            }
            if (it.containsKey(ARG_CULTIVAR)) {
                cultivar = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_CULTIVAR, Cultivar::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_CULTIVAR)
                }
            }
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
            if (it.containsKey(ARG_TOTAL_AMOUNT)) {
                // The 100.0 fallback matches the field default, keeping the percentage conversion
                // meaningful.
                totalActualAmount = it.getDouble(ARG_TOTAL_AMOUNT, 100.0)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The view is inflated here because the AlertDialog needs it before onCreateView runs.
        // onCreateView then reuses this binding instead of inflating again.
        _binding = FragmentTicketCultivarVarietiesBinding.inflate(layoutInflater)

        val fragment = this@TicketCultivarVarietiesFragment

        val alertBuilder = AlertDialog.Builder(activity)
        alertBuilder.setView(binding.root)
        alertBuilder.setTitle("Varieties")
        alertBuilder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
        // A null listener is passed at first, and the real handler is attached once the dialog is
        // shown and the button exists. That handler calls doneClicked before dismissing
        // explicitly.
        alertBuilder.setPositiveButton("OK", null)
        alertDialog = alertBuilder.create()

        alertDialog!!.setOnShowListener {
            val button = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                fragment.doneClicked()
                alertDialog!!.dismiss()
            }
        }

        // Tells onStart that a dialog window exists and should be stretched to full width.
        isDialog = true
        return alertDialog!!
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Dialog mode ends at dismissal, so the binding is released here as well as in
        // onDestroyView.
        _binding = null
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // In dialog mode the binding already exists from onCreateDialog.
        if (_binding == null) {
            _binding = FragmentTicketCultivarVarietiesBinding.inflate(inflater, container, false)
        }

        val fragment = this@TicketCultivarVarietiesFragment

        // Varieties View
        varietiesRecyclerView = binding.ticketCultivarVarietyList
        varietiesRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        varietiesRecyclerView!!.adapter = varietiesAdapter

        // Clear existing List
        varietiesAdapter.clearArray()
        // The adapter is emptied here and refilled in onStart, so a recreated view never shows
        // stale rows.
        varietiesAdapter.setCanEdit(!readOnly)

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Locked mode hides the add button and never attaches the swipe helper, so no entry can be
        // added or swiped away.
        if (readOnly) {
            requireActivity().title = "Varieties (Locked)"
            binding.addVariety.visibility = View.GONE
        } else {
            requireActivity().title = "Varieties"
            binding.addVariety.visibility = View.VISIBLE
            binding.addVariety.setOnClickListener { fragment.addVarietyClicked() }
            initVarietiesSwipe()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // The dialog is widened to match the parent and wrap its content height.
        if (isDialog) {
            val dialog = dialog
            dialog!!.window!!
                    .setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
        }

        // This requires a list argument; without one the !! throws.
        varietiesAdapter.setArray(ticketCultivarVarieties!!)
        varietiesAdapter.notifyDataSetChanged()
    }
    // endregion

    // region Varieties
    private fun addVarietyClicked() {
        // Remaining balance
        var remainingAmount = 100.0
        // Adding the amounts up gives the share still unassigned. With totalActualAmount 200, a
        // Percentage entry of 30 and another entry of 50, the second counts as 50/200*100 = 25,
        // leaving 100 - 30 - 25 = 45.
        val takenVarieties = arrayListOf<String>()
        ticketCultivarVarieties!!.forEach {
            takenVarieties.add(it.id)
            if (it.amountType == SiloAmountsType.Percentage) {
                remainingAmount -= it.amount
            } else {
                remainingAmount -= it.amount / totalActualAmount * 100
            }
        }
        // Entries that together exceed 100% would go negative, so the value is clamped to zero
        // before being offered.
        if (remainingAmount < 0) {
            remainingAmount = 0.0
        }

        // A null variety starts a new entry seeded with the remaining share. Ids of all existing
        // entries are passed along, and the result is appended.
        TicketCultivarVarietyDialogFragment.newInstance(null, cultivar, takenVarieties, remainingAmount, object : TicketCultivarVarietyDialogFragment.OnFragmentInteractionListener {
            override fun onFragmentInteraction(ticketCultivarVariety: TicketCultivarVariety) {
                ticketCultivarVarieties!!.add(ticketCultivarVariety)
                resetVarietiesList()
            }
        })
                .show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun initVarietiesSwipe() {
        // Drag flags are 0 and swipe is left only, so rows can't be reordered and onMove always
        // refuses.
        val itemTouchHelper = object : ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT
        ) {
            override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            // Called when a user swipes left on a ViewHolder
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Rebinding first brings the swiped row back, so it reappears whether the user
                // confirms or cancels.
                varietiesAdapter.notifyDataSetChanged()

                // Get the item that was swiped
                val item = (viewHolder as TicketCultivarVarietiesRecyclerViewAdapter.ViewHolder).mItem
                // A holder with no bound item is ignored.
                if (item == null) {
                    return
                }

                // Ask before removing the item
                if (direction == ItemTouchHelper.LEFT) {
                    val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                    builder.setTitle("Remove Variety")
                    builder.setMessage("Are you sure you wish to remove this variety?")
                    builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    builder.setPositiveButton("Remove") { dialog, _ ->
                        ticketCultivarVarieties!!.remove(item)
                        varietiesAdapter.removeItem(item)
                        varietiesAdapter.notifyDataSetChanged()
                        dialog.dismiss()
                    }
                    builder.create().show()
                }
            }

            override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
            ) {
                // Get RecyclerView item from the ViewHolder
                val itemView: View = viewHolder.itemView

                // Draw Rect with varying left side, equal to displacement dX
                // On swipe left draw a red background
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // Set your color for negative displacement
                    if (dX < 0) {
                        // Size & Margin
                        val size = (itemView.bottom.toFloat() - itemView.top) / 3
                        // Let's draw the background the icon will be on
                        val p = Paint()
                        // The red rectangle spans from the row's right edge leftward by |dX|, so
                        // it grows as the swipe goes on.
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        c.drawRect(
                                RectF(
                                        itemView.right + dX,
                                        itemView.top.toFloat(),
                                        itemView.right.toFloat(),
                                        itemView.bottom.toFloat()
                                ), p
                        )
                        // Draw the delete icon
                        val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        // The icon is a square one third of the row height, set one such size in
                        // from the right and top. For a 90-pixel row it spans right-60 to right-30
                        // and top+30 to bottom-30.
                        c.drawBitmap(
                                icon,
                                null, RectF(
                                itemView.right - 2 * size,
                                itemView.top + size,
                                itemView.right - size,
                                itemView.bottom - size
                        ), p
                        )
                        // Default drawing, which moves the row itself, is called only for leftward
                        // swipes inside this branch.
                        super.onChildDraw(
                                c,
                                recyclerView,
                                viewHolder,
                                dX,
                                dY,
                                actionState,
                                isCurrentlyActive
                        )
                    }
                }
            }
        }

        // Attaching binds the callback to the current RecyclerView; this runs once per editable
        // view creation.
        val ith = ItemTouchHelper(itemTouchHelper)
        ith.attachToRecyclerView(varietiesRecyclerView)
    }
    // endregion

    companion object {
        const val ARG_CULTIVAR = "cultivar"
        /**
         * The key for the varieties list argument.
         */
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_TOTAL_AMOUNT = "total_amount"

        /**
         * The list, cultivar, lock flag and total go into arguments and so survive re-creation,
         * while the listener does not.
         */
        fun newInstance(
                varieties: ArrayList<TicketCultivarVariety>,
                cultivar: Cultivar,
                readOnly: Boolean,
                totalAmount: Double,
                mListener: OnDoneListener?
        ): TicketCultivarVarietiesFragment = TicketCultivarVarietiesFragment(mListener)
                .apply {
                    arguments = Bundle().apply {
                        putParcelableArrayList(ARG_ITEM_ID, varieties)
                        putParcelable(ARG_CULTIVAR, cultivar)
                        putBoolean(ARG_READ_ONLY, readOnly)
                        putDouble(ARG_TOTAL_AMOUNT, totalAmount)
                    }
                }
    }
}
