/*
 * Shows a dialog for viewing or editing one shift of a farm activity (spray log, planting,
 * spreading, harvest, maintenance or irrigation) and saves it to Firebase Realtime Database.
 * onCreate reads the activity and shift index from the arguments and builds a working
 * ActivityShiftLog, which is a new one for index -1 and otherwise a copy of the stored shift.
 * onCreateDialog inflates the layout and calls setupShiftLogDetails, which fills the labels, wires
 * the pickers and builds the list of job paddocks with area already covered by other shifts.
 * Picker callbacks write straight into activityShiftLog and update their labels. On OK the start
 * and finish are checked, and then doneClicked turns the shift into a map and writes it under the
 * activity's shifts node.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentShiftLogBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.activities.ActivityShiftLog
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.models.activities.ShiftPaddock
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

import java.util.TimeZone

class ShiftLogFragment : BaseDialogFragment() {
    /**
     * The six activity fields are read the same way everywhere. Each branch checks them in this
     * declaration order and takes the first non-null one to pick the shift, build the job paddock
     * list and collect equipment ids.
     */
    private var sprayLog: SprayLog? = null
    private var planting: Planting? = null
    private var spreading: Spreading? = null
    private var harvest: Harvest? = null
    private var maintenance: Maintenance? = null
    private var irrigation: Irrigation? = null
    /**
     * A value of -1 means a new shift. Any other value is a position in the chosen activity's
     * shifts list. The value also decides whether the operator label starts with the saved user
     * name or the "select" text.
     */
    private var shiftLogIndex: Int = 0
    /**
     * When set, this disables the time pickers, notes and add-paddock control, and it is passed on
     * to the equipment picker and the adapter's edit flag. The operator and equipment labels get
     * click listeners either way.
     */
    private var readOnly = false
    private var shiftPaddockRecyclerView: RecyclerView? = null
    /**
     * Kept so the show listener can reach the positive button and dismiss the dialog only after
     * validation passes.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Holds one entry for every paddock of every farm in the job, with areaCovered summed from the
     * other shifts. It is rebuilt by setupShiftLogDetails, supplies the choices for the paddock
     * picker and is handed to the adapter as the paddocks in the job.
     */
    private val shiftPaddocks = ArrayList<ShiftPaddock>()

    /**
     * This is the working shift that every picker and the notes field edit. It stays null when
     * there are no arguments, or when the index is not -1 and no activity was passed. In that case
     * setupShiftLogDetails returns early.
     */
    var activityShiftLog: ActivityShiftLog? = null

    private var _binding: FragmentShiftLogBinding? = null
    /**
     * Valid only from onCreateDialog until onDismiss. The picker callbacks read it, so they rely
     * on this dialog still being open when they fire.
     */
    private val binding get() = this._binding!!

    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * Used by setupEditTextListeners to report text the user has committed.
     */
    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    /**
     * Created when the fragment is constructed. showPaddockDetails treats the index reported by a
     * row tap as a position in activityShiftLog.paddocks.
     */
    private val shiftPaddocksAdapter =
        ShiftLogPaddockRecyclerViewAdapter(object : OnShiftLogPaddockListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                showPaddockDetails(index)
            }
        })

    interface OnShiftLogPaddockListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    /**
     * Every argument is read whenever a bundle exists. Activities that were not supplied come back
     * as null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            this.sprayLog = requireArguments().getParcelable(ARG_SPRAY_LOG)
            this.planting = requireArguments().getParcelable(ARG_PLANTING)
            this.spreading = requireArguments().getParcelable(ARG_SPREADING)
            this.harvest = requireArguments().getParcelable(ARG_HARVEST)
            this.maintenance = requireArguments().getParcelable(ARG_MAINTENANCE)
            this.irrigation = requireArguments().getParcelable(ARG_IRRIGATION)
            this.shiftLogIndex = requireArguments().getInt(ARG_SHIFT_LOG_INDEX)
            this.readOnly = requireArguments().getBoolean(ARG_READ_ONLY)
            // For example, index 2 with a planting argument copies planting.shifts[2], and edits
            // then go to that copy. An index outside the list throws, because the lookup is not
            // range-checked.
            activityShiftLog = if (this.shiftLogIndex == -1) {
                ActivityShiftLog()
            } else if (sprayLog != null) {
                (this.sprayLog!!.shifts[this.shiftLogIndex]).copy()
            } else if (planting != null) {
                (this.planting!!.shifts[this.shiftLogIndex]).copy()
            } else if (spreading != null) {
                (this.spreading!!.shifts[this.shiftLogIndex]).copy()
            } else if (harvest != null) {
                (this.harvest!!.shifts[this.shiftLogIndex]).copy()
            } else if (maintenance != null) {
                (this.maintenance!!.shifts[this.shiftLogIndex]).copy()
            } else if (irrigation != null) {
                (this.irrigation!!.shifts[this.shiftLogIndex]).copy()
            } else {
                null
            }
        }
    }

    /**
     * The layout is inflated here rather than in onCreateView because the dialog is an AlertDialog
     * built around binding.root.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentShiftLogBinding.inflate(layoutInflater)
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Shift Log")
        builder.setView(binding.root)

        shiftPaddockRecyclerView = binding.shiftPaddockList
        shiftPaddockRecyclerView?.layoutManager = LinearLayoutManager(activity)
        shiftPaddockRecyclerView?.adapter = shiftPaddocksAdapter

        // The adapter is cleared here, and setupShiftLogDetails clears and refills it again
        // straight after.
        shiftPaddocksAdapter.clearShiftLogPaddocks()
        initShiftLogPaddockSwipe()

        val view = binding.root
        setupShiftLogDetails(view)

        builder.setNegativeButton("CANCEL") { dialog: DialogInterface, _: Int -> dialog.dismiss() }

        // The button is created without a listener, and the real handler is installed once the
        // dialog is shown. A validation failure can then return without the dialog closing,
        // whereas the builder's own handling would dismiss on any click.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()

        // getButton only returns the button after the dialog has been shown, so the handler is
        // attached here.
        alertDialog?.setOnShowListener {
            val colorButton: Button = alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)!!
            colorButton.setOnClickListener {
                val notes: EditText = binding.editTextNotes
                // Clearing focus fires the focus listener from setupEditTextListeners. That copies
                // typed notes into activityShiftLog before the checks and the save run.
                if (notes.hasFocus())
                    notes.clearFocus()

                // A start of 0 or less counts as not set.
                if (activityShiftLog!!.startDate < 1) {
                    GeneralHelper.displayErrorAlert(
                        context,
                        "Start Not Specified"
                    )
                    return@setOnClickListener
                }
                // A finish of 0 counts as no finish, so a shift with only a start passes. A start
                // of 1000 with a finish of 900 is rejected.
                if (activityShiftLog!!.finishDate > 0 && activityShiftLog!!.startDate > activityShiftLog!!.finishDate) {
                    GeneralHelper.displayErrorAlert(
                        context,
                        "Finish cannot be before Start"
                    )
                    return@setOnClickListener
                }

                // The save is run before the dismiss, while the dialog is still open.
                doneClicked()

                alertDialog!!.dismiss()
            }
        }

        return alertDialog!!
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Drops the binding so no view is held after the dialog closes. Any later use of binding
        // throws.
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // The window size is set here because the dialog window exists by onStart. Full width lets
        // the paddock list and labels spread across the screen.
        dialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Fills every control from activityShiftLog and wires its listeners. It then rebuilds
     * shiftPaddocks for the chosen activity and refreshes the list. It must run after the adapter
     * exists and while the view it is given is the dialog's root.
     */
    private fun setupShiftLogDetails(view: View) {
        if (this.activityShiftLog == null)
            return

        val colorResources = if (this.readOnly) R.color.text_title else R.color.text_link

        val operatorNameLabel = view.findViewById<TextView>(R.id.operator_name_text_view)
        // A new shift shows the select prompt even if a user was somehow set on it.
        if (this.shiftLogIndex != -1)
            operatorNameLabel.text = this.activityShiftLog!!.userName
        else
            operatorNameLabel.text = getString(R.string.select)
        operatorNameLabel.setOnClickListener { operatorClicked() }

        val startDateLabel = view.findViewById<TextView>(R.id.textViewStart)
        val startTimeLabel = view.findViewById<TextView>(R.id.textViewStartTime)
        val finishDateLabel = view.findViewById<TextView>(R.id.textViewFinish)
        val finishTimeLabel = view.findViewById<TextView>(R.id.textViewFinishTime)

        startDateLabel.text = this.activityShiftLog!!.startDateString(!this.readOnly)
        startTimeLabel.text = this.activityShiftLog!!.startTimeString()
        finishDateLabel.text = this.activityShiftLog!!.finishDateString(!this.readOnly)
        finishTimeLabel.text = this.activityShiftLog!!.finishTimeString()

        startDateLabel.setTextColor(ContextCompat.getColor(requireContext(), colorResources))
        startTimeLabel.setTextColor(ContextCompat.getColor(requireContext(), colorResources))
        finishDateLabel.setTextColor(ContextCompat.getColor(requireContext(), colorResources))
        finishTimeLabel.setTextColor(ContextCompat.getColor(requireContext(), colorResources))

        if (!this.readOnly) {
            startDateLabel.setOnClickListener { startDateTimeClicked() }
            startTimeLabel.setOnClickListener { startDateTimeClicked() }
            finishDateLabel.setOnClickListener { finishDateTimeClicked() }
            finishTimeLabel.setOnClickListener { finishDateTimeClicked() }
        }

        val equipmentNameLabel = view.findViewById<TextView>(R.id.equipment_name_text_view)
        // Only the first equipment entry of the shift is ever shown or replaced.
        if (this.activityShiftLog!!.equipment.isEmpty())
            equipmentNameLabel.text = getString(R.string.select)
        else
            equipmentNameLabel.text = this.activityShiftLog!!.equipment[0].name
        equipmentNameLabel.setOnClickListener { equipmentClicked() }

        val notesTextView = view.findViewById<EditText>(R.id.editTextNotes)
        val notes: String
        // The notes field has three states. Empty editable notes without focus show the grey
        // placeholder, while the stored notes stay empty. Empty read-only notes show the "none"
        // text in a disabled field. Stored notes are shown as they are.
        if (this.activityShiftLog!!.notes.isEmpty()) {
            if (!this.readOnly) {
                if (!notesTextView.hasFocus()) {
                    notes = getString(R.string.notes_empty_message)
                    notesTextView.setTextColor(Color.argb(255, 128, 128, 128))
                } else
                    notes = ""
            } else {
                notes = getString(R.string.none)
                notesTextView.setTextColor(Color.DKGRAY)
                notesTextView.isEnabled = false
            }
        } else {
            notes = this.activityShiftLog!!.notes

            if (!this.readOnly)
                notesTextView.isEnabled = true
            else {
                notesTextView.setTextColor(Color.DKGRAY)
                notesTextView.isEnabled = false
            }
        }

        notesTextView.setText(notes)

        // The comparison value starts as the text shown at setup, which may be the placeholder
        // message or "None". A change is reported only when the edited text differs from the last
        // one reported.
        setupEditTextListeners(notesTextView, notes, object : OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                activityShiftLog!!.notes = value
            }
        }, "notes")

        // Here view is binding.root, so this finds the same list as binding.shiftPaddockList and
        // sets its layout manager and adapter again.
        shiftPaddockRecyclerView = view.findViewById(R.id.shiftPaddockList)
        if (shiftPaddockRecyclerView != null) {
            shiftPaddockRecyclerView?.layoutManager = LinearLayoutManager(activity)
            shiftPaddockRecyclerView?.adapter = shiftPaddocksAdapter
        }

        shiftPaddocksAdapter.clearShiftLogPaddocks()
        shiftPaddocksAdapter.clearPaddocksInJob()
        initShiftLogPaddockSwipe()

        // Each branch below does the same two steps for its activity. First it adds one
        // ShiftPaddock per farm paddock, and then it adds the area that other shifts already
        // covered.
        shiftPaddocks.clear()
        if (sprayLog != null) {
            for (farm in this.sprayLog!!.sprayFarms) {
                for (paddock in farm.paddocks) {
                    val shiftPaddock = ShiftPaddock()
                    shiftPaddock.id = paddock.id
                    // Both ids hold the paddock id, so the picker can match entries by paddockId.
                    // A blank name falls back to "Unknown".
                    shiftPaddock.paddockId = paddock.id
                    shiftPaddock.name = paddock.name.ifEmpty { "Unknown" }
                    shiftPaddock.farmId = farm.id
                    shiftPaddock.farmName = paddock.farmName
                    shiftPaddocks.add(shiftPaddock)
                }
            }

            // Shifts whose id matches the one being edited are skipped, so the area shown is what
            // other shifts covered. For example, a paddock covered 3.5 in one shift and 2.0 in
            // another gets 5.5 added to whatever ShiftPaddock() starts with. Paddocks that are not
            // among the job's farms are ignored.
            for (shiftLog in this.sprayLog!!.shifts) {
                if (shiftLog.id != this.activityShiftLog!!.id) {
                    for (paddock in shiftLog.paddocks) {
                        var index = 0
                        var paddockIndex = -1
                        // A linear search for the first job paddock with the same id, with -1
                        // meaning not found. If the job lists an id twice, only the first copy
                        // gets the area.
                        for (shiftPaddock in shiftPaddocks) {
                            if (shiftPaddock.id != paddock.id)
                                index++
                            else {
                                paddockIndex = index
                                break
                            }
                        }
                        if (paddockIndex > -1)
                            shiftPaddocks[paddockIndex].areaCovered =
                                shiftPaddocks[paddockIndex].areaCovered + paddock.areaCovered
                    }
                }
            }
        } else if (planting != null) {
            // Same two steps as the spray log branch, over the planting's farms and shifts.
            for (farm in this.planting!!.farms) {
                for (paddock in farm.paddocks) {
                    val shiftPaddock = ShiftPaddock()
                    shiftPaddock.id = paddock.id
                    shiftPaddock.paddockId = paddock.id
                    shiftPaddock.name = paddock.name.ifEmpty { "Unknown" }
                    shiftPaddock.farmId = farm.id
                    shiftPaddock.farmName = paddock.farmName
                    shiftPaddocks.add(shiftPaddock)
                }
            }

            for (shiftLog in this.planting!!.shifts) {
                if (shiftLog.id != this.activityShiftLog!!.id) {
                    for (paddock in shiftLog.paddocks) {
                        var index = 0
                        var paddockIndex = -1
                        for (shiftPaddock in shiftPaddocks) {
                            if (shiftPaddock.id != paddock.id)
                                index++
                            else {
                                paddockIndex = index
                                break
                            }
                        }
                        if (paddockIndex > -1)
                            shiftPaddocks[paddockIndex].areaCovered =
                                shiftPaddocks[paddockIndex].areaCovered + paddock.areaCovered
                    }
                }
            }
        } else if (spreading != null) {
            // Same two steps as the spray log branch, over the spreading's farms and shifts.
            for (farm in this.spreading!!.farms) {
                for (paddock in farm.paddocks) {
                    val shiftPaddock = ShiftPaddock()
                    shiftPaddock.id = paddock.id
                    shiftPaddock.paddockId = paddock.id
                    shiftPaddock.name = paddock.name.ifEmpty { "Unknown" }
                    shiftPaddock.farmId = farm.id
                    shiftPaddock.farmName = paddock.farmName
                    shiftPaddocks.add(shiftPaddock)
                }
            }

            for (shiftLog in this.spreading!!.shifts) {
                if (shiftLog.id != this.activityShiftLog!!.id) {
                    for (paddock in shiftLog.paddocks) {
                        var index = 0
                        var paddockIndex = -1
                        for (shiftPaddock in shiftPaddocks) {
                            if (shiftPaddock.id != paddock.id)
                                index++
                            else {
                                paddockIndex = index
                                break
                            }
                        }
                        if (paddockIndex > -1)
                            shiftPaddocks[paddockIndex].areaCovered =
                                shiftPaddocks[paddockIndex].areaCovered + paddock.areaCovered
                    }
                }
            }
        } else if (harvest != null) {
            // Same two steps as the spray log branch, over the harvest's farms and shifts.
            for (farm in this.harvest!!.farms) {
                for (paddock in farm.paddocks) {
                    val shiftPaddock = ShiftPaddock()
                    shiftPaddock.id = paddock.id
                    shiftPaddock.paddockId = paddock.id
                    shiftPaddock.name = paddock.name.ifEmpty { "Unknown" }
                    shiftPaddock.farmId = farm.id
                    shiftPaddock.farmName = paddock.farmName
                    shiftPaddocks.add(shiftPaddock)
                }
            }

            for (shiftLog in this.harvest!!.shifts) {
                if (shiftLog.id != this.activityShiftLog!!.id) {
                    for (paddock in shiftLog.paddocks) {
                        var index = 0
                        var paddockIndex = -1
                        for (shiftPaddock in shiftPaddocks) {
                            if (shiftPaddock.id != paddock.id)
                                index++
                            else {
                                paddockIndex = index
                                break
                            }
                        }
                        if (paddockIndex > -1)
                            shiftPaddocks[paddockIndex].areaCovered =
                                shiftPaddocks[paddockIndex].areaCovered + paddock.areaCovered
                    }
                }
            }
        } else if (maintenance != null) {
            // Same two steps as the spray log branch, over the maintenance's farms and shifts.
            for (farm in this.maintenance!!.farms) {
                for (paddock in farm.paddocks) {
                    val shiftPaddock = ShiftPaddock()
                    shiftPaddock.id = paddock.id
                    shiftPaddock.paddockId = paddock.id
                    shiftPaddock.name = paddock.name.ifEmpty { "Unknown" }
                    shiftPaddock.farmId = farm.id
                    shiftPaddock.farmName = paddock.farmName
                    shiftPaddocks.add(shiftPaddock)
                }
            }

            for (shiftLog in this.maintenance!!.shifts) {
                if (shiftLog.id != this.activityShiftLog!!.id) {
                    for (paddock in shiftLog.paddocks) {
                        var index = 0
                        var paddockIndex = -1
                        for (shiftPaddock in shiftPaddocks) {
                            if (shiftPaddock.id != paddock.id)
                                index++
                            else {
                                paddockIndex = index
                                break
                            }
                        }
                        if (paddockIndex > -1)
                            shiftPaddocks[paddockIndex].areaCovered =
                                shiftPaddocks[paddockIndex].areaCovered + paddock.areaCovered
                    }
                }
            }
        } else if (irrigation != null) {
            // Same two steps as the spray log branch, over the irrigation's farms and shifts.
            for (farm in this.irrigation!!.farms) {
                for (paddock in farm.paddocks) {
                    val shiftPaddock = ShiftPaddock()
                    shiftPaddock.id = paddock.id
                    shiftPaddock.paddockId = paddock.id
                    shiftPaddock.name = paddock.name.ifEmpty { "Unknown" }
                    shiftPaddock.farmId = farm.id
                    shiftPaddock.farmName = paddock.farmName
                    shiftPaddocks.add(shiftPaddock)
                }
            }

            for (shiftLog in this.irrigation!!.shifts) {
                if (shiftLog.id != this.activityShiftLog!!.id) {
                    for (paddock in shiftLog.paddocks) {
                        var index = 0
                        var paddockIndex = -1
                        for (shiftPaddock in shiftPaddocks) {
                            if (shiftPaddock.id != paddock.id)
                                index++
                            else {
                                paddockIndex = index
                                break
                            }
                        }
                        if (paddockIndex > -1)
                            shiftPaddocks[paddockIndex].areaCovered =
                                shiftPaddocks[paddockIndex].areaCovered + paddock.areaCovered
                    }
                }
            }
        }

        // This must come after shiftPaddocks is built, because the refresh passes that list to the
        // adapter as the paddocks in the job.
        refreshPaddockDisplay()

        val addShiftPaddock = view.findViewById<TextView>(R.id.addShiftPaddock)
        if (this.readOnly) {
            addShiftPaddock.setTextColor(Color.DKGRAY)
            addShiftPaddock.isEnabled = false
        } else {
            addShiftPaddock.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.text_link
                )
            )
            addShiftPaddock.isEnabled = true
            // An index of -1 tells showPaddockDetails to add a new paddock rather than edit one.
            addShiftPaddock.setOnClickListener { showPaddockDetails(-1) }
        }
    }

    /**
     * Commits the field's text through listener either when the keyboard's Done action fires or
     * when the field loses focus. savedValue is shared by both handlers, so a value is reported
     * once. For example, typing "gate open" and pressing Done reports it, and losing focus
     * afterwards with the same text reports nothing. The "notes" key turns on placeholder
     * handling.
     */
    private fun setupEditTextListeners(
        editText: EditText,
        currentValue: String,
        listener: OnEditTextStringValueChange?,
        key: String
    ) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val view = v as EditText
                // An empty field is never reported from the Done action. Only a focus loss on
                // notes turns empty text into a report.
                if (view.text.isNotEmpty()) {
                    val newValue = view.text.toString()
                    if (newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }

            // Returning false leaves the event unconsumed, so the default Done handling still
            // runs.
            false
        }

        editText.setOnFocusChangeListener { v, hasFocus ->
            val view = v as EditText
            if (!hasFocus) {
                if (view.text.isNotEmpty()) {
                    val newValue = view.text.toString()
                    if (newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                } else if (key == "notes") {
                    view.setText(getString(R.string.notes_empty_message))
                    view.setTextColor(Color.argb(255, 128, 128, 128))
                    savedValue = ""
                    listener?.onValueChangeListener("")
                }
            } else {
                // On focus gain the placeholder is cleared, but only while the stored notes are
                // empty. Real notes are kept for editing.
                if (key == "notes" && this.activityShiftLog!!.notes.isEmpty()) {
                    view.setText("")
                    view.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * Opens the single-user picker with the current operator preselected when one is set. The
     * choice writes both userId and userName into the shift and the label.
     */
    private fun operatorClicked() {
        val dialog = SelectSingleUserFragment(object : SelectSingleUserFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {
                val textView = binding.operatorNameTextView
                activityShiftLog!!.userId = user.id
                activityShiftLog!!.userName = user.name()
                textView.text = user.name()
            }
        })
        if (activityShiftLog != null && activityShiftLog!!.userId.isNotEmpty())
            dialog.selectedUserId = activityShiftLog!!.userId

        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun startDateTimeClicked() {
        // Epoch seconds shifted by the zone's current offset, which includes DST only while it is
        // in effect, truncated to whole seconds. For example, an offset of 39,600,000 ms adds
        // 39,600 seconds. This value is only used when no start date has been set yet.
        var dateToUse = (System.currentTimeMillis() / 1000 + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).toDouble()
        if (this.activityShiftLog!!.startDate > 0)
            dateToUse = this.activityShiftLog!!.startDate

        // The picker's result replaces startDate and redraws both start labels. Later validation
        // reads the start from activityShiftLog, not from the labels.
        val frag = DateAndTimeFragment(dateToUse, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                this@ShiftLogFragment.activityShiftLog!!.startDate = date

                binding.textViewStart.text = activityShiftLog!!.startDateString()
                binding.textViewStartTime.text = activityShiftLog!!.startTimeString()
            }
        }, true)

        frag.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Same as startDateTimeClicked but for the finish. The picker opens at the current
     * zone-shifted time until a finish greater than 0 exists.
     */
    private fun finishDateTimeClicked() {
        var dateToUse = (System.currentTimeMillis() / 1000 + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).toDouble()
        if (this.activityShiftLog!!.finishDate > 0)
            dateToUse = this.activityShiftLog!!.finishDate

        val frag = DateAndTimeFragment(dateToUse, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                this@ShiftLogFragment.activityShiftLog!!.finishDate = date

                binding.textViewFinish.text = activityShiftLog!!.finishDateString()
                binding.textViewFinishTime.text = activityShiftLog!!.finishTimeString()
            }
        }, true)

        frag.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Collects the equipmentId of every item on the chosen activity into ignoreArray, which is
     * passed to the equipment picker. Also passed are readOnly, whether this is a harvest, and the
     * shift's current first item or null. A chosen item fills slot 0 of the shift's equipment, or
     * is added when the list is empty.
     */
    private fun equipmentClicked() {
        var ignoreArray = ArrayList<String>()
        if (this.sprayLog != null) {
            if (this.sprayLog!!.equipment.isNotEmpty())
                for (equipment in this.sprayLog!!.equipment)
                    ignoreArray.add(equipment.equipmentId)
        } else if (this.planting != null) {
            if (this.planting!!.equipment.isNotEmpty())
                for (equipment in this.planting!!.equipment)
                    ignoreArray.add(equipment.equipmentId)
        } else if (this.spreading != null) {
            if (this.spreading!!.equipment.isNotEmpty())
                for (equipment in this.spreading!!.equipment)
                    ignoreArray.add(equipment.equipmentId)
        } else if (this.harvest != null) {
            if (this.harvest!!.equipment.isNotEmpty())
                for (equipment in this.harvest!!.equipment)
                    ignoreArray.add(equipment.equipmentId)
        } else if (this.maintenance != null) {
            if (this.maintenance!!.equipment.isNotEmpty())
                for (equipment in this.maintenance!!.equipment)
                    ignoreArray.add(equipment.equipmentId)
        } else if (this.irrigation != null) {
            if (this.irrigation!!.equipment.isNotEmpty())
                for (equipment in this.irrigation!!.equipment)
                    ignoreArray.add(equipment.equipmentId)
        }

        val equipmentDialogFragment =
            PlantingEquipmentDialogFragment.newInstance(object : PlantingEquipmentDialogFragment.OnFragmentInteractionListener {
                override fun onPlantingEquipmentSelected(equip: PlantingEquipment) {
                    val textView = binding.equipmentNameTextView
                    textView.text = equip.name
                    if (activityShiftLog!!.equipment.isEmpty())
                        activityShiftLog!!.equipment.add(equip)
                    else
                        activityShiftLog!!.equipment[0] = equip
                }
            }, readOnly, harvest != null,
                if (activityShiftLog!!.equipment.isNotEmpty()) activityShiftLog!!.equipment[0] else null,
                null, ignoreArray)

        equipmentDialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Opens the paddock editor for the shift paddock at index, or for a new one when index is
     * negative. A submitted paddock is appended when adding and copied over the entry when
     * editing, and then the list is redrawn.
     */
    private fun showPaddockDetails(index: Int) {
        val paddockDialogFragment =
            ShiftLogPaddockDialogFragment(object : ShiftLogPaddockDialogFragment.OnFragmentInteractionListener {
                override fun onShiftLogPaddockSubmitted(pad: ShiftPaddock) {
                    if (index < 0)
                        activityShiftLog!!.paddocks.add(pad)
                    else
                        activityShiftLog!!.paddocks[index] = pad.copy()
                    refreshPaddockDisplay()
                }
            })

        // Builds the list offered by the paddock picker. When editing, paddocks already in this
        // shift are left out, except the one being edited. When adding (index -1), every paddock
        // in the job that is not yet in this shift is offered.
        val pads = ArrayList<ShiftPaddock>()
        // For example, with job paddocks A, B and C and a shift holding A and B, editing index 1
        // offers B and C, and adding offers only C. itemIndex only records whether the paddock is
        // already in the shift.
        for (pad in shiftPaddocks) {
            var itemIndex = -1

            var paddockIndex = 0
            for (p in activityShiftLog!!.paddocks) {
                if (p.id != pad.id)
                    paddockIndex++
                else {
                    itemIndex = paddockIndex
                    break
                }
            }

            if (itemIndex > -1) {
                if (index > -1 && pad.id == activityShiftLog!!.paddocks[index].id)
                    pads.add(pad)
            } else {
                pads.add(pad)
            }
        }

        paddockDialogFragment.setPaddockList(pads)

        if (index > -1) {
            // The editor receives a copy, so changes reach the shift only through the submit
            // callback. paddockId is set from id so it lines up with the job list entries built
            // earlier.
            val paddock = activityShiftLog!!.paddocks[index].copy()
            paddock.paddockId = paddock.id
            paddockDialogFragment.setShiftPaddock(paddock)
        }

        val fm: FragmentManager = requireActivity().supportFragmentManager
        paddockDialogFragment.show(fm, "dialog")
    }

    /**
     * Builds the map written to the database. Enum fields go in as ordinals, equipment is nested
     * under one fixed key, and paddocks are keyed by their id. Keys for equipment and paddocks are
     * sent as null when the shift has none.
     */
    private fun doneClicked() {
        val shiftLog = hashMapOf<String, Any?>("notes" to activityShiftLog!!.notes,
            "userId" to activityShiftLog!!.userId,
            "userName" to activityShiftLog!!.userName,
            "finishDate" to activityShiftLog!!.finishDate,
            "fuelUsed" to activityShiftLog!!.fuelUsed,
            "startDate" to activityShiftLog!!.startDate,
            "fuelType" to activityShiftLog!!.fuelType.ordinal,
            "fuelUnits" to activityShiftLog!!.fuelUnits.ordinal,
            "equipment" to null, "paddocks" to null)

        if (activityShiftLog!!.equipment.isNotEmpty()) {
            val equip = hashMapOf<String, Any?>("equipmentId" to activityShiftLog!!.equipment[0].equipmentId,
                "name" to activityShiftLog!!.equipment[0].name,
                "startHours" to null,
                "finishHours" to null,
                "startMilage" to null,
                "finishMilage" to null,
                "startRotorHours" to null,
                "finishRotorHours" to null,
                "milageUnits" to activityShiftLog!!.equipment[0].milageUnits.ordinal)

            // A reading of -1.0 means not recorded and leaves the key null. Any other value,
            // including 0.0, is written.
            if (activityShiftLog!!.equipment[0].startHours != -1.0)
                equip["startHours"] = activityShiftLog!!.equipment[0].startHours
            if (activityShiftLog!!.equipment[0].finishHours != -1.0)
                equip["finishHours"] = activityShiftLog!!.equipment[0].finishHours
            if (activityShiftLog!!.equipment[0].startMilage != -1.0)
                equip["startMilage"] = activityShiftLog!!.equipment[0].startMilage
            if (activityShiftLog!!.equipment[0].finishMilage != -1.0)
                equip["finishMilage"] = activityShiftLog!!.equipment[0].finishMilage

            // Rotor hours are only sent for a harvest, and only when they are not -1.0.
            if (harvest != null) {
                if (activityShiftLog!!.equipment[0].rotorStartHours != -1.0)
                    equip["rotorStartHours"] = activityShiftLog!!.equipment[0].rotorStartHours
                if (activityShiftLog!!.equipment[0].rotorFinishHours != -1.0)
                    equip["rotorFinishHours"] = activityShiftLog!!.equipment[0].rotorFinishHours
            }

            shiftLog["equipment"] = hashMapOf("-A1" to equip)
        }

        if (activityShiftLog!!.paddocks.isNotEmpty()) {
            val paddocks = HashMap<String, Any>()
            for (paddock in activityShiftLog!!.paddocks) {
                val pad = hashMapOf("name" to paddock.name,
                    "farmId" to paddock.farmId,
                    "farmName" to paddock.farmName,
                    "areaCovered" to paddock.areaCovered,
                    "areaUnits" to paddock.areaUnits.ordinal)
                // Paddocks with the same id collapse into one key, and the last one wins.
                paddocks[paddock.id] = pad
            }
            shiftLog["paddocks"] = paddocks
        }

        // The target is the spray log's url if present. Otherwise it is the planting's url when a
        // planting exists, or else the first non-null url among spreading, harvest, maintenance
        // and irrigation.
        var url: String? = this.sprayLog?.url
        if (url == null) {
            if (this.planting != null)
                url = this.planting?.url
            else {
                url = this.spreading?.url
                if (url == null)
                    url = this.harvest?.url
                if (url == null)
                    url = this.maintenance?.url
                if (url == null)
                    url = this.irrigation?.url
            }
        }

        // A shift with an id is written at shifts/<id>. One with an empty id is written under a
        // new child key that push() generates. With no url nothing is written, and the OK handler
        // still dismisses the dialog.
        if (url != null && this.activityShiftLog!!.id.isNotEmpty()) {
            activityShiftLog!!.update(shiftLog, FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("shifts/${activityShiftLog!!.id}"))
        } else if (url != null) {
            activityShiftLog!!.update(shiftLog, FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("shifts").push())
        }
    }

    /**
     * Attaches left-swipe-to-remove to the paddock list. Dragging to reorder is turned off, and
     * each swipe asks for confirmation before the paddock leaves the shift.
     */
    private fun initShiftLogPaddockSwipe(): Unit {
        val leftSwipe = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Notifying first redraws the swiped row back in place, so cancelling the
                // confirmation leaves the list unchanged.
                shiftPaddocksAdapter.notifyDataSetChanged()

                val paddock = (viewHolder as ShiftLogPaddockRecyclerViewAdapter.ViewHolder).mItem
                if (paddock != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle("Remove " + GeneralHelper.getGeneral().paddockNomenclature().string())
                        builder.setMessage("Are you sure you wish to remove this ${GeneralHelper.getGeneral().paddockNomenclature().string()} from the shift?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.dismiss() }

                        builder.setPositiveButton("Delete") { dialog: DialogInterface, _: Int ->
                            activityShiftLog!!.paddocks.remove(paddock)

                            refreshPaddockDisplay()

                            dialog.dismiss()
                        }

                        val dialog = builder.create()
                        dialog.show()
                    }
                }
            }

            // While a row is dragged left, this paints the delete colour from the row's moved edge
            // to its right edge, plus a square delete icon. For a row 150 px tall, width is 50, so
            // the icon fills right-100 to right-50 and top+50 to bottom-50. The default row
            // movement is applied only when dX is below 0.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val width = height / 3
                    val p = Paint()
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(
                            itemView.right.toFloat() + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDest =
                            RectF(
                                itemView.right.toFloat() - 2 * width,
                                itemView.top.toFloat() + width,
                                itemView.right.toFloat() - width,
                                itemView.bottom.toFloat() - width
                            )
                        c.drawBitmap(icon, null, iconDest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(leftSwipe)
        itemTouchHelper.attachToRecyclerView(this.shiftPaddockRecyclerView)
    }

    /**
     * Pushes the shift's paddocks, the job paddocks and the edit flag to the adapter, or clears it
     * when the shift has no paddocks. It then redraws the whole list. It is called after every
     * add, edit or removal.
     */
    fun refreshPaddockDisplay() {
        if (activityShiftLog!!.paddocks.size > 0) {
            shiftPaddocksAdapter.setShiftLogPaddocks(activityShiftLog!!.paddocks)
            shiftPaddocksAdapter.setPaddocksInJob(shiftPaddocks)
            shiftPaddocksAdapter.setCanEdit(!this.readOnly)
        } else
            shiftPaddocksAdapter.clearShiftLogPaddocks()
        shiftPaddocksAdapter.notifyDataSetChanged()
    }

    companion object {
        /**
         * Bundle keys shared by newInstance and onCreate.
         */
        const val ARG_SPRAY_LOG = "spray_log"
        const val ARG_PLANTING = "planting"
        const val ARG_SPREADING = "spreading"
        const val ARG_HARVEST = "harvest"
        const val ARG_MAINTENANCE = "maintenance"
        const val ARG_IRRIGATION = "irrigation"
        const val ARG_SHIFT_LOG_INDEX = "shift_log_index"
        const val ARG_READ_ONLY = "shift_read_only"

        /**
         * Pass the one activity the shift belongs to, leaving the others null. Use -1 for
         * shiftLogIndex to create a shift, or the position of an existing shift in that activity's
         * shifts list.
         */
        fun newInstance(
            sprayLog: SprayLog? = null,
            planting: Planting? = null,
            spreading: Spreading? = null,
            harvest: Harvest? = null,
            maintenance: Maintenance? = null,
            irrigation: Irrigation? = null,
            shiftLogIndex: Int,
            readOnly: Boolean,
        ) =
            ShiftLogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_SPRAY_LOG, sprayLog)
                    putParcelable(ARG_PLANTING, planting)
                    putParcelable(ARG_SPREADING, spreading)
                    putParcelable(ARG_HARVEST, harvest)
                    putParcelable(ARG_MAINTENANCE, maintenance)
                    putParcelable(ARG_IRRIGATION, irrigation)
                    putInt(ARG_SHIFT_LOG_INDEX, shiftLogIndex)
                    putBoolean(ARG_READ_ONLY, readOnly)
                }
            }
    }
}
