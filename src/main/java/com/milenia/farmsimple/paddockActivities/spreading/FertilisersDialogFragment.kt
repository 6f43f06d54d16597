/*
 * Shows a single-choice picker of fertilisers and reports the chosen one to a caller-supplied
 * listener, either from a tapped row or from a scanned barcode. newInstance puts the current id
 * and the list into the arguments, and onCreate reads them back. onCreateDialog builds an empty
 * adapter and the AlertDialog, and onStart then fills the adapter from the list. A tap or a
 * matching scan passes the Fertiliser to mListener only when it implements one of the two
 * OnFertiliserListInteractionListener types, and any other listener is ignored.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.inventory.fertilisers.TicketFertiliserFragment
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.utils.GeneralHelper
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * mListener is typed Any and is checked against two listener interfaces each time it is used. It
 * lives only in this constructor property and is not written into the arguments bundle.
 */
class FertilisersDialogFragment(private val mListener: Any? = null) : BaseDialogFragment() {

    /**
     * Compared against each row's fertiliser id to decide which row shows the tick.
     */
    private var currentFertiliserId: String? = null
    /**
     * Source for both the adapter rows and the barcode lookup. The barcode lookup asserts that it
     * is non-null with !!.
     */
    private var fertilisers: ArrayList<Fertiliser>? = null
    private var alertDialog: AlertDialog? = null
    /**
     * Created in onCreateDialog and filled in onStart. onStart uses !!, so it relies on the dialog
     * having been built first.
     */
    private var adapter: ArrayAdapter<Fertiliser>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both fields stay null when no arguments were set, for example when the fragment is
        // constructed directly instead of through newInstance.
        arguments?.let {
            currentFertiliserId = requireArguments().getString(ARG_CURRENT_FERTILISER_ID)
            fertilisers = requireArguments().getParcelableArrayList(
                ARG_FERTILISERS
            )
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {


        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle("Fertiliser")
        // Constructed with no items, so rows appear only after onStart copies fertilisers in.
        adapter =
            object : ArrayAdapter<Fertiliser>(requireContext(), 
                android.R.layout.select_dialog_item) {

                // Reuses the recycled row when one is given and inflates the tick layout
                // otherwise. It then rebinds every view, so nothing carries over from the row's
                // earlier use.
                override fun getView(position: Int, view: View?, parent: ViewGroup): View {
                    var convertView: View? = view
                    val fertiliser: Fertiliser? = getItem(position)
                    if (convertView == null) {
                        convertView =
                            layoutInflater.inflate(
                                R.layout.item_icon_twoline_tick,
                                parent,
                                false
                            )
                    }
                    val iconImageView: ImageView = convertView!!.findViewById(R.id.item_icon)
                    ImageViewCompat.setImageTintList(
                        iconImageView, ColorStateList.valueOf(
                            ContextCompat.getColor(
                                iconImageView.context,
                                R.color.fertiliser_colour
                            )))
                    iconImageView.setImageResource(R.drawable.ic_fertilisers)
                    val nameTextView: TextView = convertView.findViewById(R.id.item_name_text_view)
                    // Archived fertilisers stay selectable but have " (Archived)" appended to
                    // their name.
                    nameTextView.text =
                        if (fertiliser!!.archived) fertiliser.name + " (Archived)" else fertiliser.name
                    val detailsTextView: TextView = convertView.findViewById(R.id.item_details_text_view)
                    var detailString: String = getString(R.string.empty)
                    // Zero inventory leaves the details line empty. Otherwise the amount is shown
                    // in currentInventoryUnits, converted through convertAmount when
                    // inventoryUnits differs, and is labelled with that unit's short() text.
                    if (fertiliser.inventory != 0.0) {
                        var unit: TankUnits = fertiliser.inventoryUnits!!
                        var amount: Double = fertiliser.inventory
                        if (unit != fertiliser.currentInventoryUnits) {
                            amount = unit.convertAmount(
                                amount,
                                fertiliser.currentInventoryUnits
                            )
                            unit = fertiliser.currentInventoryUnits!!
                        }
                        detailString = "${GeneralHelper.doubleToString(
                            amount
                        )} ${unit.short()}"
                    }
                    detailsTextView.text = detailString
                    val tickedImageView: ImageView = convertView.findViewById(R.id.item_ticked_image_view)
                    // Visibility is set in both branches because a recycled row may have been
                    // ticked before.
                    if (fertiliser.id == currentFertiliserId) {
                        tickedImageView.visibility = View.VISIBLE
                    } else {
                        tickedImageView.visibility = View.GONE
                    }
                    return convertView
                }
            }

