/*
 * Shows a date-picker dialog for rescheduling one paddock activity record and writes the chosen
 * date back to it. newInstance packs up to eight optional records into the arguments, and onCreate
 * unpacks them. onCreateDialog presets the picker from the first non-null record, in a fixed
 * priority order. On CHANGE the same order picks the record to update, and the update is sent only
 * when the new timestamp in seconds differs from the stored one. If more than one record is
 * passed, only the first in that order is read and updated.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.activities.VetTreatment

import java.util.Calendar
import java.util.Date

class ActivityDueDateFragment : BaseDialogFragment() {
    /**
     * Each activity type travels under its own argument key, so the fragment knows which kind of
     * record it was given.
     */
    companion object {
        private const val ARG_SPRAYLOG = "sprayLog"
        private const val ARG_PLANTING = "planting"
        private const val ARG_SPREADING = "spreading"
        private const val ARG_HARVEST = "harvestRecord"
        private const val ARG_MAINTENANCE = "paddockMaintenance"
        private const val ARG_GRAZING = "grazingRecord"
        private const val ARG_IRRIGATION = "irrigation"
        private const val ARG_VET_TREATMENT = "vetTreatment"

        fun newInstance(sprayLog: SprayLog? = null,
                        planting: Planting? = null,
                        spreading: Spreading? = null,
                        harvest: Harvest? = null,
                        maintenance: Maintenance? = null,
                        irrigation: Irrigation? = null,
                        grazing: Grazing? = null,
                        vetTreatment: VetTreatment? = null) =
            ActivityDueDateFragment().apply {
                // Null records are still put into the bundle; getParcelable then returns null for
                // them, so unset types stay null after onCreate.
                arguments = Bundle().apply {
                    putParcelable(ARG_SPRAYLOG, sprayLog)
                    putParcelable(ARG_PLANTING, planting)
                    putParcelable(ARG_SPREADING, spreading)
                    putParcelable(ARG_HARVEST, harvest)
                    putParcelable(ARG_MAINTENANCE, maintenance)
                    putParcelable(ARG_IRRIGATION, irrigation)
                    putParcelable(ARG_GRAZING, grazing)
                    putParcelable(ARG_VET_TREATMENT, vetTreatment)
                }
            }
    }

    private var sprayLog: SprayLog? = null
    private var planting: Planting? = null
    private var spreading: Spreading? = null
    private var harvest: Harvest? = null
    private var maintenance: Maintenance? = null
    private var grazing: Grazing? = null
    private var irrigation: Irrigation? = null
    private var vetTreatment: VetTreatment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every record stays null, the picker keeps today's date and CHANGE
        // writes nothing.
        if (arguments != null) {
            sprayLog = requireArguments().getParcelable(ARG_SPRAYLOG)
            planting = requireArguments().getParcelable(ARG_PLANTING)
            spreading = requireArguments().getParcelable(ARG_SPREADING)
            harvest = requireArguments().getParcelable(ARG_HARVEST)
            maintenance = requireArguments().getParcelable(ARG_MAINTENANCE)
            grazing = requireArguments().getParcelable(ARG_GRAZING)
            irrigation = requireArguments().getParcelable(ARG_IRRIGATION)
            vetTreatment = requireArguments().getParcelable(ARG_VET_TREATMENT)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        val view = requireActivity().layoutInflater.inflate(R.layout.fragment_due_date_details, null)
        val datePicker = view.findViewById<DatePicker>(R.id.due_date_picker)

        val builder = AlertDialog.Builder(activity)

        // Spray logs keep dueDate and all other types keep scheduledDate; the elvis chain stops at
        // the first record present, so with only a harvest passed, harvest.scheduledDate is used,
        // and with none it falls back to 0.0.
        val dueDate =
            sprayLog?.dueDate ?:
            planting?.scheduledDate ?:
            spreading?.scheduledDate ?:
            harvest?.scheduledDate ?:
            maintenance?.scheduledDate ?:
            grazing?.scheduledDate ?:
            irrigation?.scheduledDate ?:
            vetTreatment?.scheduledDate ?:
            0.0

        // Stored dates are Unix seconds; zero or less is treated as unset and leaves the picker on
        // today, while 1600000000 seconds becomes 1600000000000 ms for Date.
        if (dueDate > 0) {
            val calendar = Calendar.getInstance()
            calendar.time = Date(dueDate.toLong() * 1000)

            // Calendar.MONTH is zero-based, as is DatePicker's month argument, so the value passes
            // through unchanged.
            datePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))
        }

        builder.setView(view)
            .setPositiveButton("CHANGE") { _, _ ->
                val calendar = Calendar.getInstance()
                // Only year, month and day are set; the time-of-day fields keep the values from
                // getInstance, the moment the button was pressed.
                calendar.set(datePicker.year, datePicker.month, datePicker.dayOfMonth)

                // Divided down to seconds to match the stored fields; integer division drops the
                // leftover milliseconds.
                val timeStamp = calendar.timeInMillis / 1000

                // Uses the same priority order as the dueDate chain, so the record whose date was
                // shown is the one updated.
                when {
                    sprayLog != null -> {
                        // let copies the mutable property into a local so its fields can be read
                        // without further null checks; an equal whole-second value means no write.
                        sprayLog?.let { sprayLog ->
                            if (timeStamp != sprayLog.dueDate.toLong()) {
                                // update receives a map from field name to new value, keyed
                                // "dueDate" for spray logs and "scheduledDate" for every other
                                // type.
                                this.sprayLog?.update(hashMapOf(Pair("dueDate", timeStamp)))
                            }
                        }
                    }
                    planting != null -> {
                        planting?.let { planting ->
                            if (timeStamp != planting.scheduledDate.toLong()) {
                                this.planting?.update(hashMapOf(Pair("scheduledDate", timeStamp)))
                            }
                        }
                    }
                    spreading != null -> {
                        spreading?.let { spreading ->
                            if (timeStamp != spreading.scheduledDate.toLong()) {
                                this.spreading?.update(hashMapOf(Pair("scheduledDate", timeStamp)))
                            }
                        }
                    }
                    harvest != null -> {
                        harvest?.let { harvest ->
                            if (timeStamp != harvest.scheduledDate.toLong()) {
                                this.harvest?.update(hashMapOf(Pair("scheduledDate", timeStamp)))
                            }
                        }
                    }
                    maintenance != null -> {
                        maintenance?.let { maintenance ->
                            if (timeStamp != maintenance.scheduledDate.toLong()) {
                                this.maintenance?.update(hashMapOf(Pair("scheduledDate", timeStamp)))
                            }
                        }
                    }
                    grazing != null -> {
                        grazing?.let { grazing ->
                            if (timeStamp != grazing.scheduledDate.toLong()) {
                                this.grazing?.update(hashMapOf(Pair("scheduledDate", timeStamp)))
                            }
                        }
                    }
                    irrigation != null -> {
                        irrigation?.let { irrigation ->
                            if (timeStamp != irrigation.scheduledDate.toLong()) {
                                this.irrigation?.update(hashMapOf(Pair("scheduledDate", timeStamp)))
                            }
                        }
                    }
                    vetTreatment != null -> {
                        vetTreatment?.let { vetTreatment ->
                            if (timeStamp != vetTreatment.scheduledDate.toLong()) {
                                this.vetTreatment?.update(hashMapOf(Pair("scheduledDate", timeStamp)))
                            }
                        }
                    }
                }
            }
            .setNegativeButton("CANCEL") { dialog, _ ->
                dialog.dismiss()
            }

        // CANCEL dismisses without writing; the positive button's handler runs before AlertDialog
        // closes the dialog by default.
        return builder.create()
    }
}
