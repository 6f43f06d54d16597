/*
 * Shows one crop year in a dialog, either editable or read-only, and hands the edited object and
 * the state of the default switch back to a listener. onCreate reads the bundle that newInstance
 * builds and keeps a copy of the passed crop year, or a new CropYear when none is given.
 * onCreateDialog inflates the layout and fills it through setupRegistrationDetails. It also takes
 * over the positive button so that input is checked before the dialog closes. The field listeners
 * from setupEditTextListeners write edits into cropYear, and doneClicked reports the result
 * through mListener.
 */
package com.milenia.farmsimple.settings

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.settings.CropYear
import com.milenia.farmsimple.utils.GeneralHelper

class CropYearDialogFragment : BaseDialogFragment {

    private var mListener: OnFragmentInteractionListener? = null
    private var alertDialog: AlertDialog? = null

    private var readOnly = false
    /**
     * Holds the result of copy() from onCreate, or a new CropYear when no crop year was passed.
     * The field listeners write into this object and doneClicked sends it to the listener.
     */
    private var cropYear: CropYear? = null
    private var defaultCropYearId = ""

    private var addCropYear = false
    private var dialogView: View? = null

    /**
     * With this constructor mListener stays null, so doneClicked reports nothing.
     */
    constructor()

    constructor(parentListener: OnFragmentInteractionListener?) {
        this.mListener = parentListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, cropYear stays null and addCropYear stays false. The title then reads
        // "Crop Year" and DONE only dismisses.
        if (this.arguments != null) {
            val selCropYear = requireArguments().getParcelable<CropYear?>(ARG_CROP_YEAR)
            // A missing crop year in the bundle means the dialog is adding a new one.
            addCropYear = selCropYear == null
            cropYear = selCropYear?.copy() ?: CropYear()
            readOnly = requireArguments().getBoolean(ARG_READ_ONLY)
            defaultCropYearId = requireArguments().getString(ARG_DEFAULT_CROP_YEAR_ID) ?: ""
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        dialogView = inflater.inflate(R.layout.fragment_grower_registration_detail, null)
        val builder = AlertDialog.Builder(activity)

        if (!addCropYear) {
            builder.setTitle("Crop Year")
        }
        else {
            builder.setTitle("Add Crop Year")
        }

        builder.setView(dialogView)
        setupRegistrationDetails(dialogView!!)

        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }
        // No handler is given here because the button's handler is set in the show listener below.
        // A handler set that way does not close the dialog by itself, so a failed check leaves it
        // open.
        builder.setPositiveButton("DONE", null)
        alertDialog = builder.create()
        alertDialog!!.setOnShowListener {
            val button: Button = (alertDialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                if (cropYear != null) {
                    // Clearing focus runs the focus-change listener from setupEditTextListeners.
                    // That listener stores the text still being typed into cropYear before the
                    // empty checks below read it.
                    val focusedView = dialog!!.currentFocus
                    focusedView?.clearFocus()
                    val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(dialogView!!.windowToken, 0)
                    // Display is checked before code. The result is reported and the dialog closed
                    // only when both are non-empty.
                    if (cropYear!!.display.isEmpty()) {
                        GeneralHelper.displayErrorAlert(
                            context,
                            "Display was not Specified"
                        )
                    }
                    else if (cropYear!!.code.isEmpty()) {
                        GeneralHelper.displayErrorAlert(
                                context,
                                "Code was not Specified"
                        )
                    }
                    else {
                        doneClicked(dialogView)
                        alertDialog!!.dismiss()
                    }
                } else {
                    alertDialog!!.dismiss()
                }
            }
        }

        return alertDialog!!
    }

    private fun setupRegistrationDetails(view: View) {
        val name = view.findViewById<EditText>(R.id.name_edit_text)
        val code = view.findViewById<EditText>(R.id.code_edit_text)
        val isDefaultCropYearSwitch = view.findViewById<SwitchCompat>(R.id.default_switch)
        val nameTitle = view.findViewById<TextView>(R.id.name_title_text)
        val codeTitle = view.findViewById<TextView>(R.id.code_title_text)

        nameTitle.setText(R.string.title_display)
        codeTitle.setText(R.string.title_code)

        if (cropYear != null) {
            name.setText(cropYear!!.display)
            code.setText(cropYear!!.code)

            // This line only turns the switch on, and only when this crop year's id equals
            // defaultCropYearId.
            if (cropYear!!.id == defaultCropYearId) {
                isDefaultCropYearSwitch.isChecked = true
            }
        }

        // In read-only mode no listeners are attached. Text changes then never reach cropYear, and
        // DONE reports the values as they were loaded.
        if (!readOnly) {
            setupEditTextListeners(name, cropYear!!.display, object : OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    cropYear!!.display = value
                }
            })

            setupEditTextListeners(code, cropYear!!.code, object : OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    cropYear!!.code = value
                }
            })
        }
    }

    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    /**
     * Reports a field's value from two sources: the keyboard's Done action and loss of focus. Both
     * share savedValue, so a value is reported only when it differs from the last one reported.
     * Example: the field starts as "2023", the user types "2024" and presses Done, and "2024" is
     * reported. When focus later leaves with "2024" still there, nothing is reported again.
     */
    private fun setupEditTextListeners(
        editText: EditText,
        currentValue: String,
        listener: OnEditTextStringValueChange?
    ) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Empty text is not reported here; leaving the field reports it.
                if ((textView as EditText).text.isNotEmpty()) {
                    val newValue = textView.text.toString()
                    // savedValue is the last value reported, starting from the value at setup.
                    if (newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
            // Returning false leaves the keyboard's own handling of the action in place.
            false
        }

        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                // A cleared field is reported too, so DONE refuses it instead of keeping the old
                // value.
                val newValue = (view as EditText).text.toString()
                if (newValue != savedValue) {
                    savedValue = newValue
                    listener?.onValueChangeListener(newValue)
                }
            }
        }
    }

    private fun doneClicked(view: View?) {
        // The switch is read from dialogView when DONE is pressed, so toggling it needs no
        // listener of its own.
        mListener?.onCropYearSelected(cropYear!!, dialogView!!.findViewById<SwitchCompat>(R.id.default_switch).isChecked)
    }

    interface OnFragmentInteractionListener {
        fun onCropYearSelected(cropYear: CropYear, isDefault: Boolean)
    }

    companion object {
        const val ARG_CROP_YEAR = "crop_year"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_DEFAULT_CROP_YEAR_ID = "default_crop_year_id"

        fun newInstance(parentListener: OnFragmentInteractionListener?, readOnly: Boolean, cropYear: CropYear? = null, defaultCropYearId: String) : CropYearDialogFragment {
            val fragment = CropYearDialogFragment(parentListener)
            val args = Bundle()
            args.putBoolean(ARG_READ_ONLY, readOnly)
            args.putParcelable(ARG_CROP_YEAR, cropYear)
            args.putString(ARG_DEFAULT_CROP_YEAR_ID, defaultCropYearId)
            fragment.arguments = args
            return fragment
        }
    }
}
