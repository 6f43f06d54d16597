/*
 * Shows one rain record for viewing and editing, or a blank one for adding, taking the record and
 * the rain gauge list from the starting intent's extras. When an existing record is edited, each
 * change to amount, date, gauge or units is written at once through the record's update call. In
 * add mode, changes stay on the activity until the done action, which pushes one new record per
 * chosen gauge under the current subscription's rainRecords node in the Firebase Realtime
 * Database. While the units are Inches, amounts are divided by 0.03937 before they are stored.
 */
package com.milenia.farmsimple.assets.rain

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.DateFragment
import com.milenia.farmsimple.models.assets.RainGauge
import com.milenia.farmsimple.models.assets.RainRecord
import com.milenia.farmsimple.models.assets.RainUnits
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase
import java.util.Date

class RainRecordDetailActivity : BaseActivity() {
    /**
     * Keys for the intent extras read in onCreate: the record is read as a single parcelable and
     * the gauges as a parcelable array list.
     */
    companion object {
        const val ARG_RAIN_GAUGE_LIST = "rain_gauge_list"
        const val ARG_RAIN_RECORD_ID = "rain_record_id"
    }

    private val db = FirebaseDatabase.getInstance().reference
    /**
     * Gauges passed in by the caller; used to turn gauge ids into names and handed to the gauge
     * dialog.
     */
    private var rainGauges: ArrayList<RainGauge>? = null
    /**
     * After onCreate this is never null, and the later !! uses rely on that.
     */
    private var rainRecord: RainRecord? = null
    /**
     * True when no record came in the extras; decides whether edits are written at once or held
     * until done.
     */
    private var addRecord = false
    /**
     * Used only in add mode: the ids of the chosen gauges, and each one gets its own record on
     * done.
     */
    private val selectedRainGaugeIds = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rain_record_detail)

        if (intent.extras != null) {
            if (intent.extras!!.containsKey(ARG_RAIN_RECORD_ID)) {
                // API 33 and above use the typed getParcelable overload; older versions fall back
                // to the deprecated untyped one.
                rainRecord = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.extras!!.getParcelable(ARG_RAIN_RECORD_ID, RainRecord::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.extras!!.getParcelable(ARG_RAIN_RECORD_ID)
                }
            }
            rainGauges = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.extras!!.getParcelableArrayList(ARG_RAIN_GAUGE_LIST, RainGauge::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.extras!!.getParcelableArrayList(ARG_RAIN_GAUGE_LIST)
            }
        }
        // rainRecord will be null if being added
        if (rainRecord == null) {
            rainRecord = RainRecord()
            // A new record starts at the current time, taken as epoch milliseconds and turned into
            // the record's date string by the helper.
            rainRecord!!.date = GeneralHelper.doubleToStringDate(Date().time.toDouble())
            addRecord = true
            setActivityTitle("Add Rain Record")
        }
        else {
            setActivityTitle("Rain Record")
        }
        if (rainRecord != null) {
            val rainDateTV = findViewById<TextView>(R.id.rain_date_text_view)
            rainDateTV.text = rainRecord!!.dateString()
            val rainGaugeTV = findViewById<TextView>(R.id.rain_gauge_text_view)
            // An empty gauge id shows the select prompt, and an id not found in the passed gauges
            // shows the unknown text.
            if (rainRecord!!.gaugeID != "") {
                val rainGauge = rainGauges!!.firstOrNull { it.id == rainRecord!!.gaugeID }
                if (rainGauge != null) {
                    rainGaugeTV.text = rainGauge.name
                }
                else {
                    rainGaugeTV.text = getString(R.string.unknown)
                }
            }
            else {
                rainGaugeTV.text = getString(R.string.select)
            }
            val rainAmountET = findViewById<EditText>(R.id.rain_amount_edit_text)
            rainAmountET.setText(GeneralHelper.doubleToString(rainRecord!!.rainAmount()))
            val rainAmountUnitsTV = findViewById<TextView>(R.id.rain_amount_units_text_view)
            rainAmountUnitsTV.text = rainRecord!!.rainUnitsString()
            // The shown amount seeds the listener's last value, so committing the same number
            // again sends nothing.
            setupEditTextListeners(rainAmountET, rainRecord!!.rainAmount(), object: OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    var amount = value
                    // Under Inches the entered value is divided by 0.03937 before it is stored;
                    // entering 2 stores about 50.8.
                    if (rainRecord!!.rainUnits() == RainUnits.Inches) {
                        amount = amount / 0.03937 * 1000.0 / 1000.0
                    }
                    rainRecord!!.amount = amount
                    // An existing record gets the new amount written at once; in add mode it stays
                    // on the object until done.
                    if (!addRecord) {
                        rainRecord!!.update(hashMapOf("amount" to amount))
                    }
                }
            })
            rainDateTV.setOnClickListener { rainDateClicked() }
            rainGaugeTV.setOnClickListener { rainGaugeClicked() }
            rainAmountUnitsTV.setOnClickListener { rainUnitsClicked() }
        }
        setupActionBar()
    }

    override fun onStop() {
        super.onStop()
        // Clearing focus fires the focus listener set up below, so a value that was typed but not
        // confirmed with Done is still committed when the screen stops.
        val rainAmountET = findViewById<EditText>(R.id.rain_amount_edit_text)
        rainAmountET.clearFocus()
    }

    /**
     * A value is committed either by the keyboard Done action or by losing focus. Both paths share
     * lastValue, so a single edit is reported once even if both fire. Empty or unparsable text is
     * ignored, and so is a null listener.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextValueChange?) {
        var lastValue = currentValue
        editText.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editText = v as EditText
                if (editText.text.isNotEmpty()) {
                    val value = editText.text.toString().toDoubleOrNull()
                    // lastValue starts as the amount captured when the listeners were set up and
                    // then follows each committed value.
                    if (value != null && value != lastValue && listener != null) {
                        lastValue = value
                        listener.onValueChangeListener(value)
                    }
                }
            }
            // Returning false leaves the action unconsumed, so the keyboard's default Done
            // handling still runs.
            return@OnEditorActionListener false
        })
        editText.setOnFocusChangeListener { v, hasFocus ->
            val editText = v as EditText
            if (!hasFocus) {
                if (editText.text.isNotEmpty()) {
                    val value = editText.text.toString().toDoubleOrNull()
                    if (value != null && value != lastValue && listener != null) {
                        lastValue = value
                        listener.onValueChangeListener(value) }
                }
            }
            else {
                // Gaining focus clears a lone "0" so a new value can be typed without deleting it
                // first; other text such as "0.0" is left as it is.
                if (editText.text.toString() == "0") {
                    editText.setText("")
                }
            }
        }
    }

    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    private fun rainDateClicked() {
        // The record's date value is divided by 1000 for the dialog, and the dialog's result is
        // multiplied back by 1000, so a stored 5000 reaches the dialog as 5.
        val date = rainRecord!!.dateDouble()/1000
        val dateDialogFragment = DateFragment(date, object : DateFragment.OnDateChangeListener {
            override fun onDateChange(date: Double) {
                val rainDate = GeneralHelper.doubleToStringDate(date * 1000)
                rainRecord!!.date = rainDate
                val rainDateTV = findViewById<TextView>(R.id.rain_date_text_view)
                rainDateTV.text = GeneralHelper.stringDateToString(rainDate)
                if (!addRecord) {
                    rainRecord!!.update(hashMapOf("date" to rainDate))
                }
            }
        })
        dateDialogFragment.show(supportFragmentManager, "dialog")
    }

    interface OnRainGaugeListInteractionListener {
        fun onRainGaugesSelected(selectedRainGauges: ArrayList<String>)
    }

    private fun rainGaugeClicked() {
        val gaugeDialogFragment = RainGaugeDialogFragment(object : OnRainGaugeListInteractionListener {
            override fun onRainGaugesSelected(selectedRainGauges: ArrayList<String>) {
                val rainGaugeTV = findViewById<TextView>(R.id.rain_gauge_text_view)
                // When editing, the record keeps a single gauge: only the first returned id is
                // used, and an id not found in the list changes nothing.
                if (!addRecord) {
                    val rainGauge = rainGauges?.firstOrNull { it.id == selectedRainGauges[0] }
                    if (rainGauge != null) {
                        rainRecord!!.gaugeID = rainGauge.id
                        rainGaugeTV.text = rainGauge.name
                        rainRecord!!.update(hashMapOf("gaugeId" to rainGauge.id))
                    }
                }
                else {
                    // Add mode replaces the whole selection. Ids not found in the gauge list are
                    // dropped, and the label joins the remaining names, for example "North,
                    // South", or shows the select prompt when none match.
                    selectedRainGaugeIds.clear()
                    val rainGaugeNames = ArrayList<String?>()
                    for (id in selectedRainGauges) {
                        val rainGauge = rainGauges?.firstOrNull { it.id == id }
                        if (rainGauge != null) {
                            rainGaugeNames.add(rainGauge.name)
                            selectedRainGaugeIds.add(rainGauge.id)
                        }
                    }
                    if (rainGaugeNames.isEmpty()) {
                        rainGaugeTV.text = getString(R.string.select)
                    }
                    else {
                        rainGaugeTV.text = rainGaugeNames.joinToString (", ")
                    }
                }
            }
        }, rainGauges, addRecord)
        // The dialog is preselected with a copy of the current add-mode picks, or with the
        // record's single gauge when editing.
        if (addRecord) {
            gaugeDialogFragment.selectedRainGaugeIds = ArrayList(selectedRainGaugeIds)
        }
        else {
            gaugeDialogFragment.selectedRainGaugeIds = arrayListOf(rainRecord!!.gaugeID)
        }
        gaugeDialogFragment.show(supportFragmentManager, "dialog")
    }

    private fun rainUnitsClicked() {
        // Index 0 is Millimetres and index 1 is Inches, and the chosen index is stored directly as
        // rainUnits.
        val units = arrayOf(RainUnits.Millimetres.string(), RainUnits.Inches.string())
        var selectedUnitIndex: Int = rainRecord!!.rainUnits
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Rain Units")
        // Picking an item only remembers it; nothing changes until OK, and Cancel leaves the
        // record as it was.
        builder.setSingleChoiceItems(units, selectedUnitIndex) { dialog, which -> selectedUnitIndex = which }
        builder.setPositiveButton("OK") { dialog, which ->
            rainRecord!!.rainUnits = selectedUnitIndex
            var rainUnitsTV = findViewById<TextView>(R.id.rain_amount_units_text_view)
            rainUnitsTV.text = rainRecord!!.rainUnitsString()
            // In add mode only the units change here, and the amount is converted in the done
            // action.
            if (!addRecord) {
                val rainAmountET = findViewById<EditText>(R.id.rain_amount_edit_text)
                // The amount is re-read from the field, falling back to the record's amount when
                // the text does not parse, and is converted if the new units are Inches, so a
                // field showing 1 is stored as about 25.4.
                var amount = rainAmountET.text.toString().toDoubleOrNull() ?: rainRecord!!.rainAmount()
                if (rainRecord!!.rainUnits() == RainUnits.Inches) {
                    amount = amount / 0.03937 * 1000.0 / 1000.0
                }
                rainRecord!!.amount = amount
                rainRecord!!.update(hashMapOf("amount" to amount))
                rainRecord!!.update(hashMapOf("rainUnits" to rainRecord!!.rainUnits))
            }
        }
        builder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only add mode shows the done menu, because edits to an existing record are already
        // written.
        if (addRecord) {
            menuInflater.inflate(R.menu.main_done, menu)
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up closes the screen. Edits to an existing record have already been sent, and
            // unsaved add-mode input is dropped.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A save needs a chosen gauge and an amount field that is neither empty nor a lone ".";
     * otherwise an error dialog is shown. Every chosen gauge gets its own record with the same
     * date, amount and units.
     */
    @Suppress("UNUSED_PARAMETER")
    fun doneAction(item: MenuItem) {
        if (rainRecord != null) {
            if (selectedRainGaugeIds.isEmpty()) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle("Error")
                builder.setMessage("A rain gauge was not specified")
                builder.setPositiveButton("OK") { dialog, which -> dialog.dismiss() }
                val dialog: AlertDialog = builder.create()
                dialog.show()
            }
            else {
                val rainAmountET: EditText = findViewById(R.id.rain_amount_edit_text)
                val amountString = rainAmountET.text.toString()
                if (amountString.isEmpty() || amountString == ".") {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                    builder.setTitle("Error")
                    builder.setMessage("An amount was not specified")
                    builder.setPositiveButton("OK") { dialog, which -> dialog.dismiss() }
                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                }
                else {
                    var amount: Double = amountString.toDouble()
                    if (rainRecord!!.rainUnits() == RainUnits.Inches) {
                        amount = amount / 0.03937 * 1000.0 / 1000.0
                    }
                    // An empty date falls back to the current time.
                    if (rainRecord!!.date.length == 0) {
                        rainRecord!!.date = GeneralHelper.doubleToStringDate(Date().time.toDouble())
                    }
                    for (gaugeId in selectedRainGaugeIds) {
                        // push() generates a new unique key under this subscription's rainRecords
                        // node, and the record is then written at that key through updateChildren.
                        val key = db.child(
                            "subscribers/" + GeneralHelper.subscription.id + "/rainRecords").push().key
                        val values: HashMap<String, Any> = hashMapOf(
                            "date" to rainRecord!!.date,
                            "gaugeId" to gaugeId,
                            "amount" to amount,
                            "rainUnits" to rainRecord!!.rainUnits
                        )
                        val childUpdates = HashMap<String, Any>()
                        childUpdates.put("subscribers/" + GeneralHelper.subscription.id + "/" + "rainRecords/" + key, values)
                        db.updateChildren(childUpdates)
                    }
                    // The screen closes right after the writes are issued, without waiting for
                    // them to finish.
                    finish()
                }
            }
        }
    }
}
