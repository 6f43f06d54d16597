/*
 * Shows a weather station's nodes, one row each, titled by the node's provider-specific type name
 * and subtitled with its node id. The caller sets the provider and the nodes and may sort them.
 * None of these methods notifies RecyclerView, so the caller must do that after changing the data.
 */
package com.milenia.farmsimple.assets.farms

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.WeatherNode
import com.milenia.farmsimple.models.assets.WeatherProvider

class WeatherStationNodesRecyclerViewAdapter() : RecyclerView.Adapter<WeatherStationNodesRecyclerViewAdapter.ViewHolder>() {
    /**
     * Defaults to Metos; any other provider makes binding use the Porosity type lookup.
     */
    private var provider: WeatherProvider = WeatherProvider.Metos
    private var nodes: ArrayList<WeatherNode> = arrayListOf()

    fun setProvider(provider: WeatherProvider) {
        this.provider = provider
    }

    /**
     * The elements are copied into the adapter's own list, so later changes to the passed list are
     * not seen here.
     */
    fun setNodes(nodes: ArrayList<WeatherNode>) {
        clearNodes()
        nodes.forEach {
            this.nodes.add(it)
        }
    }

    fun sortItems() {
        if (nodes.count() > 1) {
            // Sorts by nodeType in ascending order; sortBy is stable, so nodes with equal types
            // keep their relative order.
            nodes.sortBy { it.nodeType }
        }
    }

    fun clearNodes() {
        nodes.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_twoline_disclosure, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val node = nodes[position]
        holder.title.setTextColor(Color.DKGRAY)
        // The text is reset on every bind because holders are recycled, and it stays "Unknown
        // Attribute" when the type lookup returns null.
        holder.title.text = "Unknown Attribute"
        if (provider == WeatherProvider.Metos) {
            node.getMetosType()?.let {
                holder.title.text = it.nodeName()
            }
        } else {
            node.getPorosityType()?.let {
                holder.title.text = it.nodeName()
            }
        }
        holder.subtitle.setTextColor(Color.BLACK)
        holder.subtitle.text = "ID: ${node.nodeId}"
        // No click handling is attached to these rows, and the disclosure view is hidden.
        holder.disclosure.visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return nodes.count()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val title: TextView = mView.findViewById(R.id.item_title)
        var subtitle: TextView = mView.findViewById(R.id.item_subtitle)
        var disclosure: TextView = mView.findViewById(R.id.activity_select_item)
    }
}
