/*
 * RecyclerView adapter that lets the user pick one operator, showing either users or contractors
 * depending on operatorType. getItemCount and onBindViewHolder both switch on that mode, so the
 * list for the other type is held but not shown. A tap stores the row's id and name and redraws
 * every row, so only the tick moves. Callers set the type, the lists and any preset selection,
 * then read the choice back through the getters. No setter notifies the RecyclerView, so the
 * caller has to refresh it after making changes.
 */
package com.milenia.farmsimple.personnel.inductions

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
import com.milenia.farmsimple.models.assets.Contractor
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.personnel.OperatorType

class SelectOperatorRecyclerViewAdapter() : RecyclerView.Adapter<SelectOperatorRecyclerViewAdapter.ViewHolder>() {

    // Setup private vars
    private var users = ArrayList<FsUser>()
    private var contractors = ArrayList<Contractor>()
    /**
     * Chooses which list is counted and bound; it starts as users.
     */
    private var operatorType = OperatorType.User
    /**
     * Compared with user.id or contractor.id, whichever list is shown, to decide which row gets
     * the tick.
     */
    private var selectedId = ""
    private var selectedName = ""

    // Public Getters and setters
    fun setOperatorType(opType : OperatorType) {
        operatorType = opType
    }
    fun setSelectedIdAndName(selId : String, selName : String) {
        selectedId = selId
        selectedName = selName
    }

    /**
     * Keeps the caller's list rather than a copy, so later changes the caller makes to it show up
     * here after a refresh.
     */
    fun setUsers(u : ArrayList<FsUser>) {
        users = u
    }
    fun setContractors(c : ArrayList<Contractor>) {
        contractors = c
    }
    /**
     * Empties the stored lists in place, which also empties the lists the caller passed in.
     */
    fun clearItems() {
        users.clear()
        contractors.clear()
    }

    /**
     * Returns the current display mode, which the caller reads together with the selected id and
     * name.
     */
    fun getSelectedType() : OperatorType {
        return operatorType
    }
    fun getSelectedId() : String {
        return selectedId
    }
    fun getSelectedName() : String {
        return selectedName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_icon_twoline_tick, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        when(operatorType) {
            OperatorType.User -> {
                // getItemCount bounds the position by users.size while in user mode.
                val user = users[position]

                ImageViewCompat.setImageTintList(
                        holder.icon,
                        ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, user.colour()))
                )
                holder.icon.setImageResource(user.icon())
                val layoutParams = holder.icon.layoutParams
                // Converts 25 dp to pixels: density 2.0 gives 50 px, and 1.5 gives 37.5, which
                // toInt cuts to 37.
                val size = holder.icon.context.resources.displayMetrics.density * 25
                layoutParams.width = size.toInt()
                layoutParams.height = size.toInt()
                holder.title.text = user.name()
                holder.subtitle.text = user.permissions().string()
                // Only the row whose id equals selectedId shows the tick.
                holder.tickIcon.visibility = if (user.id != selectedId) View.GONE else View.VISIBLE

                // The listener is set again on each bind and holds this row's user;
                // notifyDataSetChanged then rebinds every row so the tick leaves the old row.
                holder.mView.setOnClickListener {
                    selectedId = user.id
                    selectedName = user.name()
                    notifyDataSetChanged()
                }
            }
            OperatorType.Contractor -> {
                val contractor = contractors[position]

                ImageViewCompat.setImageTintList(
                        holder.icon,
                        ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, contractor.colour()))
                )
                holder.icon.setImageResource(contractor.icon())
                val layoutParams = holder.icon.layoutParams
                val size = holder.icon.context.resources.displayMetrics.density * 25
                layoutParams.width = size.toInt()
                layoutParams.height = size.toInt()
                holder.title.text = contractor.name()
                // An empty company name shows "No Company" in place of a blank subtitle.
                if (contractor.company.isNotEmpty()) {
                    holder.subtitle.text = contractor.company
                } else {
                    holder.subtitle.text = "No Company"
                }
                holder.tickIcon.visibility = if (contractor.id != selectedId) View.GONE else View.VISIBLE

                holder.mView.setOnClickListener {
                    selectedId = contractor.id
                    selectedName = contractor.name()
                    notifyDataSetChanged()
                }
            }
        }

    }

    override fun getItemCount(): Int {
        // The when has no else branch, so it covers every OperatorType value, and each mode counts
        // only its own list.
        return when(operatorType) {
            OperatorType.User -> users.size
            OperatorType.Contractor -> contractors.size
        }
    }

    /**
     * Looks up the row's views once per inflated row; itemView and mView are the same view.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = itemView.findViewById(R.id.item_icon)
        val title = mView.findViewById<View>(R.id.item_name_text_view) as TextView
        val subtitle = mView.findViewById<View>(R.id.item_details_text_view) as TextView
        val tickIcon: ImageView = itemView.findViewById(R.id.item_ticked_image_view)
    }
}
