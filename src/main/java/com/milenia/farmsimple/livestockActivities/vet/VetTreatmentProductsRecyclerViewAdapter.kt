/*
 * Displays a list of vet products as rows with an icon and two lines of text, and passes a tapped
 * row's product to the listener given at construction. Callers fill the list with addVetProduct,
 * can order it with sortVetProducts and empty it with clearVetProducts. onBindViewHolder reads
 * each row through getVetProduct, and getItemCount reports the list size. None of these list
 * methods calls a notify method, so the caller must refresh the RecyclerView after changing the
 * list.
 */
package com.milenia.farmsimple.livestockActivities.vet

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.ActivityVetProduct

class VetTreatmentProductsRecyclerViewAdapter(private val mListener: OnVetProductListInteractionListener) : RecyclerView.Adapter<VetTreatmentProductsRecyclerViewAdapter.ViewHolder>() {

    /**
     * Backing list whose order is the display order, so an adapter position is an index into it.
     */
    private var vetProducts = ArrayList<ActivityVetProduct>()

    interface OnVetProductListInteractionListener {
        fun onListInteractionListener(vetSelection: ActivityVetProduct)
    }

    fun addVetProduct(vetProduct: ActivityVetProduct) {
        vetProducts.add(vetProduct)
    }

    fun clearVetProducts() {
        vetProducts.clear()
    }

    /**
     * Returns null for any position at or past the end; for example, position 3 in a 3-item list
     * gives null.
     */
    fun getVetProduct(position: Int): ActivityVetProduct? {
        return if (position < vetProducts.size) vetProducts[position]
        else null
    }

    /**
     * Sorts in place by name, ascending; a list of 0 or 1 items is left as it is.
     */
    fun sortVetProducts() {
        if (vetProducts.size > 1) vetProducts.sortBy { it.name }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    /**
     * Every row gets the same tinted vet-product icon; only the title, subtitle and click target
     * depend on the item.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val vetProduct = getVetProduct(position)

        ImageViewCompat.setImageTintList(
            holder.icon,
            ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.vet_product_colour))
        )
        holder.icon.setImageResource(R.drawable.ic_vet_products)
        // Converts 25 dp to pixels: a density of 2.0 gives 50 px, and 2.75 gives 68 px because
        // toInt truncates 68.75.
        val iconSize = (25 * holder.icon.context.resources.displayMetrics.density).toInt()
        holder.icon.layoutParams.height = iconSize
        holder.icon.layoutParams.width = iconSize

        holder.title.text = vetProduct!!.name
        // When actives is empty, the subtitle falls back to a "Type: Not specified" label.
        val actives = if (vetProduct.actives.isNotEmpty()) "Actives: ${vetProduct.actives}" else "Type: Not specified"
        holder.subtitle.text = actives

        // The click listener captures the product bound here, so a tap reports the item that was
        // bound at that time.
        holder.mView.setOnClickListener { mListener.onListInteractionListener(vetProduct) }
    }

    override fun getItemCount(): Int = vetProducts.size

    /**
     * The row views are looked up once when the row is inflated and then reused for every later
     * bind.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val mView: View = view
        var icon: ImageView = mView.findViewById(R.id.item_icon)
        val title: TextView = mView.findViewById(R.id.item_title_text_view)
        val subtitle: TextView = mView.findViewById(R.id.item_subtitle_text_view)
    }
}
