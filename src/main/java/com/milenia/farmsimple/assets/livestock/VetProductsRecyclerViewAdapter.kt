/*
 * Keeps an unfiltered list of VetProduct for RecyclerView and shows each one with a fixed vet
 * product icon and tint, its name, and its actives. The add, update, remove and clear methods
 * change only the list and do not notify the RecyclerView, so callers must refresh it themselves.
 * A tap hands the listener both the product and the adapter's own list.
 */
package com.milenia.farmsimple.assets.livestock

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
import com.milenia.farmsimple.models.assets.VetProduct

class VetProductsRecyclerViewAdapter(
    private val mListener: LivestockActivity.OnVetProductsListInteractionListener?
): RecyclerView.Adapter<VetProductsRecyclerViewAdapter.ViewHolder>() {

    private var products: ArrayList<VetProduct> = ArrayList()

    /**
     * Returns the backing list itself, not a copy, so any changes the receiver makes also change
     * the rows this adapter shows.
     */
    fun allProducts(): ArrayList<VetProduct> {
        return products
    }

    /**
     * Gives the same value as getItemCount.
     */
    fun productsCount() = products.count()

    /**
     * No check is made for an existing id, so the same product can be added twice.
     */
    fun addProduct(product: VetProduct) {
        products.add(product)
    }

    /**
     * Replaces the first product whose id matches and silently does nothing if none does.
     */
    fun updateProduct(product: VetProduct) {
        val id = product.id
        val index = products.indexOfFirst{it.id == id}
        if (index > -1) {
            products[index] = product
        }
    }

    fun removeProduct(product: VetProduct) {
        val id = product.id
        val index = products.indexOfFirst{it.id == id}
        if (index > -1) {
            products.removeAt(index)
        }
    }

    /**
     * Returns null when position is at or beyond the list size.
     */
    fun getProduct(position: Int): VetProduct? {
        if (position < products.count()) {
            return products[position]
        }
        return null
    }

    fun clearProducts() {
        products.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline_disclosure, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The tint and icon are the same for every row, so only the name and subtitle vary.
        ImageViewCompat.setImageTintList(
            holder.icon,
            ColorStateList.valueOf(
                ContextCompat.getColor(holder.icon.context, R.color.vet_product_colour)
            )
        )

        holder.icon.setImageResource(R.drawable.ic_vet_products)

        val product = products[position]

        holder.name.text = product.name
        // The subtitle line shows the product's actives.
        holder.details.text = product.actives
        holder.tickBox.visibility = View.GONE

        holder.mView.setOnClickListener {
            // Passes the same list object that allProducts returns, alongside the tapped product.
            mListener!!.onVetProductsListInteractionListener(product, products)
        }
    }

    override fun getItemCount(): Int {
        return products.count()
    }

    inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_title_text_view)
        val details: TextView = mView.findViewById(R.id.item_subtitle_text_view)
        val tickBox: ImageView = mView.findViewById(R.id.item_ticked_image_view)
    }
}
