/*
 * Shows a list of vet products in an AlertDialog and reports a tap to the listener. onCreate reads
 * the current name and the products from the arguments. onCreateDialog builds an empty custom
 * ArrayAdapter with a ticked-row layout, and onStart fills it, so the rows are drawn once the
 * dialog starts.
 */
package com.milenia.farmsimple.livestockActivities.vet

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
import com.milenia.farmsimple.models.assets.VetProduct

/**
 * Lists the subscriber's vet products and hands the tapped one to mListener. The row whose name
 * equals the current product name is ticked.
 */
class VetProductDialogFragment(private val mListener: VetTreatmentProductDetailFragment.OnVetProductListInteractionListener? = null) : BaseDialogFragment() {

    /**
     * Compared by exact name with each product; null or an unmatched name ticks no row.
     */
    private var currentName: String? = ""
    private var vetProducts: ArrayList<VetProduct>? = null
    /**
     * Created in onCreateDialog and filled in onStart, which runs after it.
     */
    private var adapter: ArrayAdapter<VetProduct>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            currentName = it.getString(ARG_CURRENT_NAME)
            vetProducts = it.getParcelableArrayList(ARG_VET_PRODUCTS)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Vet Products")

        adapter = object : ArrayAdapter<VetProduct>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // convertView may be a reused row, so every field is set on each call to clear
                // values left from another product.
                val view = convertView ?: layoutInflater.inflate(R.layout.item_icon_twoline_tick, parent, false)

                val product: VetProduct = getItem(position)!!

                val itemIcon = view.findViewById<ImageView>(R.id.item_icon)
                ImageViewCompat.setImageTintList(itemIcon, ColorStateList.valueOf(ContextCompat.getColor(itemIcon.context, R.color.vet_product_colour)))
                itemIcon.setImageResource(R.drawable.ic_vet_products)
                view.findViewById<TextView>(R.id.item_name_text_view).text = product.name
                view.findViewById<TextView>(R.id.item_details_text_view).text = product.actives
                // Matching is by name, so two products with the same name would both be ticked.
                view.findViewById<ImageView>(R.id.item_ticked_image_view).visibility =
                    if (product.name == currentName) View.VISIBLE else View.GONE
                return view
            }
        }

        // A tap passes the product at that position, and the list then closes the dialog.
        builder.setAdapter(adapter) { _, which ->
            adapter!!.getItem(which)?.let { mListener?.onListInteractionListener(it) }
        }

        // The handler is empty because the button press alone closes the dialog.
        builder.setNegativeButton("Cancel") { _, _ -> }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Without the products argument the list stays empty.
        if (vetProducts != null) {
            // Clearing first keeps rows from doubling when onStart runs again.
            adapter!!.clear()
            adapter!!.addAll(vetProducts!!)
            adapter!!.notifyDataSetChanged()
        }
    }

    companion object {
        private const val ARG_CURRENT_NAME = "current_name"
        private const val ARG_VET_PRODUCTS = "vet_products"

        /**
         * The listener goes to the constructor; the name and the list go in the Bundle that
         * onCreate reads.
         */
        fun newInstance(listener: VetTreatmentProductDetailFragment.OnVetProductListInteractionListener?, currentName: String, vetProducts: ArrayList<VetProduct>) =
            VetProductDialogFragment(listener).apply {
                arguments = Bundle().apply {
                    putString(ARG_CURRENT_NAME, currentName)
                    putParcelableArrayList(ARG_VET_PRODUCTS, vetProducts)
                }
            }
    }
}
