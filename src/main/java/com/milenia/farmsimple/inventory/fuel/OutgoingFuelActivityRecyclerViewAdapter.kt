/*
 * Shows a list of farm activities as selectable rows and reports which one the user picks. The
 * activities can be spray logs, plantings, spreadings, harvests, maintenance or irrigation. The
 * owner fills the list with clearActivities and addActivity, may order it with sortActivities, and
 * may mark a row with setSelectedId. RecyclerView then asks onCreateViewHolder and
 * onBindViewHolder to draw each row. A tap on a row updates the selectedId that every bind reads,
 * redraws the list and sends the listener the row's link type, id and label. The activities list
 * and selectedId are the shared state behind all of this.
 */
package com.milenia.farmsimple.inventory.fuel

import android.content.res.ColorStateList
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
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.inventory.TicketLinkType

/**
 * None of addActivity, clearActivities, sortActivities or setSelectedId calls a notify method, so
 * the owner must refresh the RecyclerView after changing the list or the selection.
 */
class OutgoingFuelActivityRecyclerViewAdapter : RecyclerView.Adapter<OutgoingFuelActivityRecyclerViewAdapter.ViewHolder>
{
    /**
     * Nullable here, but every row's click handler dereferences it with !!, so it must be non-null
     * before any row can be tapped.
     */
    private val mListener: SelectOutgoingFuelActivityFragment.OnListInteractionListener?
    private var activities: ArrayList<Any>
    /**
     * Id of the row that shows a ticked checkbox. Binding compares each activity's id against it,
     * and a row tap overwrites it.
     */
    private var selectedId: String

    constructor(mListener: SelectOutgoingFuelActivityFragment.OnListInteractionListener?)
    {
        this.activities = ArrayList()
        this.selectedId = String()
        this.mListener = mListener
    }

