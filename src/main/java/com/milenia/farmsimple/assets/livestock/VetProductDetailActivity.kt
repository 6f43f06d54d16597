/*
 * Shows one veterinary product for viewing, editing or creation, with its name, actives, rate,
 * withholding, notes and barcode list. onCreate fills the fields from the product passed in the
 * intent, or from a fresh VetProduct in add mode. It then either wires edit listeners, barcode
 * scanning and swipe-to-delete, or disables everything when assets are not enabled for the user.
 * Each field edit goes to the product's update as a one-entry map, and barcode changes go through
 * addBarcode or removeBarcode followed by commit. A new product's record is instead written in one
 * go by doneAction under a fresh push key, and the list of all products is used only to reject a
 * scanned barcode another product already carries.
 */
package com.milenia.farmsimple.assets.livestock

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BarcodeDialogFragment
import com.milenia.farmsimple.general.BarcodesRecyclerViewAdapter
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.VetProduct
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

class VetProductDetailActivity : BaseActivity() {

    /**
     * Null only until onCreate, which replaces a missing extra with a new VetProduct, so the later
     * !! uses rely on onCreate having run first.
     */
    private var vetProduct: VetProduct? = null
    /**
     * Consulted only by barcodeLauncher's duplicate check; it stays null when the extra is absent,
     * and that part of the check is then skipped.
     */
    private var vetProducts: ArrayList<VetProduct>? = null
    /**
     * Built at construction; tapping a non-null barcode row opens BarcodeDialogFragment for it
     * under the tag "dialog". The fragment manager is only touched at click time, after the
     * activity exists.
     */
    private var barcodesAdapter = BarcodesRecyclerViewAdapter(
        object : BarcodesRecyclerViewAdapter.OnListInteractionListener {
            override fun onListInteraction(barcode: String?) {
                if (barcode != null) {
                    val dialog = BarcodeDialogFragment.newInstance(barcode)
                    dialog.show(supportFragmentManager, "dialog")
                }
            }
        }
    )
    private var barcodesRecyclerView: RecyclerView? = null

    /**
     * Root of the database; only doneAction writes through it directly.
     */
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * True when no product came in the intent; it selects the add title and the Done menu, and
     * stops the required-name checks from restoring old text.
     */
    private var addVetProduct = false

    companion object {
        const val ARG_VET_PRODUCT_ID = "vet_product_id"
        const val ARG_ALL_VET_PRODUCTS_LIST = "all_vet_products_list"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vet_product_detail)

        if (intent.extras != null) {
            if (intent.extras!!.containsKey(ARG_VET_PRODUCT_ID)) {
                vetProduct = intent.extras!!.getParcelable(ARG_VET_PRODUCT_ID)
            }
            // Read whether or not the key is present; getParcelableArrayList gives null for a
            // missing key.
            vetProducts = intent.extras!!.getParcelableArrayList(
                ARG_ALL_VET_PRODUCTS_LIST
            )
        }

        // Example: opened with no ARG_VET_PRODUCT_ID extra, the screen shows an empty form titled
        // for adding, and onCreateOptionsMenu shows the Done menu.
        if (vetProduct == null) {
            vetProduct = VetProduct()
            addVetProduct = true
            setActivityTitle("Add Veterinary Product")
        } else {
            setActivityTitle("Veterinary Product")
        }

        barcodesRecyclerView = findViewById(R.id.barcodes_list)
        val recyclerView = barcodesRecyclerView
        if (recyclerView != null) {
            with(recyclerView) {
                layoutManager = LinearLayoutManager(this@VetProductDetailActivity)
                adapter = barcodesAdapter
            }
        }

