/*
 * A dialog that switches the Davis API on or off and takes a key and secret, which must pass a
 * station lookup before they can be saved. onStart loads the stored flag, key and secret from
 * GeneralHelper.getGeneral() into fields and binds them to the views. Reported edits to the key or
 * secret mark the settings unverified. The verify button fetches the station list on a background
 * thread and reports through two LiveData values whose observers update the button. DONE writes
 * the general settings and tells the listener, but only for verified, enabled settings or when the
 * API is turned off.
 */
package com.milenia.farmsimple.settings

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper
import java.net.URL
import org.json.JSONObject

class DavisInstrumentsApiSettingsDialogFragment(private val mListener: OnFragmentInteractionListener? = null)
    : BaseDialogFragment() {

    /**
     * Working copies of the stored settings, reloaded in each onStart and written back only by
     * DONE.
     */
    private var apiAvailable: Boolean = false
    private var apiKey: String = ""
    private var apiSecret: String = ""

    private var activeField: EditText? = null

    /**
     * True while a station lookup is in flight; its observer disables the verify button until the
     * lookup ends.
     */
    private val beingValidated: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Starts true, so an unchanged stored key and secret count as verified; any reported edit sets
     * it false, and only a lookup that finds stations sets it true again.
     */
    private var deviceValidated: MutableLiveData<Boolean> = MutableLiveData(true)

    /**
     * Inflated in onCreateDialog and read by onStart and both observers, so none of them may run
     * before the dialog is created.
     */
    private lateinit var dialogView: View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflate the dialog layout
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_davis_api_settings_detail, null)

        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Davis API")
        builder.setView(dialogView)
        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }
        // Enabling saves only after a successful verification of a key and secret. Disabling saves
        // just the flag and leaves the stored key and secret as they are.
        val doneListener = DialogInterface.OnClickListener { dialog, _ ->
            activeField?.clearFocus()
            if (apiAvailable) {
                // An edited key or secret leaves deviceValidated false until verifyDevice
                // succeeds, so it must be verified again before it can be saved.
                if (deviceValidated.value == true && apiKey.isNotEmpty() && apiSecret.isNotEmpty()) {
                    GeneralHelper.getGeneral()
                            .update(hashMapOf("davisApiAvailable" to true,
                                    "davisApiKey" to apiKey,
                                    "davisApiSecret" to apiSecret))
                    mListener?.onDavisApiEnabled(true)
                    dialog.dismiss()
                } else {
                    GeneralHelper.displayErrorAlert(context, "API Settings not validated")
                }
            } else {
                GeneralHelper.getGeneral().update(hashMapOf("davisApiAvailable" to false))
                mListener?.onDavisApiEnabled(false)
                dialog.dismiss()
            }

        }
        // Null here on purpose; the real handler is attached in the show listener below.
        builder.setPositiveButton("DONE", null)
        // Create the AlertDialog object and return it
        val alertDialog = builder.create()
        // DONE is attached once shown, since a builder-set button always dismisses and the dialog
        // must stay open when the settings are not validated.
        alertDialog.setOnShowListener {
            // Replacing the button's click listener removes the builder's automatic dismiss, so
            // the dialog closes only where doneListener calls dismiss.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                doneListener.onClick(alertDialog, AlertDialog.BUTTON_POSITIVE)
            }
        }
        return alertDialog
    }

    override fun onStart() {
        super.onStart()
        // Widened in onStart because the dialog window exists by then.
        dialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
        // Reloaded on every start, so edits that were never saved are replaced by the stored
        // values when the dialog starts again.
        apiAvailable = GeneralHelper.getGeneral().davisApiAvailable
        apiKey = GeneralHelper.getGeneral().davisApiKey
        apiSecret = GeneralHelper.getGeneral().davisApiSecret
        // Observers and field listeners are registered again on each start; onStop removes the
        // observers so they are not added twice.
        setupApiDetails(dialogView)
    }

    override fun onStop() {
        super.onStop()
        beingValidated.removeObservers(this)
        deviceValidated.removeObservers(this)
        activeField?.clearFocus()
    }

    private val beingValidatedObserver = Observer<Boolean> { newValue ->
        dialogView.findViewById<Button>(R.id.verify_api_settings_button).isEnabled = !newValue
    }

    /**
     * Calling setCompoundDrawables with nulls clears the check icon that the verified branch adds.
     */
    private val deviceValidatedObserver = Observer<Boolean> { newValue ->
        val button = dialogView.findViewById<Button>(R.id.verify_api_settings_button)
        if (newValue) {
            button.text = "VERIFIED"
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0)
        } else {
            button.text = "VERIFY SETTINGS"
            button.setCompoundDrawables(null, null, null, null)
        }
    }

    private fun setupApiDetails(view: View) {
        val apiEnabledSwitch = view.findViewById<SwitchCompat>(R.id.api_enabled_switch)
        val apiKeyLayout = view.findViewById<LinearLayout>(R.id.api_key_layout)
        val apiKeyEditField = view.findViewById<EditText>(R.id.api_key_edit_text)
        val apiSecretEditField = view.findViewById<EditText>(R.id.api_secret_edit_text)
        val verifyAPISettingsButton = view.findViewById<Button>(R.id.verify_api_settings_button)

        apiEnabledSwitch.isChecked = apiAvailable
        apiKeyLayout.visibility = if (apiAvailable) View.VISIBLE else View.GONE
        apiKeyEditField.setText(apiKey)
        apiSecretEditField.setText(apiSecret)

        // Changes only the in-memory flag and the visibility of the key fields; nothing is saved
        // until DONE.
        apiEnabledSwitch.setOnClickListener {
            if (apiEnabledSwitch.isChecked) {
                apiAvailable = true
                apiKeyLayout.visibility = View.VISIBLE
            } else {
                apiAvailable = false
                apiKeyLayout.visibility = View.GONE
            }

        }

        // Observe the beingValidated LiveData
        beingValidated.observe(this, beingValidatedObserver)

        // Observe the deviceValidated LiveData
        deviceValidated.observe(this, deviceValidatedObserver)

        // A reported change to the key marks the settings unverified, and the observer then
        // restores the "VERIFY SETTINGS" label.
        setupEditTextListeners(apiKeyEditField, apiKey, object : OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                apiKey = value
                if (deviceValidated.value == true) {
                    deviceValidated.value = false
                }
            }
        })

        setupEditTextListeners(apiSecretEditField, apiSecret, object : OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                apiSecret = value
                if (deviceValidated.value == true) {
                    deviceValidated.value = false
                }
            }
        })

        // The first label follows the stored enabled flag; the deviceValidated observer also
        // writes this label whenever that value is dispatched.
        if (apiAvailable) {
            verifyAPISettingsButton.text = "VERIFIED"
            verifyAPISettingsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0)
        } else {
            verifyAPISettingsButton.text = "VERIFY SETTINGS"
            verifyAPISettingsButton.setCompoundDrawables(null, null, null, null)
        }

        verifyAPISettingsButton.setOnClickListener {
            verifyDevice()
        }

    }

    private fun verifyDevice() {
        // Clearing focus fires the field's focus listener first, so a pending edit updates apiKey
        // or apiSecret before they are checked here.
        activeField?.clearFocus()
        if (apiKey.isEmpty() || apiSecret.isEmpty()) {
            GeneralHelper.displayErrorAlert(context, "The API key or secret was not specified")
            return
        }
        beingValidated.postValue(true)
        // The network call runs off the main thread, and its results come back through postValue
        // and runOnUiThread because views and alerts need the main thread.
        AsyncTask.execute {
            try {
                val url = GeneralHelper.getDavisStationsUrl(apiKey, apiSecret)
                // An HTTP error, malformed JSON or a missing "stations" array each throws, so
                // every such case ends in the catch below.
                val data = URL(url).readText(Charsets.UTF_8)
                // Parse the JSON data
                val json = JSONObject(data)

                val jsonArray = json.getJSONArray("stations")

                // Access the array length
                val arrayLength = jsonArray.length()
                // A reply with 2 stations marks the settings verified and says so; an empty array
                // leaves deviceValidated as it was, so edited settings stay unverified.
                when {
                    arrayLength > 0 -> {
                        deviceValidated.postValue(true)
                        activity?.runOnUiThread {
                            GeneralHelper.displayAlert(context,
                                    "SUCCESS",
                                    "Davis API keys validated.\nThere are $arrayLength stations attached to this account.")
                        }
                    }
                    else -> {
                        activity?.runOnUiThread {
                            GeneralHelper.displayErrorAlert(context, "Account has no weather stations")
                        }
                    }
                }
                beingValidated.postValue(false)
            } catch (e: Throwable) {
                beingValidated.postValue(false)
                // activity is null once the fragment is detached, and then no alert is shown.
                activity?.runOnUiThread {
                    GeneralHelper.displayErrorAlert(context, "An error occurred validating Davis API credentials.\n${e.localizedMessage}")
                }
            }
        }
    }

    /**
     * Reports a value when IME Done is pressed or focus is lost, but only for non-empty text that
     * differs from the value last reported, starting from currentValue, the value at setup.
     * Emptying a field is never reported.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, listener: OnEditTextStringValueChange?) {
        // Each call keeps its own savedValue, shared by both listeners of one field, so the key
        // and secret track their last reported values separately.
        var savedValue = currentValue
        editText.setOnEditorActionListener { view, actionId: Int, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                view as EditText
                if (view.text.isNotEmpty()) {
                    val value = editText.text.toString()
                    if (value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
            }
            // Returning false lets the EditText's default Done handling still run.
            false
        }

        editText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) activeField = editText
            if (!hasFocus) {
                view as EditText
                if (view.text.isNotEmpty()) {
                    val value = editText.text.toString()
                    if (value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
            }
        }
    }

    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    /**
     * Told whether the API ended up enabled, after the flag has been saved.
     */
    interface OnFragmentInteractionListener {
        fun onDavisApiEnabled(isEnabled: Boolean)
    }

}
