/*
 * Lets the user switch Metos API access on or off, enter a public and private key, and check them
 * against a test station before saving. onStart loads the stored settings and wires the views. The
 * verify button sends a signed station request off the main thread and reports back through
 * LiveData and alerts. DONE writes the settings and tells the listener. Two LiveData flags drive
 * the verify button: one disables it while a request runs, the other switches its label and tick
 * icon. Key edits are taken only on IME Done or focus loss, so DONE and verify clear focus first.
 */
package com.milenia.farmsimple.settings

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.MetosStationResponseCodes
import com.milenia.farmsimple.utils.GeneralHelper
import java.io.IOException
import java.net.URL
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * mListener is optional and is told the final enabled state only when DONE saves; CANCEL saves
 * nothing and notifies no one.
 */
class MetosApiSettingsDialogFragment(private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {
    /**
     * Working copies of the stored settings, reloaded in each onStart and written back only by
     * DONE.
     */
    private var apiAvailable = false
    private var publicKey = ""
    private var privateKey = ""
    private var dialogView: View? = null
    /**
     * The key field that last gained focus; clearing its focus flushes a pending edit through that
     * field's focus listener.
     */
    private var activeField: EditText? = null

    /**
     * Posted true while a verify request runs and false when it ends, which disables and then
     * re-enables the verify button.
     */
    internal val beingValidated = MutableLiveData<Boolean>(false)
    /**
     * Starts true, so keys loaded and left unchanged can be saved with DONE without verifying
     * again; the first edit to either key sets it false, and a successful station check sets it
     * true.
     */
    internal var deviceValidated = MutableLiveData<Boolean>(true)

    private val beingValidatedObserver = Observer<Boolean> { value ->
        val verifyButton =
            this@MetosApiSettingsDialogFragment.dialogView!!.findViewById<Button>(R.id.verify_api_settings_button)
        if (value) {
            verifyButton.isEnabled = false
        } else {
            verifyButton.isEnabled = true
        }
    }

    /**
     * Switches the verify button between VERIFIED with a trailing tick icon and the plain VERIFY
     * SETTINGS label with no icons.
     */
    private val deviceValidatedObserver = Observer<Boolean> { value ->
        val verifyButton =
            this@MetosApiSettingsDialogFragment.dialogView!!.findViewById<Button>(R.id.verify_api_settings_button)
        if (value) {
            verifyButton.text = "VERIFIED"
            verifyButton.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_check_circle,
                0
            )
        } else {
            verifyButton.text = "VERIFY SETTINGS"
            verifyButton.setCompoundDrawables(null, null, null, null)
        }
    }

    interface OnFragmentInteractionListener {
        fun onMetosApiEnabled(isEnabled: Boolean)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated once here and kept, since onStart, both observers and verifyDevice look up
        // their views in it.
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_metos_api_settings_detail, null)

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Metos API")
        builder.setView(dialogView)

        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

        val doneListener = DialogInterface.OnClickListener { dialog, _ ->
            activeField?.clearFocus()
            if (apiAvailable) {
                // Saving with the API on needs the verified state and both keys; otherwise an
                // alert is shown and the dialog stays open.
                if (deviceValidated.value == true && publicKey.isNotEmpty() && privateKey.isNotEmpty()) {
                    GeneralHelper.getGeneral().update(
                        hashMapOf(
                            "metosApiAvailable" to true,
                            "metosApiPublicKey" to publicKey,
                            "metosApiPrivateKey" to privateKey
                        )
                    )

                    mListener?.onMetosApiEnabled(true)
                    dialog.dismiss()
                } else {
                    GeneralHelper.displayErrorAlert(
                        context,
                        "API Settings not validated"
                    )
                }
            } else {
                // Turning the API off stores only the flag, so any stored keys are left as they
                // were.
                GeneralHelper.getGeneral().update(
                    hashMapOf(
                        "metosApiAvailable" to false
                    )
                )

                mListener?.onMetosApiEnabled(false)
                dialog.dismiss()
            }
        }
        // A null listener still adds the button, so getButton can find it once the dialog is
        // shown.
        builder.setPositiveButton("DONE", null)

        val alertDialog = builder.create()
        // DONE is attached once shown, since a builder-set button always dismisses and the dialog
        // must stay open when the keys are not validated.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                doneListener.onClick(alertDialog, AlertDialog.BUTTON_POSITIVE)
            }
        }
        return alertDialog
    }

    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    override fun onStart() {
        super.onStart()

        // Widens the dialog window to the full width; the dialog exists by the time onStart runs.
        dialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Reloaded on every start, so values edited but not saved before the dialog was stopped
        // are replaced by the stored ones.
        apiAvailable = GeneralHelper.getGeneral().metosApiAvailable
        publicKey = GeneralHelper.getGeneral().metosApiPublicKey
        privateKey = GeneralHelper.getGeneral().metosApiPrivateKey

        setupApiDetails(dialogView!!)
    }

    override fun onStop() {
        super.onStop()
        // Removing the observers here pairs with setupApiDetails adding them again in onStart, so
        // a restart does not leave them registered twice.
        beingValidated.removeObservers(this)
        deviceValidated.removeObservers(this)
        activeField?.clearFocus()
    }

    private fun setupApiDetails(view : View) {
        val apiAvailableSwitch = view.findViewById<SwitchCompat>(R.id.api_enabled_switch)
        val apiFieldsControlView = view.findViewById<LinearLayout>(R.id.api_key_layout)
        val publicKeyEditText =
            view.findViewById<EditText>(R.id.api_public_key_edit_text)
        val privateKeyEditText =
            view.findViewById<EditText>(R.id.api_private_key_edit_text)
        val verifyButton = view.findViewById<Button>(R.id.verify_api_settings_button)

        apiAvailableSwitch.isChecked = apiAvailable
        apiFieldsControlView.visibility = when(apiAvailable) {
            true -> {
                View.VISIBLE
            }
            else -> {
                View.GONE
            }
        }

        publicKeyEditText.setText(publicKey)
        privateKeyEditText.setText(privateKey)

        // A click listener rather than a change listener, so setting isChecked above does not fire
        // it and only the user's toggle updates apiAvailable and the fields' visibility.
        apiAvailableSwitch.setOnClickListener {
            apiAvailable = if (apiAvailableSwitch.isChecked) {
                apiFieldsControlView.visibility = View.VISIBLE
                true
            } else {
                apiFieldsControlView.visibility = View.GONE
                false
            }
        }

        beingValidated.observe(this, beingValidatedObserver)
        deviceValidated.observe(this, deviceValidatedObserver)

        // Only the first change sets false, at once, so a DONE that follows sees it.
        setupEditTextListeners(publicKeyEditText, publicKey, object : OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                publicKey = value
                if (deviceValidated.value == true) {
                    deviceValidated.value = false
                }
            }
        })
        setupEditTextListeners(privateKeyEditText, privateKey, object : OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                privateKey = value
                if (deviceValidated.value == true) {
                    deviceValidated.value = false
                }
            }
        })

        // The label follows apiAvailable here, so an API that is already enabled in storage starts
        // shown as VERIFIED.
        if (apiAvailable) {
            verifyButton.text = "VERIFIED"
            verifyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0)
        } else {
            verifyButton.text = "VERIFY SETTINGS"
            verifyButton.setCompoundDrawables(null, null, null, null)
        }

        verifyButton.setOnClickListener {
            verifyDevice()
        }
    }

    private fun verifyDevice() {
        // Flushes a pending key edit first, so the keys checked are the ones currently in the
        // fields.
        activeField?.clearFocus()

        if (publicKey.isEmpty() || privateKey.isEmpty()) {
            GeneralHelper.displayErrorAlert(
                context,
                "The API public key or private key was not specified"
            )
            return
        }

        val stationIdEditText = dialogView!!.findViewById<EditText>(R.id.api_test_station_id_edit_text)
        val stationIdString = stationIdEditText.text
        if (stationIdString.isEmpty()) {
            GeneralHelper.displayErrorAlert(
                context,
                "A Station ID to test the keys against was not provided"
            )
            return
        }

        beingValidated.postValue(true)

        // Inside the Callback below, this is the callback object, so the fragment is kept as self
        // for its LiveData and activity.
        val self = this

        // Checks the keys by requesting the details of the given test station
        AsyncTask.execute {
            try {
                // The same date string goes into the signature and is also sent as the Date
                // header, so the two always match.
                val request = GeneralHelper.getMetosStationInformationRequest(stationIdEditText.text.toString())
                val date = GeneralHelper.getMetosApiDateHeader()
                val xAuth = GeneralHelper.getMetosApiAuthorisationHeader(
                    "GET",
                    request,
                    date,
                    publicKey,
                    privateKey
                )
                val url = GeneralHelper.getMetosStationUrl(request)

                val call = OkHttpClient().newCall(
                    Request.Builder()
                        .url(URL(url))
                        .header("Authorization", xAuth)
                        .header("Date", date)
                        .addHeader("Accept", "application/json")
                        .build()
                )

                // enqueue returns at once and OkHttp runs the callbacks on its own thread, so
                // alerts go through runOnUiThread and LiveData through postValue; if the fragment
                // is detached, activity is null and the alert is skipped.
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        self.activity?.runOnUiThread {
                            GeneralHelper.displayErrorAlert(
                                self.context,
                                "Validation Failed\n\n"+e.message
                            )
                        }
                        self.beingValidated.postValue(false)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            try {
                            // A body that is not JSON, or that lacks name.custom, throws and is
                            // caught below as a failed validation, leaving deviceValidated as it
                            // was.
                            val json = JSONObject(response.body!!.string())
                            val stationName = json.getJSONObject("name").getString("custom")
                            // Only a non-empty custom station name counts as a successful check.
                            if (stationName.isNotEmpty()) {
                                self.deviceValidated.postValue(true)

                                self.activity?.runOnUiThread {
                                    GeneralHelper.displayAlert(
                                        self.context,
                                        "SUCCESS",
                                        "Metos API keys validated.\nConnected to weather station\n\n$stationName"
                                    )
                                }
                            } else {
                                self.activity?.runOnUiThread {
                                    GeneralHelper.displayErrorAlert(
                                        self.context,
                                        "Account has no weather stations"
                                    )
                                }
                            }
                            } catch (e: Throwable) {
                                self.activity?.runOnUiThread {
                                    GeneralHelper.displayErrorAlert(
                                        self.context,
                                        "Validation Failed\n\n"+e.message
                                    )
                                }
                            }
                        }
                        else {
                            // When valueOf yields no entry for the code, the raw number, such as
                            // 404, is shown instead.
                            val responseCode = MetosStationResponseCodes.valueOf(response.code)
                            val responseString = responseCode?.string() ?: response.code.toString()
                            response.close()
                            self.activity?.runOnUiThread {
                                GeneralHelper.displayErrorAlert(
                                    self.context,
                                    "Validation Failed\n\n"+responseString
                                )
                            }
                        }

                        // Runs after both branches above, so the verify button is re-enabled
                        // whatever the response.
                        self.beingValidated.postValue(false)
                    }
                })
            } catch (t: Throwable) {
                // Catches failures that happen before the request is queued, such as a malformed
                // url rejected by URL or an error thrown by the header helpers.
                self.beingValidated.postValue(false)
                self.activity?.runOnUiThread {
                    GeneralHelper.displayErrorAlert(
                        self.context,
                        "An error occurred validating Metos API credentials."+"\n"+t.localizedMessage
                    )
                }
            }
        }
    }

    /**
     * Reports a value on IME Done or loss of focus, and only when the text is non-empty and
     * differs from the last value reported, starting from currentValue, the value loaded at start.
     * An emptied field never clears a key.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, listener: OnEditTextStringValueChange?) {
        // Each field gets its own savedValue, shared by both listeners, so a value reported by IME
        // Done is not reported again on the next focus loss.
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val field = v as EditText
                if (field.text.isNotEmpty()) {
                    val value = v.text.toString()

                    if (value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
            }

            // Returning false leaves the Done action unconsumed, so the editor's default handling
            // still runs.
            false
        }

        editText.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) activeField = v as EditText
            if (!hasFocus) {
                val field = v as EditText
                if (field.text.isNotEmpty()) {
                    val value = v.text.toString()

                    if (value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
            }
        }
    }
}
