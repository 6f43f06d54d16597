/*
 * Lists the files in the app's external files directory and lets the user open one in an outside
 * PDF viewer by tapping it, or delete it by swiping left and confirming. onCreate reads the
 * directory once, hands the resulting list to FileBrowserRecyclerViewAdapter and attaches an
 * ItemTouchHelper. That helper's callback paints a red background with a trash icon while a row is
 * being swiped. Taps travel from the adapter's row click listener, through the listener object
 * given to filesAdapter, to showFile. storageFiles is the same ArrayList instance the adapter
 * displays, so a removal changes both.
 */
package com.milenia.farmsimple.general

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import java.io.File

class FileBrowserActivity : BaseActivity() {

    /**
     * This list is filled only in onCreate. After setFileItems, the adapter keeps a reference to
     * this same list rather than a copy.
     */
    private var storageFiles = ArrayList<File>()

    private var filesRecyclerView: RecyclerView? = null
    /**
     * Created with the activity object, so it already exists when onCreate binds it to the
     * RecyclerView. Its listener sends every row tap to showFile.
     */
    private val filesAdapter = FileBrowserRecyclerViewAdapter(object : FileBrowserActivity.OnFilesListInteractionListener {
        override fun onListInteractionListener(selectedFile: File) {
            showFile(selectedFile)
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_browser)
        setupActionBar()
        setActivityTitle("Files")

        // getExternalFilesDir returns null when shared storage is unavailable, and listFiles
        // returns null on an I/O error. In either case storageFiles stays empty and no rows are
        // shown. Only top-level entries are listed, and directories appear as rows too.
        applicationContext.getExternalFilesDir(null)?.let { storagePath ->
            storagePath.listFiles()?.let { files ->
                storageFiles = files.toCollection(ArrayList())
            }
        }

        filesRecyclerView = findViewById(R.id.files_list)
        filesRecyclerView?.run {
            layoutManager = LinearLayoutManager(this@FileBrowserActivity)
            adapter = filesAdapter
        }
        // setFileItems does not notify the adapter. This works here because the RecyclerView has
        // not done its first layout yet and reads getItemCount then.
        filesAdapter.setFileItems(storageFiles)
        initFilesSwipe()

    }

    /**
     * Show the up button in the action bar.
     */
    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in setupActionBar closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: File)
    }

    private fun showFile(file: File) {
        // The authority must match a FileProvider declared for the app. getUriForFile throws
        // IllegalArgumentException if the file lies outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(
            applicationContext,
            applicationContext.packageName + ".fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The URI is also placed in ClipData so the grant flags below apply to it when the viewer
        // starts.
        intent.clipData = ClipData.newRawUri("", uri)
        // The MIME type is always PDF, whatever the file's extension, so viewers are chosen as for
        // a PDF.
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(applicationContext, "There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Add swipe-to-delete for files.
     */
    private fun initFilesSwipe() {
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // Rebinding every row right away brings the swiped row back into view. The
                    // file therefore stays listed if the user cancels, and its row goes away only
                    // after Delete.
                    filesAdapter.notifyDataSetChanged()
                    val viewHolderFiles = viewHolder as FileBrowserRecyclerViewAdapter.ViewHolder
                    val file: File? = viewHolderFiles.mItem
                    // mItem is null for a holder whose position had no file. In that case no
                    // dialog is shown.
                    if (file != null && direction == ItemTouchHelper.LEFT) {
                        val alertDialog =
                            AlertDialog.Builder(this@FileBrowserActivity, R.style.SwipeDialogTheme)
                        alertDialog.setTitle("Delete File")
                        alertDialog.setMessage("Are you sure you wish to delete this file (${file.name})?")
                        alertDialog.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                        // The file is deleted from disk first, then dropped from the list. The
                        // refresh after that removes its row.
                        alertDialog.setPositiveButton("Delete") { dialog: DialogInterface, _: Int ->
                            file.delete()
                            storageFiles.remove(file)
                            filesAdapter.removeFile(file)
                            filesAdapter.notifyDataSetChanged()
                            dialog.dismiss()
                        }
                        alertDialog.create().show()
                    }
                }

                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        val itemView = viewHolder.itemView
                        // Sizes scale with the row height. For example, a 90 px row gives a 30 px
                        // margin, so the trash icon fills a 30 by 30 px square whose right edge
                        // sits 30 px from the row's right edge.
                        val height = (itemView.bottom - itemView.top).toFloat()
                        val margin = height / 3
                        val paint = Paint()

                        // dX is negative while swiping left. The red background covers the
                        // rightmost -dX pixels of the row; for example, dX = -200 paints the
                        // rightmost 200 px.
                        if (dX < 0) {
                            paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            val background = RectF(
                                itemView.right + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            )
                            c.drawRect(background, paint)

                            val trash = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val trashRect = RectF(
                                itemView.right - 2 * margin,
                                itemView.top + margin,
                                itemView.right - margin,
                                itemView.bottom - margin
                            )
                            c.drawBitmap(trash, null, trashRect, paint)
                            // The default drawing moves the row by dX. It runs after the
                            // background and icon are painted, so they show in the space the row
                            // moves out of.
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        // This relies on filesRecyclerView having been set earlier in onCreate.
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }
}
