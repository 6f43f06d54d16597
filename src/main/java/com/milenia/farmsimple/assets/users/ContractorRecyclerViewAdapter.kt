/*
 * Shows contractors in a RecyclerView from an in-memory list that callers fill and edit through
 * the add, update, remove and clear methods. None of these methods calls a notify method, so the
 * caller must tell the RecyclerView about changes. Each bound row shows a tinted icon, the name
 * (greyed and marked when archived) and the company, or "Contractor" when there is no company. The
 * row's checkbox is hidden, and a tap on the row passes that contractor to the listener.
 */
package com.milenia.farmsimple.assets.users

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Contractor

/**
 * The listener receives the contractor of whichever row is tapped; it is only dereferenced inside
 * the click handler.
 */
class ContractorRecyclerViewAdapter(

    private val mListener: UsersActivity.OnContractorListInteractionListener?

) : RecyclerView.Adapter<ContractorRecyclerViewAdapter.ViewHolder>() {

    fun usersCount() = contractors.size

    private var contractors = ArrayList<Contractor>()

    fun addUser(user: Contractor) {

        contractors.add(user)
    }

    fun updateUser(user: Contractor) {

        // Matches by id rather than by object equality and replaces only the first match. For
        // example, with ids [a, b, c], an update with id b replaces index 1, and an unknown id
        // leaves the list unchanged.
        val index = contractors.indices.firstOrNull { user.id == contractors[it].id } ?: -1

        if (index > -1) {

            contractors[index] = user
        }
    }

    fun removeUser(user: Contractor) {

        // Removes only the first entry whose id matches; an id not in the list is a no-op.
        val index = contractors.indices.firstOrNull { user.id == contractors[it].id } ?: -1

        if (index > -1) {

            contractors.removeAt(index)
        }
    }

    fun getUser(position: Int): Contractor? {

        // Positions at or past the end give null, e.g. with 3 contractors position 3 returns null.
        return if (position < contractors.size) contractors[position] else null
    }

    fun clearUsers() = contractors.clear()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline_checkbox, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val contractor = contractors[position]

        ImageViewCompat.setImageTintList(holder.image, ColorStateList.valueOf(
            ContextCompat.getColor(holder.image.context, contractor.colour())))

        holder.image.setImageResource(contractor.icon())

        // Both branches set the text colour because rows are recycled; otherwise a reused row from
        // an archived contractor would stay grey.
        if (!contractor.archived) {

            holder.name.text = contractor.name()
            holder.name.setTextColor(Color.BLACK)
        }
        else {

            holder.name.text = contractor.name() + " (archived)"
            holder.name.setTextColor(Color.GRAY)
        }

        if (contractor.company.isEmpty()) {

            holder.permissions.text = "Contractor"
        }
        else {

            holder.permissions.text = contractor.company
        }

        // INVISIBLE rather than GONE keeps the space the shared layout reserves for the checkbox.
        holder.checkBox.visibility = View.INVISIBLE

        with(holder.mView) {

            // The listener is reassigned on every bind and captures that bind's contractor, so a
            // recycled row reports its current contractor.
            setOnClickListener {

                mListener!!.onContractorListInteractionListener(contractor)
            }
        }
    }

    override fun getItemCount() = contractors.size

    /**
     * Looks up the row's views once per holder so binding does not search the layout again.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val image: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_title)
        val permissions: TextView = mView.findViewById(R.id.item_subtitle)

        val checkBox: CheckBox = mView.findViewById(R.id.item_check_box)
    }
}
