/*
 * Shows a pick list of chemicals in an alert dialog and reports the chosen one to a listener,
 * either when a row is tapped or when a scanned barcode matches. newInstance puts the list and the
 * current chemical id in the arguments bundle, and onCreate reads them back. onCreateDialog builds
 * the dialog around an empty adapter, and onStart fills it, so rows appear only once the dialog
 * starts. The listener comes in through the constructor as Any and gets a callback only if it
 * implements one of two listener interfaces. The alertDialog field is shared with the scan
 * callback so that a matched barcode can close the picker.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.inventory.chemicals.TicketChemicalFragment
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.utils.GeneralHelper
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.util.ArrayList

class ChemicalsDialogFragment(private val mListener: Any? = null) : BaseDialogFragment() {

    private lateinit var adapter: ArrayAdapter<Chemical>
    /**
     * Id of the chemical already chosen; only the row whose id equals it shows the tick. It starts
     * empty and takes whatever the bundle holds, which is null when the key is absent.
     */
    private var currentChemicalId: String? = ""
    private var chemicals: ArrayList<Chemical>? = null
    private var alertDialog: android.app.AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            currentChemicalId = it.getString(ARG_CURRENT_CHEMICAL_ID)
            chemicals = it.getParcelableArrayList(ARG_CHEMICALS)
        }

    }

    /**
     * Registered as a property initializer so that it exists before the fragment starts, which
     * registerForActivityResult requires. A result with null contents, as when the scan is backed
     * out of, does nothing.
     */
    private val barcodeLauncher = registerForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
            // Takes the first chemical whose barcode list holds the scanned text exactly, so if
            // two chemicals share a barcode the earlier one in the list wins.
            val selectedChemical = chemicals!!.find {
                it.barcodes.contains(result.contents)
            }
            if (selectedChemical != null) {
                when (mListener) {
                    is SprayChemicalFragment.OnChemicalListInteractionListener -> {
                        mListener.onListInteractionListener(
                            selectedChemical
                        )
                    }
                    is TicketChemicalFragment.OnChemicalListInteractionListener -> {
                        mListener.onListInteractionListener(
                            selectedChemical
                        )
                    }
                }
                // A scan match must close the picker here, while a tapped row needs no such call
                // because an AlertDialog list closes itself on selection.
                alertDialog!!.dismiss()
            } else {
                // Show error dialog if barcode not matched
                val builder = android.app.AlertDialog.Builder(requireContext())
                builder.setTitle("Error")
                builder.setMessage("Barcode not matched to a chemical")
                builder.setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss()
                }
                val errorDialog = builder.create()
                errorDialog.show()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = android.app.AlertDialog.Builder(activity)
        builder.setTitle("Chemical/Additive")
        // Rows are drawn by the overridden getView with a custom two-line layout, so the layout id
        // passed to the superclass is not used for display.
        adapter = object : ArrayAdapter<Chemical>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses a recycled row when one is given, and every text and the tick visibility
                // are set on each call so nothing stale carries over.
                val view = convertView ?: layoutInflater.inflate(R.layout.item_icon_twoline_tick, parent, false)
                val item = getItem(position)!!
                val itemIconImageView: ImageView = view.findViewById(R.id.item_icon)
                ImageViewCompat.setImageTintList(itemIconImageView, ColorStateList.valueOf(ContextCompat.getColor(itemIconImageView.context, R.color.chemical_colour)))
                itemIconImageView.setImageResource(R.drawable.ic_chemicals)
                view.findViewById<TextView>(R.id.item_name_text_view).text = item.name  + if(item.archived) " (Archived)" else ""
                val itemDetailsTextView: TextView = view.findViewById(R.id.item_details_text_view)
                var resistanceGroup = if (item.resistanceGroup.isNotEmpty()) item.resistanceGroup else ""
                // With zero inventory the detail reads "B, Empty" for resistance group B or just
                // "Empty". Otherwise the group gets a trailing comma and the amount follows, so
                // group B with 20 reads "B, 20" and then the unit's short form.
                itemDetailsTextView.text = if (item.inventory == 0.0) {
                    if (resistanceGroup.isNotEmpty()) "$resistanceGroup, Empty" else "Empty"
                } else {
                    if (resistanceGroup.isNotEmpty()) {
                        resistanceGroup = "$resistanceGroup, "
                    }
                    // Show the inventory in the chemical's current units
                    var units: TankUnits = item.inventoryUnits()
                    var inventory = item.inventory
                    // The amount is held in inventoryUnits(). When the chemical's current units
                    // differ, the amount is converted with convertAmount and labelled with the
                    // current units.
                    if (units != item.currentInventoryUnits()) {
                        inventory = units.convertAmount(inventory, item.currentInventoryUnits())
                        units = item.currentInventoryUnits()
                    }
                    "$resistanceGroup${GeneralHelper.doubleToString(inventory)} ${units.short()}"
                }

                val itemTickedImageView: ImageView = view.findViewById(R.id.item_ticked_image_view)
                if (item.id == currentChemicalId) {
                    itemTickedImageView.visibility = View.VISIBLE
                } else {
                    itemTickedImageView.visibility = View.GONE
                }

                return view
            }
        }
        // A tap sends the chemical at the tapped index to whichever listener interface mListener
        // implements. With a null or other listener the tap only closes the dialog.
        builder.setAdapter(adapter) { dialog, which ->
            // The 'which' argument contains the index position
            // of the selected item, and 'dialog' is the dialog itself.
            if (mListener != null) {
                val selectedChemical = adapter.getItem(which)
                if (selectedChemical != null) {
                    when (mListener) {
                        is SprayChemicalFragment.OnChemicalListInteractionListener -> {
                            mListener.onListInteractionListener(
                                selectedChemical
                            )
                        }
                        is TicketChemicalFragment.OnChemicalListInteractionListener -> {
                            mListener.onListInteractionListener(
                                selectedChemical
                            )
                        }
                    }
                }
            }
        }.setNegativeButton("Cancel") { dialog, id ->
            // User cancelled the dialog
        }
            .setNeutralButton("Scan", null)
        // The neutral button gets a null handler in the builder and is wired in the show listener
        // instead, because a handler given to the builder closes the dialog on click, and the
        // picker must stay open while the scan runs.
        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {
            val button = alertDialog!!.getButton(AlertDialog.BUTTON_NEUTRAL)
            button.setOnClickListener {
                // Starts the scanner with default options, and the outcome comes back through
                // barcodeLauncher.
                barcodeLauncher.launch(ScanOptions())
            }
        }
        return alertDialog!!
    }

    /**
     * Refills the adapter from the bundle list each time the dialog starts, clearing it first so
     * that a restart does not duplicate rows. With no list in the arguments the picker stays
     * empty.
     */
    override fun onStart() {
        super.onStart()
        if(chemicals != null) {
            adapter.clear()
            for (chemical in chemicals!!) {
                adapter.add(chemical)
            }
            adapter.notifyDataSetChanged()
        }
    }

    companion object {
        private const val ARG_CHEMICALS = "chemicals_param"
        private const val ARG_CURRENT_CHEMICAL_ID = "current_chemical_id"

        /**
         * The list and the current id go into the arguments bundle, while the listener goes only
         * to the constructor.
         */
        fun newInstance(mListener: Any?,currentChemicalId: String,chemicals: ArrayList<Chemical>) =
            ChemicalsDialogFragment(mListener).apply {
                arguments = Bundle().apply {
                    putString(ARG_CURRENT_CHEMICAL_ID, currentChemicalId)
                    putParcelableArrayList(ARG_CHEMICALS, chemicals)
                }
            }
    }
}