        if (vetProduct != null) {
            val nameTextView: EditText = findViewById(R.id.name_edit_text)
            nameTextView.setText(vetProduct!!.name)

            val activesTextView: EditText = findViewById(R.id.actives_edit_text)
            activesTextView.setText(vetProduct!!.actives)

            val rateTextView: EditText = findViewById(R.id.rate_edit_text)
            rateTextView.setText(vetProduct!!.rate)

            val withholdingTextView: EditText = findViewById(R.id.withholding_edit_text)
            withholdingTextView.setText(vetProduct!!.withholding)

            val barcodeView: TextView = findViewById(R.id.add_barcode)
            // Cleared before refilling so the adapter holds exactly the product's current
            // barcodes.
            barcodesAdapter.clearBarcodes()
            for (barcode in vetProduct!!.barcodes) {
                barcodesAdapter.addBarcode(barcode)
            }
            barcodesAdapter.notifyDataSetChanged()

            val notesTextView: EditText = findViewById(R.id.notes_edit_text)
            // An empty note shows a grey placeholder instead: the notes-empty prompt when the user
            // may edit, otherwise the "none" text. The placeholder is never saved; the focus
            // listener and doneAction both treat it specially.
            if (vetProduct!!.notes.isEmpty()) {
                if (GeneralHelper.user.assetsEnabled()) {
                    notesTextView.setText(getString(R.string.notes_empty_message))
                } else {
                    notesTextView.setText(getText(R.string.none))
                }
                notesTextView.setTextColor(Color.argb(255, 128, 128, 128))
            } else {
                notesTextView.setText(vetProduct!!.notes)
            }
            notesTextView.backgroundTintList = ColorStateList.valueOf(0x80000000.toInt())

            if (GeneralHelper.user.assetsEnabled()) {
                // Only the name gets a descriptor, so it alone is required; the other fields may
                // be cleared and saved as empty text.
                setupEditTextListeners(
                    nameTextView,
                    EditTextType.String,
                    "name",
                    vetProduct!!.name,
                    "name"
                )
                setupEditTextListeners(
                    activesTextView,
                    EditTextType.String,
                    "actives",
                    vetProduct!!.actives
                )
                setupEditTextListeners(rateTextView, EditTextType.String, "rate", vetProduct!!.rate)
                setupEditTextListeners(
                    withholdingTextView,
                    EditTextType.String,
                    "withholding",
                    vetProduct!!.withholding
                )
                setupEditTextListeners(
                    notesTextView,
                    EditTextType.String,
                    "notes",
                    vetProduct!!.notes
                )

                // The scanned result arrives in barcodeLauncher.
                barcodeView.setOnClickListener {
                    barcodeLauncher.launch(ScanOptions())
                }

                initBarcodeSwipe()
            } else {
                // Read-only mode: fields are disabled and dimmed, the add-barcode control is
                // hidden and no swipe handler is attached, so barcodes can be viewed and tapped
                // but not added or deleted.
                nameTextView.isEnabled = false
                nameTextView.setTextColor(Color.DKGRAY)

                activesTextView.isEnabled = false
                activesTextView.setTextColor(Color.DKGRAY)

                rateTextView.isEnabled = false
                rateTextView.setTextColor(Color.DKGRAY)

                withholdingTextView.isEnabled = false
                withholdingTextView.setTextColor(Color.DKGRAY)

                notesTextView.isEnabled = false
                notesTextView.setTextColor(Color.DKGRAY)

                barcodeView.visibility = View.GONE
            }
        }

