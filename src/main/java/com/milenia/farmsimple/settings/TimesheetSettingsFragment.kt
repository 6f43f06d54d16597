/*
 * Lets the user view, and owners edit, timesheet settings in a dialog: start day, cycle length, a
 * two-week cycle's first week, payroll email and disclaimer. onCreateDialog inflates the view
 * binding and builds the AlertDialog. onCreateView reuses that binding, fills it in setupDetails
 * and, when editable, attaches save-on-Done and save-on-blur listeners to the two text fields.
 * Every change is written at once through update calls on GeneralHelper.general or
 * GeneralHelper.timesheetSettings; pressing OK saves nothing itself. The binding is cleared in
 * both onDismiss and onDestroyView.
 */
package com.milenia.farmsimple.settings

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentTimesheetSettingsBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.personnel.Day
import com.milenia.farmsimple.models.personnel.TimesheetDuration
import com.milenia.farmsimple.utils.GeneralHelper

class TimesheetSettingsFragment : BaseDialogFragment() {
    /**
     * Holds the binding from onCreateDialog until dismissal or view destruction; the binding
     * getter throws if read outside that window.
     */
    private var _binding: FragmentTimesheetSettingsBinding? = null

    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    /**
     * This is evaluated once, when the fragment is constructed, so a later permission change does
     * not lock or unlock an open dialog.
     */
    private var readOnly = GeneralHelper.user.permissions() != FsUserPermissions.Owner
    private var alertDialog: AlertDialog? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentTimesheetSettingsBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)
        builder.setTitle("Timesheet Settings")
        // The listener is null here and the real handler is attached in the show listener, because
        // getButton only returns the button once the dialog is shown.
        builder.setPositiveButton("OK", null)
        alertDialog = builder.create()
        alertDialog!!.setOnShowListener {
            alertDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Clearing focus first fires the text fields' focus-change listeners, so an edit
                // not yet confirmed with Done is saved before the dialog closes.
                val focusView = dialog!!.currentFocus
                if (focusView != null) focusView.clearFocus()
                alertDialog!!.dismiss()
            }
        }
        return alertDialog!!
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Reuses the binding created in onCreateDialog, so the views wired below are the same
        // objects passed to builder.setView; it inflates only when none exists.
        if (_binding == null)
            _binding = FragmentTimesheetSettingsBinding.inflate(inflater, container, false)
        val root: View = binding.root

        setupDetails(root)

        // Read-only users get no save listeners, so their disabled fields never trigger an update.
        if (!readOnly) {
            val payrollEmailEditText = binding.payrollEmailEditText
            setupEditTextListeners(payrollEmailEditText, GeneralHelper.general.payrollEmail, false, object :
                OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    GeneralHelper.general.update(hashMapOf("payrollEmail" to value))
                }
            })

            val timesheetDisclaimerEditText = binding.timesheetDisclaimerEditText
            setupEditTextListeners(timesheetDisclaimerEditText, GeneralHelper.timesheetSettings.timesheetDisclaimer, true, object :
                OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    GeneralHelper.timesheetSettings.update(hashMapOf("timesheetDisclaimer" to value))
                }
            })
        }

        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private var shortAnimationDuration: Int = 0

    /**
     * Fills every field from GeneralHelper, then either makes the two choice rows clickable or
     * disables and greys all four fields. An empty disclaimer shows the placeholder message to
     * editors and the "none" string to read-only users. Both are real text, not hints; for
     * editors, the focus listener clears the placeholder when the field gains focus.
     */
    private fun setupDetails(view: View) {
        val timesheetStartDayTextView: TextView = view.findViewById(R.id.timesheet_start_day_text_view)
        timesheetStartDayTextView.text = GeneralHelper.general.timesheetStartDay().string()

        val timesheetDurationTextView: TextView = view.findViewById(R.id.timesheet_duration_text_view)
        timesheetDurationTextView.text = GeneralHelper.general.timesheetDuration().string()

        val payrollEmailEditText: EditText = view.findViewById(R.id.payroll_email_edit_text)
        payrollEmailEditText.setText(GeneralHelper.general.payrollEmail)

        val timesheetDisclaimerEditText: EditText = view.findViewById(R.id.timesheet_disclaimer_edit_text)
        if (GeneralHelper.timesheetSettings.timesheetDisclaimer.isNotEmpty())
            timesheetDisclaimerEditText.setText(GeneralHelper.timesheetSettings.timesheetDisclaimer)

        if (!readOnly) {
            if (GeneralHelper.timesheetSettings.timesheetDisclaimer.isEmpty()) timesheetDisclaimerEditText.setText(
                R.string.timesheet_disclaimer_empty_message
            )

            timesheetStartDayTextView.setOnClickListener {
                selectTimesheetStartDay(view)
            }

            timesheetDurationTextView.setOnClickListener {
                selectTimesheetDuration(view)
            }

        } else {
            payrollEmailEditText.apply {
                isEnabled = false
                setTextColor(Color.DKGRAY)
            }

            timesheetStartDayTextView.apply {
                isEnabled = false
                setTextColor(Color.DKGRAY)
            }

            timesheetDurationTextView.apply {
                isEnabled = false
                setTextColor(Color.DKGRAY)
            }

            timesheetDisclaimerEditText.apply {
                isEnabled = false
                setTextColor(Color.DKGRAY)
            }

            if (GeneralHelper.timesheetSettings.timesheetDisclaimer.isEmpty()) timesheetDisclaimerEditText.setText(
                R.string.none
            )
        }
    }

    /**
     * Offers the seven days in a single-choice list. The pre-checked row is the stored day's
     * ordinal, so it matches the list only while Day's ordinals run Monday to Sunday. The button
     * labelled OK writes valueList[selectedIndex].ordinal and then re-reads the stored day into
     * the text view. For example, tapping the third row gives index 2, which is Wednesday. The
     * button labelled Cancel writes nothing.
     */
    private fun selectTimesheetStartDay(view: View) {
        val valueList: java.util.ArrayList<Day> = arrayListOf(Day.Monday, Day.Tuesday, Day.Wednesday, Day.Thursday, Day.Friday, Day.Saturday, Day.Sunday)
        val stringList: java.util.ArrayList<String> = arrayListOf(Day.Monday.string(), Day.Tuesday.string(), Day.Wednesday.string(), Day.Thursday.string(), Day.Friday.string(), Day.Saturday.string(), Day.Sunday.string())
        var selectedIndex = GeneralHelper.general.timesheetStartDay().ordinal
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Timesheet Start Day")
        // Tapping a row only records the index; nothing is saved until OK.
        builder.setSingleChoiceItems(stringList.toTypedArray(), selectedIndex) { _: DialogInterface, which: Int ->
            selectedIndex = which
        }

        builder.setNegativeButton("OK") { dialogInterface: DialogInterface, _: Int ->
            GeneralHelper.general.update(hashMapOf("timesheetStartDay" to valueList[selectedIndex].ordinal))
            view.findViewById<TextView>(R.id.timesheet_start_day_text_view).text = GeneralHelper.general.timesheetStartDay().string()
            dialogInterface.dismiss()
        }
        builder.setPositiveButton("Cancel") { dialogInterface: DialogInterface, _ ->
            dialogInterface.dismiss()
        }
        builder.create().show()
    }

    /**
     * Uses the same pattern for the two-entry duration list, with the same ordinal precondition
     * for the pre-checked row. After saving, if the stored duration is TwoWeeks, whether newly
     * chosen or confirmed again, a second dialog asks which week the cycle begins.
     */
    private fun selectTimesheetDuration(view: View) {
        val valueList: java.util.ArrayList<TimesheetDuration> = arrayListOf(TimesheetDuration.OneWeek, TimesheetDuration.TwoWeeks)
        val stringList: java.util.ArrayList<String> = arrayListOf(TimesheetDuration.OneWeek.string(), TimesheetDuration.TwoWeeks.string())
        var selectedIndex = GeneralHelper.general.timesheetDuration().ordinal
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Timesheet Duration")
        builder.setSingleChoiceItems(stringList.toTypedArray(), selectedIndex) { _: DialogInterface, which: Int ->
            selectedIndex = which
        }

        builder.setNegativeButton("OK") { dialogInterface: DialogInterface, _: Int ->
            GeneralHelper.general.update(hashMapOf("timesheetDuration" to valueList[selectedIndex].ordinal))
            view.findViewById<TextView>(R.id.timesheet_duration_text_view).text = GeneralHelper.general.timesheetDuration().string()

            dialogInterface.dismiss()

            if (GeneralHelper.general.timesheetDuration() == TimesheetDuration.TwoWeeks) {
                // Ask whether the two week cycle starts this week or next week
                val startWeekList: java.util.ArrayList<String> = arrayListOf("This Week", "Next Week")
                // Defaults to "This Week". The dialog has only an OK button, so backing out leaves
                // timesheetWeekStartDateRef unchanged.
                var startWeekIndex = 0
                val startWeekBuilder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                startWeekBuilder.setTitle("Timesheet Start Week")
                startWeekBuilder.setSingleChoiceItems(startWeekList.toTypedArray(), startWeekIndex) { _: DialogInterface, which: Int ->
                    startWeekIndex = which
                }

                startWeekBuilder.setNegativeButton("OK") { startWeekDialog: DialogInterface, _: Int ->
                    val startDate = GeneralHelper.calendarIso8601
                    // Index 1 ("Next Week") moves the date forward seven days before it is
                    // normalised.
                    if (startWeekIndex == 1) startDate.add(java.util.Calendar.DATE, 7)
                    val startOfWeek =  GeneralHelper.normaliseDateToUtc(startDate.time)
                    GeneralHelper.general.update(hashMapOf("timesheetWeekStartDateRef" to (startOfWeek.time / 1000).toDouble()))
                    startWeekDialog.dismiss()
                }
                startWeekBuilder.create().show()
            }
        }
        builder.setPositiveButton("Cancel") { dialogInterface: DialogInterface, _ ->
            dialogInterface.dismiss()
        }
        builder.create().show()
    }

    /**
     * Wires save behaviour for one field: Done saves non-empty text, and losing focus saves a
     * changed value. Both paths update savedValue, so a value saved by Done is not saved again on
     * the blur that follows. For example, with "a@b" saved, typing "c@d" and pressing Done saves
     * once, and the later focus loss sees no change.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, isDisclaimer: Boolean, listener: OnEditTextStringValueChange?) {
        // savedValue starts as currentValue and follows each save, so it is what counts as an edit.
        var savedValue = currentValue
        editText.setOnEditorActionListener { textView: TextView, actionId: Int, _ ->
            var handled = false
            // Empty text is not handled, so the listener returns false and the default Done action
            // runs. An emptied field is saved later by the focus path instead.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if ((textView as EditText).text.isNotEmpty()) {
                    val value = textView.text.toString()
                    if (value != savedValue) listener?.onValueChangeListener(value)
                    savedValue = value
                    handled = true
                }
            }
            handled
        }
        editText.setOnFocusChangeListener { view: View, hasFocus: Boolean ->
            val focusedEditText = view as EditText
            if (!hasFocus) {
                val value = focusedEditText.text.toString()
                // Any difference from savedValue is saved, including clearing a field that held
                // a value.
                if (value != savedValue) listener?.onValueChangeListener(value)
                else if (focusedEditText.text.isEmpty()) {
                    // This is reached only when the text is unchanged and empty: the disclaimer
                    // gets the grey placeholder, and the email field stays blank.
                    if (isDisclaimer) focusedEditText.setText(getString(R.string.timesheet_disclaimer_empty_message))
                    else focusedEditText.setText("")
                    focusedEditText.setTextColor(Color.argb(255, 128, 128, 128))
                }
                savedValue = value
            } else if (savedValue.isEmpty()) {
                // Gaining focus on a field with nothing saved clears the placeholder and restores
                // black text, so the user types into an empty field.
                focusedEditText.setText("")
                focusedEditText.setTextColor(Color.argb(255, 0, 0, 0))
            }
        }
    }

    /**
     * Callback through which each field's listeners hand a changed value to its matching update
     * call.
     */
    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }
}
