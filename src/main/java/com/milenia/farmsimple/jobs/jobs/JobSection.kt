/*
 * Supplies one titled group of jobs to a sectioned RecyclerView adapter, using section_layout for
 * its header and item_job for each row. Callers set the date and title with setSection and then
 * fill itemList. The adapter asks for the count and binds each row and the header through
 * JobViewHolder and HeaderViewHolder. Tapping a row passes its job to the optional list listener.
 */
package com.milenia.farmsimple.jobs.jobs

import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.jobs.Job

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.ArrayList
import java.util.Date

class JobSection(private val mListener: JobFragment.OnListFragmentInteractionListener?) : StatelessSection(
    SectionParameters.Builder(R.layout.item_job)
        .headerResourceId(R.layout.section_layout).build()) {

    var date = Date()
    var title = ""
    /**
     * Holds this section's jobs in row order; the positions passed to onBindItemViewHolder index
     * straight into it.
     */
    var itemList: ArrayList<Job> = arrayListOf()

    /**
     * Resets the section for reuse: the new date and title replace the old ones and all previous
     * jobs are removed, so items must be added after this call.
     */
    fun setSection(date: Date, title: String) {
        this.date = date
        this.title = title
        itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return JobViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val jobHolder = holder as JobViewHolder
        val job = itemList[position]
        jobHolder.mItem = job

        // The tint colour and the icon both come from the job's status, and the priority icon
        // comes from its priority.
        ImageViewCompat.setImageTintList(jobHolder.mStatusImageView, ColorStateList.valueOf(ContextCompat.getColor(jobHolder.mStatusImageView.context, job.status().colour())))
        jobHolder.mStatusImageView.setImageResource(job.status().image())
        jobHolder.mPriorityImageView.setImageResource(job.priority().image())
        if (job.description.isEmpty()) {
            jobHolder.mIdView.text = "No description"
        } else {
            jobHolder.mIdView.text = job.description
        }
        // With no category links the row shows a placeholder; otherwise it shows the category type
        // name followed by the short category description.
        if (job.categoryLinks.isEmpty()) {
            jobHolder.mContentView.text = "No job category"
        } else {
            jobHolder.mContentView.text = "${job.categoryType().string()}: ${job.categoryDescriptionShort()}"
        }
        // A positive dueDate gets a "Due:" prefix, while zero or a negative value shows the long
        // due-date string as returned.
        if (job.dueDate > 0) {
            jobHolder.mDueDateView.text = "Due: ${job.dueDateStringLong()}"
        } else {
            jobHolder.mDueDateView.text = job.dueDateStringLong()
        }

        // The listener is set on every bind, so a recycled row always reports the job it currently
        // shows.
        jobHolder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(job)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }
}
