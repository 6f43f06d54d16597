/*
 * Backs a RecyclerView of cultivars kept in a private list, showing each row's name with its
 * checkbox hidden and forwarding row taps to the listener. The add, update, remove and clear
 * methods change only the list and call no notify method, so the view reflects them only after the
 * caller notifies the adapter.
 */
package com.milenia.farmsimple.assets.cultivars

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Cultivar

class CultivarRecyclerViewAdapter(
    private val mListener: CultivarsActivity.OnListInteractionListener?
) : RecyclerView.Adapter<CultivarRecyclerViewAdapter.ViewHolder>() {

    private var cultivars = arrayListOf<Cultivar>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cultivar, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val storage = cultivars[position]
        holder.name.text = storage.name
        holder.checkBox.visibility = View.GONE

        with(holder.mView) {
            setOnClickListener {
                // A tap unwraps the listener with !!, so clickable rows need a non-null listener.
                mListener!!.onListInteractionListener(storage)
            }
        }
    }

    override fun getItemCount(): Int = cultivars.size

    fun addCultivar(cultivar: Cultivar) {
        // Appends without an id check, so the same id can appear twice.
        cultivars.add(cultivar)
    }

    fun updateCultivar(cultivar: Cultivar) {
        // Matches on id and replaces only the first hit; an unknown id changes nothing.
        val index = cultivars.indexOfFirst{ it.id == cultivar.id }

        if (index > -1) {
            cultivars[index] = cultivar
        }
    }

    fun removeCultivar(cultivar: Cultivar) {
        val index = cultivars.indexOfFirst { it.id == cultivar.id }

        if (index > -1) {
            cultivars.removeAt(index)
        }
    }

    fun getCultivar(position: Int): Cultivar? {
        // Returns null for any position at or past the end.
        if (position < cultivars.size) {
            return cultivars[position]
        } else {
            return null
        }
    }

    fun clearCultivars() {
        cultivars.clear()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val name: TextView = mView.findViewById(R.id.cultivar_description_text_view)
        val checkBox: CheckBox = mView.findViewById(R.id.cultivar_check_box)
    }
}