        // A list tap dismisses the AlertDialog once this callback returns. Nothing is reported
        // when mListener is null or of another type.
        builder.setAdapter(adapter) { dialogInterface, i ->
            if (mListener != null) {
                val fertiliser: Fertiliser? = adapter!!.getItem(i)
                if (fertiliser != null) {
                    if (mListener is SpreadingFertiliserFragment.OnFertiliserListInteractionListener) {
                        mListener.onListInteractionListener(fertiliser)
                    } else if (mListener is TicketFertiliserFragment.OnFertiliserListInteractionListener) {
                        mListener.onListInteractionListener(fertiliser)
                    }
                }
            }
        }
            .setNegativeButton("Cancel") { dialog, id -> }
            .setNeutralButton("Scan", null)

        // Kept in a field so the scan result callback can dismiss it later.
        alertDialog = builder.create()

        (alertDialog as AlertDialog).setOnShowListener { //We override the button listener so that we can launch the camera to scan without dismissing the alert dialog
            (alertDialog as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener {
                    // Plain default ScanOptions are used, so no format or prompt is set here.
                    val options = ScanOptions()
                    barcodeLauncher.launch(options)
                }
        }

        return alertDialog as AlertDialog
    }

    /**
     * Registered in a property initialiser, during construction, which meets the rule that
     * registerForActivityResult be called before the fragment is created.
     */
    private val barcodeLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) { result ->
            if (result.contents != null) {
                // When several fertilisers share a code, the first one in the list wins.
                val fertiliser =
                    fertilisers!!.firstOrNull { fertiliser -> fertiliser.barcodes.contains(result.contents) }
                // On a match the listener is notified and the picker closes. Otherwise a separate
                // error dialog opens on top and the picker stays open for another try.
                if (fertiliser != null) {
                    if (mListener is SpreadingFertiliserFragment.OnFertiliserListInteractionListener) {
                        mListener.onListInteractionListener(fertiliser)
                    } else if (mListener is TicketFertiliserFragment.OnFertiliserListInteractionListener) {
                        mListener.onListInteractionListener(fertiliser)
                    }
                    (alertDialog as AlertDialog).dismiss()
                } else {
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setTitle("Error")
                    builder.setMessage("Barcode not matched to a fertiliser")

                    builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }

                    val dialog = builder.create()
                    dialog.show()
                }
            }
        }

    override fun onStart() {
        super.onStart()
        if (fertilisers != null) {
            // Clearing first means a later onStart, such as after returning to the screen, does
            // not duplicate rows.
            adapter!!.clear()
            for (fertiliser in fertilisers!!) {
                adapter!!.add(fertiliser)
            }
            adapter!!.notifyDataSetChanged()
        }
    }

    companion object {

        private const val ARG_CURRENT_FERTILISER_ID = "current_fertiliser_id"
        private const val ARG_FERTILISERS = "fertilisers_param"

        /**
         * Only the id and the list travel in the arguments, while the listener goes straight to
         * the constructor.
         */
        fun newInstance(
            mListener: Any?,
            currentFertiliserId: String,
            fertilisers: ArrayList<Fertiliser>
        ): FertilisersDialogFragment {
            val fragment = FertilisersDialogFragment(mListener)
            val args = Bundle()
            args.putString(ARG_CURRENT_FERTILISER_ID, currentFertiliserId)
            args.putParcelableArrayList(ARG_FERTILISERS, fertilisers)
            fragment.arguments = args
            return fragment
        }
    }
}