        setupActionBar()
    }

    /**
     * Ties one field to the product under key. savedValue lives in this closure and is shared by
     * both listeners, so whichever of Done or focus loss saves first moves the baseline for the
     * other. A descriptor marks the field as required and names it in the toast.
     */
    private fun setupEditTextListeners(textView: EditText, type: EditTextType, key: String, currentValue: String, descriptor: String? = null) {
        var savedValue = currentValue
        // The action is only reported as handled when a non-empty value was submitted
        textView.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val textEdit = v as EditText
                // Example: an existing product named "Drench" whose name is cleared before Done
                // gets "Drench" put back and a toast, and false lets the keyboard handle the
                // action. In add mode the field is just left empty.
                if (textEdit.text.isEmpty() && descriptor != null) {
                    if (!addVetProduct) {
                        textEdit.setText(savedValue)
                        Toast.makeText(applicationContext, "The veterinary product $descriptor must be specified", Toast.LENGTH_SHORT).show()
                    }
                    false
                } else if (textEdit.text.isNotEmpty()) {
                    updateChanges(textEdit, type, key, savedValue)
                    // savedValue moves only after updateChanges has compared against the old
                    // value; in the other order the two would always match and nothing would be
                    // written.
                    savedValue = textEdit.text.toString()
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        // For notes, focus gain clears the placeholder and turns the text black so the user types
        // into an empty field; focus loss puts the placeholder back.
        textView.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            val textEdit = v as EditText
            if (!hasFocus) {
                // savedValue starts as the text captured when the listeners were set up and then
                // follows the latest saved text, so every change is compared against it.
                if (textEdit.text.isEmpty() && descriptor != null) {
                    if (!addVetProduct) {
                        textEdit.setText(savedValue)
                        Toast.makeText(applicationContext, "The veterinary product $descriptor must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Unlike the Done path, any non-required field is saved here even when empty.
                    updateChanges(textEdit, type, key, savedValue)
                    savedValue = textEdit.text.toString()
                    // Checks the product's notes, not the field's text, so the placeholder returns
                    // only while the product's notes are empty.
                    if (key == "notes" && vetProduct!!.notes.isEmpty()) {
                        textEdit.setText(getString(R.string.notes_empty_message))
                        textEdit.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                if (key == "notes" && vetProduct!!.notes.isEmpty()) {
                    textEdit.setText("")
                    textEdit.setTextColor(Color.BLACK)
                }
            }
        }
    }

    private fun updateChanges(textEdit: EditText, type: EditTextType, key: String, currentValue: String) {
        // Nothing is written when the text equals the last saved value.
        if (textEdit.text.toString() != currentValue) {
            // String fields send the text as-is; Decimal fields send it parsed as an integer, or
            // -1 when empty, e.g. "12" sends 12; other types send nothing. Every call in this
            // class passes EditTextType.String.
            when(type) {
                EditTextType.String -> {
                    vetProduct!!.update(hashMapOf(
                        key to textEdit.text.toString()
                    ))
                }
                EditTextType.Decimal -> {
                    if (textEdit.text.isNotEmpty()) {
                        vetProduct!!.update(hashMapOf(
                            key to Integer.parseInt(textEdit.text.toString())
                        ))
                    } else {
                        vetProduct!!.update(hashMapOf(
                            key to -1
                        ))
                    }
                }
                else -> {

                }
            }
        }
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false for an existing product keeps the Done menu from being shown.
        return if (addVetProduct) {
            menuInflater.inflate(R.menu.main_done, menu)
            true
        } else {
            false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // super still runs for every item, and its result is returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Saves a new product. An empty name shows an error dialog and nothing is written; otherwise
     * every value is read straight from the fields.
     */
    fun doneAction(item: MenuItem) {
        val textView: EditText = findViewById(R.id.name_edit_text)
        if (textView.text.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")

            var message = "The veterinary product name"
            message += " was not specified"
            builder.setMessage(message)

            builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            val dialog: AlertDialog = builder.create()
            dialog.show()
        } else {
            // Clearing focus runs the focused field's focus-loss listener, which may put the notes
            // placeholder back; that is why the notes text is compared with the placeholder below.
            currentFocus?.clearFocus()

            val activesEditText: EditText = findViewById(R.id.actives_edit_text)
            val rateEditText: EditText = findViewById(R.id.rate_edit_text)
            val withholdingEditText: EditText = findViewById(R.id.withholding_edit_text)
            val notesEditText: EditText = findViewById(R.id.notes_edit_text)
            var notes = ""
            if (notesEditText.text.isNotEmpty() &&
                notesEditText.text.toString() != getString(R.string.notes_empty_message)) {
                notes = notesEditText.text.toString()
            }

            // push().key makes a new unique child key locally, so each Done adds a separate record
            // rather than overwriting one.
            val key = db.child(
                "subscribers/${GeneralHelper.subscription.id}/vetProducts"
            ).push().key
            // Barcodes are stored as a map of barcode to true, e.g. ["A1", "B2"] becomes {"A1":
            // true, "B2": true}; they come from vetProduct, which barcodeLauncher filled during
            // this screen.
            val postValues = hashMapOf(
                "name" to textView.text.toString(),
                "actives" to activesEditText.text.toString(),
                "rate" to rateEditText.text.toString(),
                "withholding" to withholdingEditText.text.toString(),
                "notes" to notes,
                "barcodes" to vetProduct!!.barcodes.associateWith { true }
            )
            val childUpdates = hashMapOf<String, Any>(
                "subscribers/${GeneralHelper.subscription.id}/vetProducts/$key" to postValues
            )
            // Sent as one full path, and the activity closes at once without waiting for the write
            // to finish.
            db.updateChildren(childUpdates)
            finish()
        }
    }

    /**
     * Drag flags are 0 and onMove returns false, so rows can only be swiped sideways; only a left
     * swipe can delete.
     */
    private fun initBarcodeSwipe() {
        val swipeHandler = object : ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT
        ) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.absoluteAdapterPosition
                val barcode = barcodesAdapter.getBarcode(position)
                // Notifying the adapter redraws the swiped row in place, so a right swipe or a
                // cancelled dialog leaves the list unchanged; the row goes only when Delete is
                // confirmed.
                barcodesAdapter.notifyDataSetChanged()
                if (barcode != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(this@VetProductDetailActivity, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete Barcode")
                        builder.setMessage("Are you sure you wish to delete this barcode?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                        builder.setPositiveButton("Delete") { dialog, _ ->
                            vetProduct!!.removeBarcode(barcode)
                            vetProduct!!.commit()
                            barcodesAdapter.removeBarcode(barcode)
                            barcodesAdapter.notifyDataSetChanged()
                            dialog.dismiss()
                        }
                        val dialog: AlertDialog = builder.create()
                        dialog.show()
                    }
                }
            }

            // Paints the delete background and icon behind a row swiped left. super, which moves
            // the row, is called only for leftward swipes of a row with a barcode, so a right
            // swipe does not move the row on screen.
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
                    val position = viewHolder.absoluteAdapterPosition
                    val barcode = barcodesAdapter.getBarcode(position)
                    if (barcode != null) {
                        val itemView = viewHolder.itemView
                        val height = (itemView.bottom.toFloat() - itemView.top.toFloat())
                        // Example: a 90 px row gives width 30, so the icon fills a 30 by 30 square
                        // whose right edge sits 30 px in from the row's right edge, centred
                        // vertically.
                        val width = height / 3

                        val paint = Paint()
                        if (dX < 0) {
                            paint.color = ResourcesCompat.getColor(
                                resources,
                                R.color.swipe_delete,
                                null
                            )
                            // Spans from the row's moved edge (right + dX, with dX negative) to
                            // its original right edge, which is the space the swipe uncovered.
                            val background = RectF(
                                itemView.right.toFloat() + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            )
                            c.drawRect(background, paint)
                            val icon = BitmapFactory.decodeResource(
                                resources,
                                R.drawable.ic_delete
                            )
                            val rectangle = RectF(
                                itemView.right.toFloat() - 2 * width,
                                itemView.top.toFloat() + width,
                                itemView.right.toFloat() - width,
                                itemView.bottom.toFloat() - width
                            )
                            c.drawBitmap(icon, null, rectangle, paint)
                            super.onChildDraw(c,
                                recyclerView,
                                viewHolder,
                                dX,
                                dY,
                                actionState,
                                isCurrentlyActive
                            )
                        }
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(barcodesRecyclerView)
    }

    /**
     * Registered in a property initializer so it exists before the activity starts, as the
     * Activity Result API requires. contents is null when the scan returns nothing, such as on
     * cancel.
     */
    private val barcodeLauncher = registerForActivityResult(
        ScanContract()
    ) { result: ScanIntentResult ->
        run {
            if (result.contents != null) {
                // Checked first against this product's own barcodes, then against every product in
                // vetProducts; only a barcode found in neither is added.
                if (vetProduct!!.barcodes.contains(result.contents)) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Duplicate Barcode")
                    builder.setMessage("Barcode already assigned to this vet product\n(${result.contents})")
                    builder.setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                } else {
                    val duplicateProduct: VetProduct? = vetProducts?.firstOrNull {
                        it.barcodes.contains(result.contents)
                    }
                    if (duplicateProduct != null) {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Duplicate Barcode")
                        builder.setMessage("Barcode already assigned to ${duplicateProduct.name}\n(${result.contents})")
                        builder.setPositiveButton("OK") { dialog, _ ->
                            dialog.dismiss()
                        }
                        val dialog: AlertDialog = builder.create()
                        dialog.show()
                    } else {
                        vetProduct!!.addBarcode(result.contents)
                        vetProduct!!.commit()
                        // The adapter is rebuilt from the product's full barcode list after commit
                        // instead of appending, so its order and content equal the product's.
                        barcodesAdapter.clearBarcodes()
                        for (barcode in vetProduct!!.barcodes) {
                            barcodesAdapter.addBarcode(barcode)
                        }
                        barcodesAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
