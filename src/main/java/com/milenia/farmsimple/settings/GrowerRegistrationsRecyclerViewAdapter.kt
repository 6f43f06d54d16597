/*
 * Shows grower registrations as rows with a name and number, a tick on the row whose id equals the
 * stored default, and a disclosure marker when editing is allowed. Callers fill the list with
 * setRegistrations, may sort it, and set the default and the edit and select flags before binding.
 * None of these setters calls notify, so the caller must refresh the list itself. Taps go to the
 * listener: in edit mode it gets the row's id, and in select mode it gets the new default id,
 * which is empty when the tapped default is cleared.
 */
package com.milenia.farmsimple.settings

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.settings.GrowerRegistration

class GrowerRegistrationsRecyclerViewAdapter(private val mListener: GrainSettingsFragment.OnRegistrationListInteractionListener?) :
    RecyclerView.Adapter<GrowerRegistrationsRecyclerViewAdapter.ViewHolder>() {

    private var growerRegistrations: MutableList<GrowerRegistration> = ArrayList()
    private var defaultRegistration: String = ""
    private var canEdit = true
    private var canSelect = false


    /**
     * @param registrations ArrayList of grower registrations
     *
     */
    fun setRegistrations(registrations: ArrayList<GrowerRegistration>) {

        // Replaces rather than appends: the list is cleared first, then each entry is added to
        // this adapter's own list, so later changes to the passed list do not show here.
        clearRegistrations()

        for (registration in registrations) {
            growerRegistrations.add(registration)
        }
    }

    fun setDefaultRegistration(id: String) {
        defaultRegistration = id
    }

    fun clearRegistrations() {
        growerRegistrations.clear()
    }

    fun sortRegistrations() {
        // Orders rows by regoName ascending; lists with zero or one entry are skipped.
        if (growerRegistrations.size > 1) growerRegistrations.sortWith { l_org: GrowerRegistration, r_org: GrowerRegistration ->
            compareValues(l_org.regoName, r_org.regoName)
        }
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    fun setCanSelect(canSelect: Boolean) {
        this.canSelect = canSelect
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentRegistration = growerRegistrations[position]
        holder.mItem = currentRegistration
        // Each bind resets every view because holders are reused: the icon is always hidden, and
        // the tick and disclosure are set in both branches.
        holder.icon.visibility = View.GONE
        holder.name.setTextColor(Color.DKGRAY)
        holder.name.text = currentRegistration.regoName
        holder.detail.text = currentRegistration.regoNumber

        if (currentRegistration.id == defaultRegistration) {
            holder.itemTicked.visibility = View.VISIBLE
        } else {
            holder.itemTicked.visibility = View.GONE
        }

        if (canEdit) {
            holder.mView.setOnClickListener {
                mListener?.onListInteractionListener(currentRegistration.id)
            }
            holder.selectItemDisclosure.visibility = View.VISIBLE
        } else {
            holder.selectItemDisclosure.visibility = View.GONE
        }
        // When both flags are true, this listener replaces the edit listener set above, so select
        // mode wins.
        if (canSelect) {
            holder.mView.setOnClickListener {
                // Tapping the current default clears it, otherwise the tapped item becomes the default
                defaultRegistration =
                    if (defaultRegistration == holder.mItem!!.id) "" else holder.mItem!!.id
                // Redraws every row so the tick moves. For example, tapping the ticked row sets
                // the default to empty, and the listener then receives that empty id.
                notifyDataSetChanged()
                mListener?.onListInteractionListener(defaultRegistration)
            }
        }
    }


    override fun getItemCount(): Int {
        return growerRegistrations.size
    }


    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_title_text_view)
        val detail: TextView = mView.findViewById(R.id.item_subtitle_text_view)
        var itemTicked: ImageView = mView.findViewById(R.id.item_ticked_image_view)
        var selectItemDisclosure: TextView = mView.findViewById(R.id.item_select_item)
        /**
         * Set on each bind, so the select listener reads this row's current item when tapped.
         */
        var mItem: GrowerRegistration? = null

    }

}