    /**
     * Looks up the row's four child views once per inflated row, so each rebind of a recycled row
     * only assigns values.
     */
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView)
    {
        val mView: View = mView
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById<View>(R.id.item_name_text_view) as TextView
        val details: TextView = mView.findViewById<View>(R.id.item_details_text_view) as TextView
        val checkBox: CheckBox = mView.findViewById(R.id.item_check_box)
    }

    /**
     * Gives the same size as getItemCount, for callers outside RecyclerView.
     */
    fun activityCount(): Int
    {
        return this.activities.count()
    }

    fun addActivity(activity : Any)
    {
        this.activities.add(activity)
    }

    /**
     * Positions at or past the end give null instead of throwing; with three items, position 3
     * returns null.
     */
    fun getActivity(position: Int): Any?
    {
        return if (position < activities.count()) {
            activities[position]
        } else {
            null
        }
    }

    fun clearActivities()
    {
        this.activities.clear()
    }

    // Uncompleted activities come first, ordered by status; completed ones follow, newest first.
    fun sortActivities()
    {
        // An empty list has no first element to pick a comparator from, and indexing activities[0]
        // would throw, so sorting is skipped.
        if (activities.count() > 0)
        {
            // The comparator is chosen from the first element alone and casts both operands to
            // that class, so the list must hold one activity type only. A list led by any other
            // type is left unsorted.
            if (activities[0] is SprayLog)
            {
                activities.sortWith(Comparator { o1, o2 ->
                    val a1 = o1 as SprayLog
                    val a2 = o2 as SprayLog
                    // Worked case: two uncompleted items with status 1 and 2 give -1, so status 1
                    // sorts first. Equal statuses fall through every test to the final 0.
                    if (a1.completedDate == 0.0 && a2.completedDate == 0.0 && a1.status < a2.status)
                        -1
                    else if (a1.completedDate == 0.0 && a2.completedDate == 0.0 && a1.status > a2.status)
                        1
                    else if (a1.completedDate == 0.0 && a2.completedDate > 0.0)
                        -1
                    else if (a1.completedDate > 0.0 && a2.completedDate == 0.0)
                        1
                    else if (a1.completedDate < a2.completedDate)
                        1
                    else if (a1.completedDate > a2.completedDate)
                        -1
                    else
                        0
                })
            }
            else if (activities[0] is Planting)
            {
                activities.sortWith(Comparator { o1, o2 ->
                    val a1 = o1 as Planting
                    val a2 = o2 as Planting
                    if (a1.completedDate == 0.0 && a2.completedDate == 0.0 && a1.status < a2.status)
                        -1
                    else if (a1.completedDate == 0.0 && a2.completedDate == 0.0 && a1.status > a2.status)
                        1
                    else if (a1.completedDate == 0.0 && a2.completedDate > 0.0)
                        -1
                    else if (a1.completedDate > 0.0 && a2.completedDate == 0.0)
                        1
                    else if (a1.completedDate < a2.completedDate)
                        1
                    else if (a1.completedDate > a2.completedDate)
                        -1
                    else
                        0
                })
            }
            else if (activities[0] is Spreading)
            {
                activities.sortWith(Comparator { o1, o2 ->
                    val a1 = o1 as Spreading
                    val a2 = o2 as Spreading
                    if (a1.completedDate == 0.0 && a2.completedDate == 0.0 && a1.status < a2.status)
                        -1
                    else if (a1.completedDate == 0.0 && a2.completedDate == 0.0 && a1.status > a2.status)
                        1
                    else if (a1.completedDate == 0.0 && a2.completedDate > 0.0)
                        -1
                    else if (a1.completedDate > 0.0 && a2.completedDate == 0.0)
                        1
                    else if (a1.completedDate < a2.completedDate)
                        1
                    else if (a1.completedDate > a2.completedDate)
                        -1
                    else
                        0
                })
            }
            else if (activities[0] is Harvest)
            {
                activities.sortWith(Comparator { o1, o2 ->
                    val a1 = o1 as Harvest
                    val a2 = o2 as Harvest
                    if (a1.completedDate == 0.0 && a2.completedDate == 0.0 && a1.status < a2.status)
                        -1
                    else if (a1.completedDate == 0.0 && a2.completedDate == 0.0 && a1.status > a2.status)
                        1
                    else if (a1.completedDate == 0.0 && a2.completedDate > 0.0)
                        -1
                    else if (a1.completedDate > 0.0 && a2.completedDate == 0.0)
                        1
                    else if (a1.completedDate < a2.completedDate)
                        1
                    else if (a1.completedDate > a2.completedDate)
                        -1
                    else
                        0
                })
            }
            else if (activities[0] is Maintenance)
            {
                activities.sortWith(Comparator { o1, o2 ->
                    val a1 = o1 as Maintenance
                    val a2 = o2 as Maintenance
                    if (a1.completedDate == 0.0 && a2.completedDate == 0.0 && a1.status < a2.status)
                        -1
                    else if (a1.completedDate == 0.0 && a2.completedDate == 0.0 && a1.status > a2.status)
                        1
                    else if (a1.completedDate == 0.0 && a2.completedDate > 0.0)
                        -1
                    else if (a1.completedDate > 0.0 && a2.completedDate == 0.0)
                        1
                    else if (a1.completedDate < a2.completedDate)
                        1
                    else if (a1.completedDate > a2.completedDate)
                        -1
                    else
                        0
                })
            }
            else if (activities[0] is Irrigation)
            {
                activities.sortWith(Comparator { o1, o2 ->
                    val a1 = o1 as Irrigation
                    val a2 = o2 as Irrigation
                    if (a1.completedDate == 0.0 && a2.completedDate == 0.0 && a1.status < a2.status)
                        -1
                    else if (a1.completedDate == 0.0 && a2.completedDate == 0.0 && a1.status > a2.status)
                        1
                    else if (a1.completedDate == 0.0 && a2.completedDate > 0.0)
                        -1
                    else if (a1.completedDate > 0.0 && a2.completedDate == 0.0)
                        1
                    else if (a1.completedDate < a2.completedDate)
                        1
                    else if (a1.completedDate > a2.completedDate)
                        -1
                    else
                        0
                })
            }
        }
    }

    /**
     * Only stores the id; rows already on screen keep their old checkbox until the owner triggers
     * a rebind.
     */
    fun setSelectedId(id: String)
    {
        this.selectedId = id
    }

    /**
     * Passing parent with attachToRoot false lets the row take its layout params from the
     * RecyclerView while leaving the attaching to RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_activity_twoline, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        // Binding reads the list directly, so it trusts that position is below getItemCount.
        val activity = activities[position]
        if (activity is SprayLog)
        {
            // The tint colour and the drawable both come from the activity's status, so a row's
            // icon changes with its status.
            ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, activity.status().colour())))
            holder.icon.setImageResource(activity.status().image())
            // Spray logs are labelled by crop, while the other five types use description; both
            // fall back to a fixed text when empty.
            if (activity.crop.count() > 0) {
                holder.name.text = activity.crop
            }
            else {
                holder.name.text = "No Description"
            }
            // Spray logs decide completion with isCompleted() and show a due date. The other types
            // test completedDate > 0 and show a scheduled date.
            if (activity.isCompleted()) {
                holder.details.text = "Completed: " + activity.completedDateString()
            }
            else {
                holder.details.text = "Due: " + activity.dueDateString()
            }
            // Both branches set visibility because holders are reused; without the GONE branch, a
            // recycled row could keep the tick of the item it showed before.
            if (activity.id == selectedId) {
                holder.checkBox.isChecked = true
                holder.checkBox.visibility = View.VISIBLE
            }
            else {
                holder.checkBox.visibility = View.GONE
            }
            // The closure captures this bind's activity, so a tap reports the item shown at bind
            // time.
            holder.mView.setOnClickListener(View.OnClickListener {
                selectedId = activity.id
                // Rebinds every row so the previously ticked row hides its checkbox and only the
                // new selection shows one.
                notifyDataSetChanged()
                // The label sent with the id matches the text chosen for the name field above,
                // here the crop.
                mListener!!.onListInteractionListener(TicketLinkType.SprayLog, activity.id, activity.crop)
            })
        }
        else if (activity is Planting)
        {
            ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, activity.status().colour())))
            // Uses statusIcon() for the image, whereas spray logs use status().image(); the tint
            // still comes from status().colour().
            holder.icon.setImageResource(activity.statusIcon())
            if (activity.description.count() > 0) {
                holder.name.text = activity.description
            }
            else {
                holder.name.text = "No Description"
            }
            // Any positive completedDate counts as completed; zero or below shows the scheduled
            // date instead.
            if (activity.completedDate > 0) {
                holder.details.text = "Completed: " + activity.completedDateString()
            }
            else {
                holder.details.text = "Due: " + activity.scheduledDateString()
            }
            if (activity.id == selectedId) {
                holder.checkBox.isChecked = true
                holder.checkBox.visibility = View.VISIBLE
            }
            else {
                holder.checkBox.visibility = View.GONE
            }
            holder.mView.setOnClickListener(View.OnClickListener {
                selectedId = activity.id
                notifyDataSetChanged()
                // Each branch passes the TicketLinkType matching its class, so the listener can
                // tell which kind of activity the id belongs to.
                mListener!!.onListInteractionListener(TicketLinkType.Planting, activity.id, activity.description)
            })
        }
        else if (activity is Spreading)
        {
            ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, activity.status().colour())))
            holder.icon.setImageResource(activity.statusIcon())
            if (activity.description.count() > 0) {
                holder.name.text = activity.description
            }
            else {
                holder.name.text = "No Description"
            }
            if (activity.completedDate > 0) {
                holder.details.text = "Completed: " + activity.completedDateString()
            }
            else {
                holder.details.text = "Due: " + activity.scheduledDateString()
            }
            if (activity.id == selectedId) {
                holder.checkBox.isChecked = true
                holder.checkBox.visibility = View.VISIBLE
            }
            else {
                holder.checkBox.visibility = View.GONE
            }
            holder.mView.setOnClickListener(View.OnClickListener {
                selectedId = activity.id
                notifyDataSetChanged()
                mListener!!.onListInteractionListener(TicketLinkType.Spreading, activity.id, activity.description)
            })
        }
        else if (activity is Harvest)
        {
            ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, activity.status().colour())))
            holder.icon.setImageResource(activity.statusIcon())
            if (activity.description.count() > 0) {
                holder.name.text = activity.description
            }
            else {
                holder.name.text = "No Description"
            }
            if (activity.completedDate > 0) {
                holder.details.text = "Completed: " + activity.completedDateString()
            }
            else {
                holder.details.text = "Due: " + activity.scheduledDateString()
            }
            if (activity.id == selectedId) {
                holder.checkBox.isChecked = true
                holder.checkBox.visibility = View.VISIBLE
            }
            else {
                holder.checkBox.visibility = View.GONE
            }
            holder.mView.setOnClickListener(View.OnClickListener {
                selectedId = activity.id
                notifyDataSetChanged()
                mListener!!.onListInteractionListener(TicketLinkType.Harvest, activity.id, activity.description)
            })
        }
        else if (activity is Maintenance)
        {
            ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, activity.status().colour())))
            holder.icon.setImageResource(activity.statusIcon())
            if (activity.description.count() > 0) {
                holder.name.text = activity.description
            }
            else {
                holder.name.text = "No Description"
            }
            if (activity.completedDate > 0) {
                holder.details.text = "Completed: " + activity.completedDateString()
            }
            else {
                holder.details.text = "Due: " + activity.scheduledDateString()
            }
            if (activity.id == selectedId) {
                holder.checkBox.isChecked = true
                holder.checkBox.visibility = View.VISIBLE
            }
            else {
                holder.checkBox.visibility = View.GONE
            }
            holder.mView.setOnClickListener(View.OnClickListener {
                selectedId = activity.id
                notifyDataSetChanged()
                mListener!!.onListInteractionListener(TicketLinkType.Maintenance, activity.id, activity.description)
            })
        }
        else if (activity is Irrigation)
        {
            ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, activity.status().colour())))
            holder.icon.setImageResource(activity.statusIcon())
            if (activity.description.count() > 0) {
                holder.name.text = activity.description
            }
            else {
                holder.name.text = "No Description"
            }
            if (activity.completedDate > 0) {
                holder.details.text = "Completed: " + activity.completedDateString()
            }
            else {
                holder.details.text = "Due: " + activity.scheduledDateString()
            }
            if (activity.id == selectedId) {
                holder.checkBox.isChecked = true
                holder.checkBox.visibility = View.VISIBLE
            }
            else {
                holder.checkBox.visibility = View.GONE
            }
            holder.mView.setOnClickListener(View.OnClickListener {
                selectedId = activity.id
                notifyDataSetChanged()
                mListener!!.onListInteractionListener(TicketLinkType.Irrigation, activity.id, activity.description)
            })
        }
    }

    /**
     * RecyclerView uses this count to bound the positions it hands to onBindViewHolder.
     */
    override fun getItemCount(): Int
    {
        return this.activities.count()
    }
}
