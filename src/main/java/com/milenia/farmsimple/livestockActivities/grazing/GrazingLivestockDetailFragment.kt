/*
 * Shows and edits one livestock entry of a grazing activity, either as an AlertDialog or as an
 * embedded view. onCreate reads the entry, the list of livestock to choose from and a read-only
 * flag from the arguments bundle that newInstance builds. onCreateDialog builds the dialog around
 * a binding, and onCreateView fills the fields through setupLivestockDetails. Tapping the name
 * opens LivestockDialogFragment, whose choice is copied into the shared activityLivestock and
 * redrawn; OK checks the name, copies the typed fields into that same object and hands it to the
 * listener. The binding is created by whichever of onCreateDialog or onCreateView runs first and
 * is cleared on dismiss or view destruction.
 */
package com.milenia.farmsimple.livestockActivities.grazing

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentGrazingLivestockBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.activities.ActivityLivestock
import com.milenia.farmsimple.models.assets.Livestock
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * A fragment representing a single Livestock detail screen.
 */
class GrazingLivestockDetailFragment : BaseDialogFragment {
    /**
     * Entry being edited. onCreate sets it only when ARG_ITEM_ID is in the arguments, and every
     * later use dereferences it with !!, so the fragment has to be built through newInstance.
     */
    private var activityLivestock: ActivityLivestock? = null
    /**
     * Choices offered by the picker; livestockClicked dereferences it with !!, so ARG_LIVESTOCK
     * has to be present.
     */
    private var livestock: ArrayList<Livestock>? = null
    interface OnLivestockSelectedListener {
        fun onLivestockSelected(activityLivestock: ActivityLivestock)
    }

    /**
     * Receives the finished entry in doneClicked. It is null when the fragment was made with the
     * no-argument constructor, which the system uses when it recreates fragments; in that case OK
     * updates the entry but calls no one.
     */
    private val mListener: OnLivestockSelectedListener?
    private var readOnly = false
    /**
     * Set only in onCreateDialog, so onStart resizes the window only when the fragment is shown as
     * a dialog.
     */
    private var isDialog = false
    private var _binding: FragmentGrazingLivestockBinding? = null
    /**
     * Non-null view of _binding; it throws if read after onDismiss or onDestroyView has cleared
     * it.
     */
    private val binding get() = _binding!!
    private var alertDialog: AlertDialog? = null
    private var shortAnimationDuration: Int = 0

    constructor(listener: OnLivestockSelectedListener?) {
        this.mListener = listener
    }

