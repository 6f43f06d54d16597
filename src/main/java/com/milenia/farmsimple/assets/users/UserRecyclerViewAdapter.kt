/*
 * Holds the FsUser list for the users screen and binds each user to a row with a tinted icon, a
 * name and a permissions subtitle. Callers add, update, remove and clear users, and none of these
 * methods notify RecyclerView, so the caller must refresh the view after changing the list.
 * Archived users are shown in grey, and the signed-in user, read from GeneralHelper.user, is
 * marked "(you)". Tapping a row hands that user to the listener.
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
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.utils.GeneralHelper

class UserRecyclerViewAdapter(
    private val mListener: UsersActivity.OnUserListInteractionListener?
) : RecyclerView.Adapter<UserRecyclerViewAdapter.ViewHolder>() {

    private var users: ArrayList<FsUser> = ArrayList()

    fun usersCount(): Int {
        return users.size
    }

    fun addUser(user: FsUser) {
        this.users.add(user)
    }

    /**
     * Entries are matched by id, not by object, so a fresh copy of a user replaces the old entry
     * in the same position; an id that is not in the list is ignored rather than added.
     */
    fun updateUser(user: FsUser) {
        val index = users.indexOfFirst { it.id == user.id }
        if (index > -1) {
            users[index] = user
        }
    }

    /**
     * Only the first entry with a matching id is removed; an unknown id leaves the list unchanged.
     */
    fun removeUser(user: FsUser) {
        val index = users.indexOfFirst { it.id == user.id }
        if (index > -1) {
            users.removeAt(index)
        }
    }

    /**
     * A position at or past the end returns null; only the upper bound is checked.
     */
    fun getUser(position: Int): FsUser? {
        if (position < users.size) {
            return users[position]
        }
        return null
    }

    fun getUserEmails(): ArrayList<String>? {
        if (users.isEmpty()) {
            return null
        }

        return ArrayList(users.map { user -> user.email.trim().lowercase() })
    }

    fun clearUsers() {
        users.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_icon_twoline_checkbox, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = users[position]

        if (!item.archived) {
            holder.name.text = item.name()
            holder.name.setTextColor(Color.BLACK)
        } else {
            holder.name.text = item.name() + " (archived)"
            holder.name.setTextColor(Color.GRAY)
        }

        ImageViewCompat.setImageTintList(
            holder.image, ColorStateList.valueOf(ContextCompat.getColor(holder.image.context, item.colour()))
        )
        holder.image.setImageResource(item.icon())

        // The suffixes are added in a fixed order, so a payroll-enabled signed-in user shows
        // "<permissions>, Payroll (you)".
        var permissionString: String = item.permissions().string()

        if (item.payrollEnabled()) {
            permissionString += ", Payroll"
        }

        // GeneralHelper.user must already be set before any row is bound.
        if (item.id == GeneralHelper.user!!.id) {
            permissionString += " (you)"
        }

        holder.permissions.text = permissionString

        // The shared row layout has a checkbox that this list does not use; INVISIBLE hides it but
        // keeps its space in the layout.
        holder.checkBox.visibility = View.INVISIBLE

        holder.mView.setOnClickListener {
            mListener!!.onUserListInteractionListener(item)
        }
    }

    override fun getItemCount(): Int = users.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val image: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_title)
        val permissions: TextView = mView.findViewById(R.id.item_subtitle)
        val checkBox: CheckBox = mView.findViewById(R.id.item_check_box)
    }
}
