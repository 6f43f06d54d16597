/*
 * Backs the file list. Each row shows a fixed black PDF icon and the file's name, with the row's
 * progress bar hidden. The item list is the caller's own ArrayList, held by reference, and no
 * method here notifies the RecyclerView of changes, so callers refresh it themselves. Row taps
 * reach the listener only when it implements FileBrowserActivity.OnFilesListInteractionListener.
 */
package com.milenia.farmsimple.general

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import java.io.File

class FileBrowserRecyclerViewAdapter(
    private val mListener: Any?
) : RecyclerView.Adapter<FileBrowserRecyclerViewAdapter.ViewHolder>() {

    /**
     * Replaced wholesale by setFileItems. clearFileItems and removeFile change whichever list was
     * handed in, and the caller sees those changes too.
     */
    private var fileItems = ArrayList<File>()

    fun setFileItems(items: ArrayList<File>) {
        fileItems = items
    }

    fun clearFileItems() {
        fileItems.clear()
    }

    /**
     * Returns null for a position at or past the end of the list instead of throwing.
     */
    fun getFileItem(position: Int): File? {
        if (position < fileItems.size) {
            return fileItems[position]
        }
        return null
    }

    /**
     * Matches on file name only, so a same-named file from another folder also matches. Returns
     * the first matching index, or -1 when nothing matches.
     */
    fun getFileIndex(file: File) : Int {
        fileItems.forEachIndexed { index, item ->
            if (item.name == file.name) {
                return index
            }
        }
        return -1
    }

    fun removeFile(file: File) {
        fileItems.remove(file)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_oneline_progress, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = getFileItem(position)
            ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(Color.BLACK))
            holder.icon.setImageResource(R.drawable.ic_pdf_outlined)
            // Converts 25 dp to pixels. At density 2.0, for example, the icon becomes 50 by 50 px.
            val dpFactor = 25 * holder.icon.context.resources.displayMetrics.density
            holder.icon.layoutParams.height = dpFactor.toInt()
            holder.icon.layoutParams.width = dpFactor.toInt()
            holder.progress.visibility = View.GONE

            // When the position has no file, the holder keeps whatever mItem, title and click
            // listener it had before.
            item?.apply {
                holder.mItem = this
                holder.title.text = name
                // The type check smart-casts mListener, declared as Any?, so the lambda can call
                // it through the interface.
                if (mListener is FileBrowserActivity.OnFilesListInteractionListener) {
                    holder.mView.setOnClickListener { mListener.onListInteractionListener(this) }
                }
            }
    }

    override fun getItemCount(): Int {
        return fileItems.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * Set in onBindViewHolder. The activity's swipe handler reads it to know which file a
         * swiped row holds.
         */
        var mItem: File? = null
        var icon: ImageView = mView.findViewById(R.id.item_icon)
        val title: TextView = mView.findViewById(R.id.item_name_text_view)
        val progress: ProgressBar = mView.findViewById(R.id.item_progress_bar)
    }
}