    constructor() : this(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            if (args.containsKey(ARG_ITEM_ID)) {
                // The type-safe getParcelable overload exists only from API 33; older versions use
                // the deprecated untyped call.
                val activityLivestock = if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    args.getParcelable(ARG_ITEM_ID, ActivityLivestock::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    args.getParcelable(ARG_ITEM_ID)
                }

                // A null parcel, which newInstance stores when given a null entry, becomes a fresh
                // ActivityLivestock, so the rest of the fragment never sees null here.
                this.activityLivestock = activityLivestock ?: ActivityLivestock()
            }
            if (args.containsKey(ARG_LIVESTOCK)) {
                this.livestock = if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    args.getParcelableArrayList(ARG_LIVESTOCK, Livestock::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    args.getParcelableArrayList(ARG_LIVESTOCK)
                }
            }
            if (args.containsKey(ARG_READ_ONLY)) {
                this.readOnly = args.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentGrazingLivestockBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(activity as Context)

        builder.setView(binding.root)

        // An empty id gives the add title; any other id gives the plain title.
        if (activityLivestock!!.id.isEmpty()) {
            builder.setTitle("Add Livestock")
        } else {
            builder.setTitle("Livestock")
        }

        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

        // The listener is left null here and attached in the show listener. AlertDialog's built-in
        // positive handler always dismisses, so overriding the button's click listener lets a
        // failed check keep the dialog open.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()
        alertDialog!!.setOnShowListener {

            // getButton returns the button only once the dialog has been shown, which is why this
            // lookup sits inside the show listener.
            val saveButton = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            saveButton.setOnClickListener {
                val text = binding.livestockNameTextView.text
                val type = binding.livestockTypeEditText.text
                val number = binding.livestockNumberEditText.text

                // Rejects an empty name, or one equal to "select" in any letter case. The error
                // alert leaves the dialog open, so the user can pick again.
                if (text.isEmpty() || text.toString().lowercase() == "select") {
                    GeneralHelper.displayErrorAlert(context, "Livestock not selected")
                } else {
                    this.activityLivestock!!.name = text.toString()
                    this.activityLivestock!!.type = type.toString()
                    if (number.toString().isNotEmpty()) {
                        // Empty text stores 0, for example "" gives 0 and "12" gives 12.
                        this.activityLivestock!!.number = number.toString().toInt()
                    } else {
                        this.activityLivestock!!.number = 0
                    }
                    // The listener runs before dismiss, so it receives the updated object while
                    // the dialog still exists.
                    doneClicked()
                    alertDialog!!.dismiss()
                }
            }
        }
        this.isDialog = true
        return alertDialog as AlertDialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Releases the binding, so a later onCreateView inflates a new one.
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // In dialog mode, onCreateDialog has already inflated the binding used as the dialog's
        // content. Reusing it keeps setupLivestockDetails and the click listener on the views that
        // are actually shown.
        if (_binding == null) {
            _binding = FragmentGrazingLivestockBinding.inflate(inflater, container, false)
        }
        setupLivestockDetails(binding.root)

        binding.livestockNameTextView.setOnClickListener {
            this.livestockClicked()
        }

        // Short animation time
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        // set the size of the dialog
        super.onStart()
        if (isDialog) {
            // Widens the dialog window to full width with content height; this is done in onStart
            // because the window exists only after the dialog is created.
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Fills the name, type and number views from activityLivestock and enables them only when the
     * user has grazing enabled and readOnly is false. It runs when the view is first created and
     * again after each pick in livestockClicked.
     */
    private fun setupLivestockDetails(rootView: View) {
        // set the enabled state of the details
        val enabled = GeneralHelper.getUser().grazingEnabled() && !this.readOnly

        run {
            val nameView = rootView.findViewById<TextView>(R.id.livestock_name_text_view)
            // Editable mode shows the name, or the select string, in link colour so it reads as
            // tappable. Disabled mode shows the name, or the none string, in dark grey.
            if (enabled) {
                if (this.activityLivestock!!.name.isNotEmpty()) {
                    nameView.text = this.activityLivestock!!.name
                } else {
                    nameView.text = this.getString(R.string.select)
                }
                nameView.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context,
                        R.color.text_link
                    )
                )
                nameView.isEnabled = true
            } else {
                if (this.activityLivestock!!.name.isNotEmpty()) {
                    nameView.text = this.activityLivestock!!.name
                } else {
                    nameView.text = getString(R.string.none)
                }
                nameView.setTextColor(Color.DKGRAY)
                nameView.isEnabled = false
            }
        }

        run {
            val typeView = rootView.findViewById<EditText>(R.id.livestock_type_edit_text)
            typeView.setText(this.activityLivestock!!.type)

            if (enabled) {
                typeView.setTextColor(Color.BLACK)
                typeView.isEnabled = true

            } else {
                typeView.setTextColor(Color.DKGRAY)
                typeView.isEnabled = false
            }
        }

        run {
            val numberView = rootView.findViewById<EditText>(R.id.livestock_number_edit_text)
            // A number of -1 leaves the field blank; 0 and any other value are shown as text.
            if (this.activityLivestock!!.number != -1) {
                numberView.setText(this.activityLivestock!!.number.toString())
            }

            if (enabled) {
                numberView.setTextColor(Color.BLACK)
                numberView.isEnabled = true

                // currentValue is captured here as the number at setup time, so later edits are
                // compared with that value, not with the latest stored one.
                setupEditTextListeners(numberView, this.activityLivestock!!.number, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Int) {
                        // Writes straight into the shared entry; the OK click sets number again
                        // from the field text.
                        this@GrazingLivestockDetailFragment.activityLivestock!!.number = value
                    }
                })
            } else {
                numberView.setTextColor(Color.DKGRAY)
                numberView.isEnabled = false
            }
        }
    }

    /**
     * Reports the integer typed in editText to listener, either when the IME Done action fires or
     * when focus leaves, and only when it differs from currentValue.
     */
    private fun setupEditTextListeners(
        editText: EditText,
        currentValue: Int,
        listener: OnEditTextValueChange?
    ) {
        editText.setOnEditorActionListener { view, actionID, _ ->
            if (actionID == EditorInfo.IME_ACTION_DONE) {
                val editText1 = view as EditText
                if (editText1.text.isNotEmpty()) {
                    val newValue = editText1.text.toString().toInt()
                    if (newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the editor's default Done handling
            // still runs.
            false
        }
        editText.setOnFocusChangeListener { view, b ->
            val editText1 = view as EditText
            if (!b) {
                val newValue: Int
                if (editText1.text.isNotEmpty()) {
                    newValue = editText1.text.toString().toInt()
                } else {
                    // Leaving a field empty writes "0" back into it; a cleared field then shows 0
                    // and reports 0 unless currentValue was already 0.
                    editText1.setText("0")
                    newValue = 0
                }
                if (newValue != currentValue) {
                    listener?.onValueChangeListener(newValue)
                }
            } else {
                // On gaining focus, a lone "0" is cleared so that typing replaces it instead of
                // appending to it.
                if (editText1.text.toString() == "0") {
                    editText1.setText("")
                }
            }
        }
    }


    /**
     * Opens the picker with the current id and the full list. The choice overwrites id, name,
     * type, icon and number, and the redraw resets the type and number fields, discarding any text
     * typed there.
     */
    private fun livestockClicked() {
        val listener: OnLivestockListInteractionListener = object : OnLivestockListInteractionListener {
            override fun onListInteractionListener(selectedLivestock: Livestock) {
                this@GrazingLivestockDetailFragment.activityLivestock!!.id = selectedLivestock.id
                this@GrazingLivestockDetailFragment.activityLivestock!!.name = selectedLivestock.name
                this@GrazingLivestockDetailFragment.activityLivestock!!.type = selectedLivestock.type
                this@GrazingLivestockDetailFragment.activityLivestock!!.typeIcon = selectedLivestock.typeIcon
                this@GrazingLivestockDetailFragment.activityLivestock!!.number = selectedLivestock.number

                // Redrawing also registers new number listeners, with the picked number as their
                // currentValue.
                setupLivestockDetails(binding.root)
            }
        }
        val fragment = LivestockDialogFragment.newInstance(listener, this.activityLivestock!!.id, this.livestock!!)
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun doneClicked() {
        // Hands over the same object this fragment edits, not a copy.
        this.mListener?.onLivestockSelected(this.activityLivestock!!)

    }

    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Int)
    }

    interface OnLivestockListInteractionListener {
        fun onListInteractionListener(selectedLivestock: Livestock)
    }

    companion object {
        /**
         * The fragment argument holding the livestock item that this fragment
         * shows.
         */
        const val ARG_ITEM_ID = "item_id"
        const val ARG_LIVESTOCK = "livestock"
        const val ARG_READ_ONLY = "read_only"

        /**
         * Puts all three keys that onCreate reads. The listener goes to the constructor only,
         * because it is not stored in the arguments.
         */
        fun newInstance(
            activityLivestock: ActivityLivestock?,
            livestock: java.util.ArrayList<Livestock>,
            readOnly: Boolean,
            listener: OnLivestockSelectedListener?
        ): GrazingLivestockDetailFragment {
            val fragment = GrazingLivestockDetailFragment(listener)
            val args = Bundle()
            // Storing even a null entry keeps ARG_ITEM_ID present, so onCreate still creates an
            // empty entry.
            args.putParcelable(ARG_ITEM_ID, activityLivestock)
            args.putParcelableArrayList(ARG_LIVESTOCK, livestock)
            args.putBoolean(ARG_READ_ONLY, readOnly)
            fragment.arguments = args
            return fragment
        }
    }
}
