/*
 * Shows an editable dialog for one paddock's activity details: cultivar, rotation, year, coverage
 * area and planting status. onCreate takes the paddock passed under the "paddock" argument and
 * keeps the result of copy() as the working value. setupPaddockDetails fills the inflated view and
 * wires listeners that write each edit straight onto that working value. Rotation and status open
 * nested single-choice dialogs that update it and refresh their rows through dialogView. Only DONE
 * hands the edited paddock to the listener through onPaddockDetailsUpdated; CANCEL dismisses
 * without reporting.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.farms.SelectCultivarDialogFragment
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.assets.Rotation
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * The listener comes in through the constructor and may be null, in which case DONE still
 * dismisses but reports nothing.
 */
class PaddockDetailsDialogFragment(private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    /**
     * Created in onCreateDialog and read again in the show listener to reach the positive button.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Working paddock that every edit writes to and that DONE reports; it stays null when there
     * are no arguments or no "paddock" entry, and then no row is populated and DONE only
     * dismisses.
     */
    private var paddock: ActivityPaddock? = null
    /**
     * Kept so the cultivar, rotation and status callbacks can find their rows after
     * setupPaddockDetails has returned.
     */
    private var dialogView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            val pArg = requireArguments().getParcelable<ActivityPaddock>("paddock")
            if (pArg != null)
                // Edits are applied to the value returned by copy(), not to the parceled argument
                // object itself.
                paddock = pArg.copy()
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Inflated with a null parent because the AlertDialog provides the container, which is
        // what the InflateParams suppression covers.
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_spray_paddock_details, null)
        val view = dialogView!!

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("${GeneralHelper.getGeneral().paddockNomenclature().string()} Details")
        builder.setView(view)

        // Filled in before create() so every row already shows the paddock's values when the
        // dialog appears.
        setupPaddockDetails(view)

        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
        // The positive button exists only once the dialog is shown, so its real click handler is
        // attached in the show listener below.
        builder.setPositiveButton("DONE", null)
        alertDialog = builder.create()
        alertDialog!!.setOnShowListener {

            val button = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                if (paddock != null) {
                    // Clearing focus fires the focused field's focus-lost listener, which commits
                    // a typed but unconfirmed value first; for example, typing 12.5 into coverage
                    // and tapping DONE without pressing the keyboard's Done still reports 12.5.
                    val curFocus = dialog!!.currentFocus
                    if (curFocus != null)
                        curFocus.clearFocus()

                    doneClicked(dialogView)
                    alertDialog!!.dismiss()
                } else {
                    alertDialog!!.dismiss()
                }
            }
        }
        return alertDialog!!
    }

    private fun setupPaddockDetails(view: View) {
        if (paddock != null) {

            val paddockTextView = view.findViewById<TextView>(R.id.paddock_text_view)
            paddockTextView.text = paddock!!.fullName()
            paddockTextView.setTextColor(Color.DKGRAY)


            val cultivarTextView = view.findViewById<TextView>(R.id.cultivar_text_view)
            cultivarTextView.text = paddock!!.cultivarName
            cultivarTextView.setOnClickListener {
                // Opens the cultivar picker preselected with the paddock's current cultivarId; the
                // callback below applies the choice.
                val selectCultivar: SelectCultivarDialogFragment = SelectCultivarDialogFragment.newInstance(paddock!!.cultivarId, object: SelectCultivarDialogFragment.OnCultivarChangedListener{
                    override fun onCultivarChanged(cultivarId: String) {
                        // A throwaway Paddock carries only the chosen id, so
                        // GeneralHelper.getPaddockCultivar can resolve it against the list from
                        // Cultivar.getCultivars.
                        val p = Paddock()
                        p.cultivarId = cultivarId

                        val cultivarTextViewNow = dialogView!!.findViewById<TextView>(R.id.cultivar_text_view)
                        val cultivar = GeneralHelper.getPaddockCultivar(p, Cultivar.getCultivars(false, true))

                        // The id is stored even when no cultivar matches it; the row then shows
                        // the select string while cultivarName becomes the unknown string.
                        paddock!!.cultivarId = cultivarId
                        if (cultivar != null) {
                            cultivarTextViewNow.text = cultivar.name
                            paddock!!.cultivarName = cultivar.name
                        } else {
                            cultivarTextViewNow.text = getString(R.string.select)
                            paddock!!.cultivarName = getString(R.string.unknown)
                        }
                    }
                })
                selectCultivar.show(requireActivity().supportFragmentManager, "dialog")
            }

            val rotationTextView = view.findViewById<TextView>(R.id.rotation_text_view)
            rotationTextView.text = paddock!!.rotation().string()
            rotationTextView.setOnClickListener {
                rotationClicked()
            }

            val yearEditText = view.findViewById<EditText>(R.id.year_edit_text)

            // A year of zero or less is shown as an empty field rather than "0".
            if (paddock!!.year > 0) {
                yearEditText.setText(paddock!!.year.toString())
            } else {
                yearEditText.setText("")
            }

            // The starting value is clamped to 0 so that clearing an already blank field, which
            // commits 0, matches the stored state.
            setupEditTextListeners(yearEditText, if(paddock!!.year > 0) paddock!!.year else 0, object : OnEditTextIntValueChange {
                override fun onValueChangeListener(value: Int) {
                    paddock!!.year = value
                }
            })

            val coverageEditText = view.findViewById<EditText>(R.id.coverage_edit_text)
            coverageEditText.setText(GeneralHelper.doubleToString(paddock!!.actualArea))
            setupEditTextListeners(coverageEditText, paddock!!.actualArea, object : OnEditTextDoubleValueChange {
                override fun onValueChangeListener(value: Double) {
                    paddock!!.actualArea = value
                }
            })

            val coverageUnitsTextView = view.findViewById<TextView>(R.id.coverage_units_text_view)
            // The units label comes from actualUnits() and cannot be edited here.
            coverageUnitsTextView.text = paddock!!.actualUnits().short()
            coverageUnitsTextView.setTextColor(Color.DKGRAY)

            val statusIconImageView = view.findViewById<ImageView>(R.id.status_icon)
            // Tint and icon both follow the status; statusClicked repeats these calls so they stay
            // in step after a change.
            ImageViewCompat.setImageTintList(statusIconImageView, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), paddock!!.statusColour())))
            statusIconImageView.setImageResource(paddock!!.statusIcon())

            val statusTextView = view.findViewById<TextView>(R.id.status_text_view)
            statusTextView.text = paddock!!.status().string()
            statusTextView.setOnClickListener {
                statusClicked()
            }
            val statusDateTextView = view.findViewById<TextView>(R.id.status_updated_text_view)
            // A statusUpdatedDate of zero or less means no update time, shown as the none string.
            if (paddock!!.statusUpdatedDate > 0)
                statusDateTextView.text = GeneralHelper.getShortDateTimeString(paddock!!.statusUpdatedDate)
            else
                statusDateTextView.text = getString(R.string.none)
        }
    }

    interface OnEditTextIntValueChange {
        fun onValueChangeListener(value: Int)
    }

    /**
     * Commits the field on the keyboard Done action or on focus loss; both paths share savedValue,
     * so a value already committed by one is not reported again by the other.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Int, listener: OnEditTextIntValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val et: EditText = (textView as EditText)
                if (et.text.isNotEmpty()) {
                    val valueEdited: Int = et.text.toString().toInt()
                    // The text is compared with the last value committed, at first the value
                    // captured at setup. For example, with year 2020, entering 2021 commits it, and
                    // then entering 2020 again commits that.
                    if (valueEdited != savedValue) {
                        savedValue = valueEdited
                        listener?.onValueChangeListener(valueEdited)
                    }
                } else {
                    // Empty text commits 0 every time it is handled, without the equality check
                    // used for numbers.
                    savedValue = 0
                    listener?.onValueChangeListener(0)
                }
            }
            // Returning false leaves the action unconsumed, so the editor's default Done handling
            // still runs.
            false
        }
        editText.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val et: EditText = (view as EditText)
                if (et.text.isNotEmpty()) {
                    val valueEdited: Int = et.text.toString().toInt()
                    if (valueEdited != savedValue) {
                        savedValue = valueEdited
                        listener?.onValueChangeListener(valueEdited)
                    }
                } else {
                    savedValue = 0
                    listener?.onValueChangeListener(0)
                }
            }
        }
    }

    interface OnEditTextDoubleValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * Same two commit paths as the Int version, but text that does not parse falls back to
     * savedValue and so reports nothing; with savedValue 4.0, the text "4.0." gives null, becomes
     * 4.0 and is skipped.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextDoubleValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val et: EditText = (textView as EditText)
                if (et.text.isNotEmpty()) {
                    val valueEdited: Double = et.text.toString().toDoubleOrNull() ?: savedValue
                    if (valueEdited != savedValue) {
                        savedValue = valueEdited
                        listener?.onValueChangeListener(value = valueEdited)
                    }
                } else {
                    // A cleared coverage field is committed as -1.0, not 0.
                    savedValue = -1.0
                    listener?.onValueChangeListener(-1.0)
                }
            }
            false
        }
        editText.setOnFocusChangeListener { textView, hasFocus ->
            if (!hasFocus) {
                val et: EditText = (textView as EditText)
                if (et.text.isNotEmpty()) {
                    val valueEdited: Double = et.text.toString().toDoubleOrNull() ?: savedValue
                    if (valueEdited != savedValue) {
                        savedValue = valueEdited
                        listener?.onValueChangeListener(value = valueEdited)
                    }
                } else {
                    savedValue = -1.0
                    listener?.onValueChangeListener(-1.0)
                }
            }
        }
    }

    //
    // Rotation dialog
    //

    private fun rotationClicked() {

        // The order of this list defines the indexes used by both mappings below; index i must
        // name the same Rotation in all three places.
        val rotationOptions: Array<CharSequence> = arrayOf(
            Rotation.None.string(),
            Rotation.Normal.string(),
            Rotation.DoubleCrop.string(),
            Rotation.LongFallow.string(),
            Rotation.ShortFallow.string(),
            Rotation.Irrigated.string(),
            Rotation.SemiIrrigated.string(),
            Rotation.Dryland.string(),
            Rotation.AfterPulse.string()
        )

        val selected = when (paddock!!.rotation()) {
            Rotation.None -> 0
            Rotation.Normal -> 1
            Rotation.DoubleCrop -> 2
            Rotation.LongFallow -> 3
            Rotation.ShortFallow -> 4
            Rotation.Irrigated -> 5
            Rotation.SemiIrrigated -> 6
            Rotation.Dryland -> 7
            Rotation.AfterPulse -> 8
        }
        // Holds the radio selection until OK; Cancel discards it and the paddock keeps its
        // rotation.
        var choice = selected

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Rotation")
        builder.setSingleChoiceItems(rotationOptions, selected) { _, which -> choice = which }

        builder.setPositiveButton("OK") { _, _ ->
            val newRotation = when (choice) {
                0 -> Rotation.None
                1 -> Rotation.Normal
                2 -> Rotation.DoubleCrop
                3 -> Rotation.LongFallow
                4 -> Rotation.ShortFallow
                5 -> Rotation.Irrigated
                6 -> Rotation.SemiIrrigated
                7 -> Rotation.Dryland
                8 -> Rotation.AfterPulse
                else -> Rotation.None
            }

            // Rotation is stored as the enum's ordinal, and the row text is read back through
            // rotation().
            paddock!!.rotation = newRotation.ordinal
            // Looked up through dialogView because the view given to setupPaddockDetails was only
            // a local parameter there.
            val rotationTextView = dialogView!!.findViewById<TextView>(R.id.rotation_text_view)
            rotationTextView.text = paddock!!.rotation().string()
        }

        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        builder.create().show()
    }

    private fun statusClicked() {

        // Only three choices are offered, so indexes 0 to 2 are the whole range mapped below.
        val statusOptions: Array<CharSequence> = arrayOf(
            PlantingStatus.Scheduled.string(),
            PlantingStatus.InProgress.string(),
            PlantingStatus.Completed.string()
        )

        val selected = when (paddock!!.status()) {
            PlantingStatus.Scheduled -> 0
            PlantingStatus.InProgress -> 1
            PlantingStatus.Completed -> 2
            // CompletedAndExported has no entry of its own and shows as Completed. Choosing
            // Completed keeps the exported status.
            PlantingStatus.CompletedAndExported -> 2
        }

        var choice = selected

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Status")
        builder.setSingleChoiceItems(statusOptions, selected) { _, which -> choice = which }

        builder.setPositiveButton("OK") { _, _ ->
            val newStatus = when (choice) {
                0 -> PlantingStatus.Scheduled
                1 -> PlantingStatus.InProgress
                // Choosing Completed on an exported paddock keeps CompletedAndExported, so the
                // exported state is not lost by confirming the same choice.
                2 -> if (paddock!!.status() == PlantingStatus.CompletedAndExported) PlantingStatus.CompletedAndExported else PlantingStatus.Completed
                else -> PlantingStatus.Scheduled
            }

            // Status is stored as the enum's ordinal, like rotation.
            paddock!!.status = newStatus.ordinal

            val statusIconImageView = dialogView!!.findViewById<ImageView>(R.id.status_icon)
            val statusTextView = dialogView!!.findViewById<TextView>(R.id.status_text_view)

            // Refreshes the tint, icon and label together so the status row matches the new value.
            ImageViewCompat.setImageTintList(statusIconImageView, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), paddock!!.statusColour())))
            statusIconImageView.setImageResource(paddock!!.statusIcon())
            statusTextView.text = paddock!!.status().string()
        }

        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        builder.create().show()
    }

    /**
     * Receives the edited paddock once per DONE press; it is not called on CANCEL.
     */
    interface OnFragmentInteractionListener {
        fun onPaddockDetailsUpdated(paddock: ActivityPaddock)
    }

    companion object {
        /**
         * Matches the literal "paddock" key used by newInstance and onCreate.
         */
        const val ARG_PADDOCK = "paddock"

        /**
         * Sets the paddock as an argument, so onCreate can read it, and passes the listener
         * through the constructor.
         */
        fun newInstance(mListener: OnFragmentInteractionListener, paddock: ActivityPaddock): PaddockDetailsDialogFragment {
            val dialog = PaddockDetailsDialogFragment(mListener)
            val args = Bundle()
            args.putParcelable("paddock", paddock)
            dialog.arguments = args
            return dialog
        }
    }

    private fun doneClicked(view: View?) {
        // Reached only from the DONE handler after its null check, so paddock is non-null here.
        mListener?.onPaddockDetailsUpdated(paddock!!)
    }

}
