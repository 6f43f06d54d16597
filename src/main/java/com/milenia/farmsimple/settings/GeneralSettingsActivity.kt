/*
 * Shows and edits the subscriber-wide settings held in GeneralHelper.general: onCreate fills every
 * text field, switch and label from the stored values, then attaches write-back listeners only
 * when the signed-in user's permissions equal FsUserPermissions.Owner. Each change is saved by
 * calling GeneralHelper.general.update with a one-entry map whose key names the stored property.
 * Text fields save on the keyboard's Done action or when they lose focus, and skip the write when
 * the text already matches the stored value. Owner-only click handlers open selection dialogs for
 * chemical depot usage and the default weather provider, weather API dialog fragments, and a
 * delete-subscriber confirmation. Non-owners see the same values disabled and greyed, with the
 * delete button hidden.
 */
package com.milenia.farmsimple.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.ActivityApprovalMap
import com.milenia.farmsimple.models.ChemicalDepotUsage
import com.milenia.farmsimple.models.assets.DefaultWeatherProvider
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.utils.GeneralHelper

import java.util.BitSet

/**
 * Keeps no fields of its own: all state is read from and written to GeneralHelper, so the dialog
 * handlers look their views up again with findViewById instead of holding references.
 */
class GeneralSettingsActivity : BaseActivity() {
    /**
     * Values are loaded into the views before any listener is attached further down, so the
     * initial setText and isChecked calls do not trigger update writes; moving a listener above
     * its loading line would save the unchanged value on every screen open.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general_settings)
        setupActionBar()

        setActivityTitle("General Settings")

        // Each field is looked up and filled from the property of GeneralHelper.general with the
        // matching name; the same property is later the comparison target and the update key for
        // that field.
        val subscriberNameEditText : EditText = findViewById(R.id.subscriber_name_edit_text)                                     // General
        subscriberNameEditText.setText(GeneralHelper.general.name)
        val companyAbnEditText : EditText = findViewById(R.id.company_abn_edit_text)
        companyAbnEditText.setText(GeneralHelper.general.companyAbn)
        val emergencyContact1NameEditText : EditText = findViewById(R.id.emergency_contact1_name_edit_text)
        emergencyContact1NameEditText.setText(GeneralHelper.general.emergencyContact1Name)
        val emergencyContact1PhoneEditText : EditText = findViewById(R.id.emergency_contact1_phone_edit_text)
        emergencyContact1PhoneEditText.setText(GeneralHelper.general.emergencyContact1PhoneNumber)
        val emergencyContact2NameEditText : EditText = findViewById(R.id.emergency_contact2_name_edit_text)
        emergencyContact2NameEditText.setText(GeneralHelper.general.emergencyContact2Name)
        val emergencyContact2PhoneEditText : EditText = findViewById(R.id.emergency_contact2_phone_edit_text)
        emergencyContact2PhoneEditText.setText(GeneralHelper.general.emergencyContact2PhoneNumber)
        val emergencyContact3NameEditText : EditText = findViewById(R.id.emergency_contact3_name_edit_text)
        emergencyContact3NameEditText.setText(GeneralHelper.general.emergencyContact3Name)
        val emergencyContact3PhoneEditText : EditText = findViewById(R.id.emergency_contact3_phone_edit_text)
        emergencyContact3PhoneEditText.setText(GeneralHelper.general.emergencyContact3PhoneNumber)

        // The three archive switches only reflect the stored Booleans here; the owner branch wires
        // them to save, and the non-owner branch leaves them read-only.
        val showArchivedEquipmentSwitch : SwitchCompat = findViewById(R.id.show_archived_equipment_switch)             // Assets
        showArchivedEquipmentSwitch.isChecked = GeneralHelper.general.showArchivedEquipment
        val showArchivedChemicalsSwitch : SwitchCompat = findViewById(R.id.show_archived_chemicals_switch)
        showArchivedChemicalsSwitch.isChecked = GeneralHelper.general.showArchivedChemicals
        val showArchivedFertilisersSwitch : SwitchCompat = findViewById(R.id.show_archived_fertilisers_switch)
        showArchivedFertilisersSwitch.isChecked = GeneralHelper.general.showArchivedFertilisers

        val remoteWeatherSwitch : SwitchCompat = findViewById(R.id.remote_weather_in_spraylogs_switch)                  // Activities
        remoteWeatherSwitch.isChecked = GeneralHelper.general.remoteWeatherInSprayLogs

        // The checked state comes from the sprayLogApprovalRequired() method, while the owner
        // listener writes the activityApprovalMap bit set directly, so the two must agree on which
        // bit stands for spray logs.
        val sprayLogApprovalSwitch : SwitchCompat = findViewById(R.id.spraylogs_require_approval_switch)                // Approvals
        sprayLogApprovalSwitch.isChecked = GeneralHelper.general.sprayLogApprovalRequired()

        // Both views are looked up regardless of enterprise availability because the owner and
        // non-owner branches below style the text view in either case, even while its layout is
        // hidden.
        val chemicalDepotUsageLayout = findViewById<LinearLayout>(R.id.chemical_depot_usage_layout)                        // Enterprise
        val chemicalDepotUsageTextView : TextView = findViewById(R.id.chemical_depot_usage_text_view)
        if (GeneralHelper.enterpriseAvailable()) {
            chemicalDepotUsageLayout.visibility = View.VISIBLE
            // The stored chemicalDepotUsage property holds an enum ordinal
            // (selectChemicalDepotUsage compares it against ordinals and writes ordinals back),
            // and the chemicalDepotUsage() method supplies the enum whose string() is shown.
            val chemicalDepotUsage : ChemicalDepotUsage = GeneralHelper.general.chemicalDepotUsage()
            chemicalDepotUsageTextView.text = chemicalDepotUsage.string()
        } else {
            chemicalDepotUsageLayout.visibility = View.GONE
        }

        val serviceProviderLayout = findViewById<LinearLayout>(R.id.service_provider_layout)                                // Service Providers
        // Unlike the enterprise layout, the service provider section is made visible for every
        // user with no availability check.
        serviceProviderLayout.visibility = View.VISIBLE
        val davisApiTextView : TextView = findViewById(R.id.davis_instruments_api_text_view)
        val defaultWeatherProviderTextView : TextView = findViewById(R.id.default_weather_provider_text_view)
        val defaultWeatherProviderImageView : ImageView = findViewById(R.id.default_weather_provider_image_view)
        // Like chemical depot usage, the provider is stored as an ordinal and read through
        // defaultWeatherProvider(), which supplies both the label text and the icon resource.
        defaultWeatherProviderTextView.text = GeneralHelper.general.defaultWeatherProvider().string()
        defaultWeatherProviderImageView.setImageResource(GeneralHelper.general.defaultWeatherProvider().icon())
        val metosApiTextView : TextView = findViewById(R.id.metos_api_text_view)

        // Only labels are set here; after this, the Davis and Metos labels change through the
        // dialog fragment callbacks attached in the owner branch.
        davisApiTextView.text = if (GeneralHelper.general.davisApiAvailable) "Enabled" else "Disabled"
        metosApiTextView.text = if (GeneralHelper.general.metosApiAvailable) "Enabled" else "Disabled"

        // Editing is enabled only on exact equality with Owner; any other permission value takes
        // the read-only branch.
        if (GeneralHelper.user.permissions() == FsUserPermissions.Owner) {                                                        // Owner

            // Returning true for IME_ACTION_DONE marks the action as handled, while every other
            // action returns false so the keyboard's default handling still runs. Comparing with
            // the stored value avoids a redundant update, and it also stops a Done followed by
            // focus loss from writing twice once update has changed GeneralHelper.general.
            subscriberNameEditText.setOnEditorActionListener { textView: TextView, id: Int, _: KeyEvent? ->                 // General
                if (id == EditorInfo.IME_ACTION_DONE) {
                    if (textView.text.toString() != GeneralHelper.general.name) GeneralHelper.general.update(hashMapOf("name" to textView.text.toString()))
                    true
                } else false
            }
            // The focus listener covers leaving the field without pressing Done; b is false on
            // focus loss, and the text is read from the captured EditText through apply rather
            // than from the View parameter.
            subscriberNameEditText.setOnFocusChangeListener { textView: View, b: Boolean ->
                if (!b) subscriberNameEditText.apply {
                    if (text.toString() != GeneralHelper.general.name) GeneralHelper.general.update(hashMapOf("name" to text.toString()))
                }
            }
            // The company ABN field repeats the Done and focus-loss pair, under the key
            // "companyAbn".
            companyAbnEditText.setOnEditorActionListener { textView: TextView, id: Int, _: KeyEvent? ->
                if (id == EditorInfo.IME_ACTION_DONE) {
                    if (textView.text.toString() != GeneralHelper.general.companyAbn) GeneralHelper.general.update(hashMapOf("companyAbn" to textView.text.toString()))
                    true
                } else false
            }

            companyAbnEditText.setOnFocusChangeListener { textView: View, b: Boolean ->
                if (!b) companyAbnEditText.apply {
                    if (text.toString() != GeneralHelper.general.companyAbn) GeneralHelper.general.update(hashMapOf("companyAbn" to text.toString()))
                }
            }
            // The same two-listener pattern repeats for each emergency contact name and phone. A
            // new text setting needs both listeners, and its key string must match the property
            // name that the comparison reads.
            emergencyContact1NameEditText.setOnEditorActionListener { textView: TextView, i: Int, _: KeyEvent? ->
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (textView.text.toString() != GeneralHelper.general.emergencyContact1Name) GeneralHelper.general.update(hashMapOf("emergencyContact1Name" to textView.text.toString()))
                    true
                } else false
            }
            emergencyContact1NameEditText.setOnFocusChangeListener { textView: View, b: Boolean ->
                if (!b) emergencyContact1NameEditText.apply {
                    if (text.toString() != GeneralHelper.general.emergencyContact1Name) GeneralHelper.general.update(hashMapOf("emergencyContact1Name" to text.toString()))
                }
            }
            emergencyContact1PhoneEditText.setOnEditorActionListener { textView: TextView, i: Int, _: KeyEvent? ->
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (textView.text.toString() != GeneralHelper.general.emergencyContact1PhoneNumber) GeneralHelper.general.update(hashMapOf("emergencyContact1PhoneNumber" to textView.text.toString()))
                    true
                } else false
            }
            emergencyContact1PhoneEditText.setOnFocusChangeListener { textView: View, b: Boolean ->
                if (!b) emergencyContact1PhoneEditText.apply {
                    if (text.toString() != GeneralHelper.general.emergencyContact1PhoneNumber) GeneralHelper.general.update(hashMapOf("emergencyContact1PhoneNumber" to text.toString()))
                }
            }
            emergencyContact2NameEditText.setOnEditorActionListener { textView: TextView, i: Int, _: KeyEvent? ->
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (textView.text.toString() != GeneralHelper.general.emergencyContact2Name) GeneralHelper.general.update(hashMapOf("emergencyContact2Name" to textView.text.toString()))
                    true
                } else false
            }
            emergencyContact2NameEditText.setOnFocusChangeListener { textView: View, b: Boolean ->
                if (!b) emergencyContact2NameEditText.apply {
                    if (text.toString() != GeneralHelper.general.emergencyContact2Name) GeneralHelper.general.update(hashMapOf("emergencyContact2Name" to text.toString()))
                }
            }
            emergencyContact2PhoneEditText.setOnEditorActionListener { textView: TextView, i: Int, _: KeyEvent? ->
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (textView.text.toString() != GeneralHelper.general.emergencyContact2PhoneNumber) GeneralHelper.general.update(hashMapOf("emergencyContact2PhoneNumber" to textView.text.toString()))
                    true
                } else false
            }
            emergencyContact2PhoneEditText.setOnFocusChangeListener { textView: View, b: Boolean ->
                if (!b) emergencyContact2PhoneEditText.apply {
                    if (text.toString() != GeneralHelper.general.emergencyContact2PhoneNumber) GeneralHelper.general.update(hashMapOf("emergencyContact2PhoneNumber" to text.toString()))
                }
            }
            emergencyContact3NameEditText.setOnEditorActionListener { textView: TextView, i: Int, _: KeyEvent? ->
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (textView.text.toString() != GeneralHelper.general.emergencyContact3Name) GeneralHelper.general.update(hashMapOf("emergencyContact3Name" to textView.text.toString()))
                    true
                } else false
            }
            emergencyContact3NameEditText.setOnFocusChangeListener { textView: View, b: Boolean ->
                if (!b) emergencyContact3NameEditText.apply {
                    if (text.toString() != GeneralHelper.general.emergencyContact3Name) GeneralHelper.general.update(hashMapOf("emergencyContact3Name" to text.toString()))
                }
            }
            emergencyContact3PhoneEditText.setOnEditorActionListener { textView: TextView, i: Int, _: KeyEvent? ->
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (textView.text.toString() != GeneralHelper.general.emergencyContact3PhoneNumber) GeneralHelper.general.update(hashMapOf("emergencyContact3PhoneNumber" to textView.text.toString()))
                    true
                } else false
            }
            emergencyContact3PhoneEditText.setOnFocusChangeListener { textView: View, b: Boolean ->
                if (!b) emergencyContact3PhoneEditText.apply {
                    if (text.toString() != GeneralHelper.general.emergencyContact3PhoneNumber) GeneralHelper.general.update(hashMapOf("emergencyContact3PhoneNumber" to text.toString()))
                }
            }

            // A checked-change listener fires on every toggle, including any later programmatic
            // isChecked change, and saves the new Boolean under the switch's key without comparing
            // it with the stored value.
            showArchivedEquipmentSwitch.setOnCheckedChangeListener { _, b ->                                                // Assets
                GeneralHelper.general.update(hashMapOf("showArchivedEquipment" to b))
            }
            // Each control is explicitly enabled here and explicitly disabled in the other branch,
            // so its final state never depends on how the layout declares it.
            showArchivedEquipmentSwitch.isEnabled = true
            showArchivedChemicalsSwitch.setOnCheckedChangeListener { _, b ->
                GeneralHelper.general.update(hashMapOf("showArchivedChemicals" to b))
            }
            showArchivedChemicalsSwitch.isEnabled = true
            showArchivedFertilisersSwitch.setOnCheckedChangeListener { _, b ->
                GeneralHelper.general.update(hashMapOf("showArchivedFertilisers" to b))
            }
            showArchivedFertilisersSwitch.isEnabled = true

            remoteWeatherSwitch.setOnCheckedChangeListener { _, b ->                                                        // Activities
                GeneralHelper.general.update(hashMapOf("remoteWeatherInSprayLogs" to b))
            }
            remoteWeatherSwitch.isEnabled = true

            // The shared bit set is cloned so the stored map is not modified before update runs;
            // only the copy gets the spray log bit changed.
            sprayLogApprovalSwitch.setOnCheckedChangeListener { _, b ->                                                     // Approvals
                val approvalMap = GeneralHelper.general.activityApprovalMap.clone() as BitSet
                // The bit index is the SprayLog constant's ordinal, so reordering
                // ActivityApprovalMap would move which stored bit controls spray log approval.
                approvalMap[ActivityApprovalMap.SprayLog.ordinal] = b
                // The set is saved as a single Long: toLongArray is empty when no bit is set,
                // giving 0L, otherwise its first word holds bits 0 to 63. For example, if the
                // stored set were {1} and SprayLog sat at index 0, switching on gives {0, 1},
                // saved as 3, and switching off leaves {1}, saved as 2. Bits at index 64 or above
                // are not written.
                val approvalLong = if (approvalMap.toLongArray().isEmpty()) 0L else approvalMap.toLongArray()[0]
                GeneralHelper.general.update(hashMapOf("activityApprovalMap" to approvalLong))
            }
            sprayLogApprovalSwitch.isEnabled = true

            // Plain text views act as buttons for owners: enabling them and colouring them blue
            // marks them as clickable, and the click opens the selection dialog.
            chemicalDepotUsageTextView.isEnabled = true                                                                     // Enterprise
            chemicalDepotUsageTextView.setTextColor(Color.BLUE)
            chemicalDepotUsageTextView.setOnClickListener {
                selectChemicalDepotUsage()
            }

            defaultWeatherProviderTextView.isEnabled = true                                                                 // Service Providers
            defaultWeatherProviderTextView.setTextColor(Color.BLUE)
            defaultWeatherProviderTextView.setOnClickListener {
                selectDefaultWeatherProvider()
            }
            davisApiTextView.isEnabled = true
            davisApiTextView.setTextColor(Color.BLUE)
            // The callback only changes the label text to match the enabled state reported by the
            // fragment; both API fragments are shown under the same "dialog" tag.
            davisApiTextView.setOnClickListener { DavisInstrumentsApiSettingsDialogFragment(object : DavisInstrumentsApiSettingsDialogFragment.OnFragmentInteractionListener {
                override fun onDavisApiEnabled(isEnabled: Boolean) {
                    davisApiTextView.text = if (isEnabled) "Enabled" else "Disabled"
                }
            }).show(this.supportFragmentManager, "dialog")}
            metosApiTextView.isEnabled = true
            metosApiTextView.setTextColor(Color.BLUE)
            metosApiTextView.setOnClickListener { MetosApiSettingsDialogFragment(object : MetosApiSettingsDialogFragment.OnFragmentInteractionListener {
                override fun onMetosApiEnabled(isEnabled: Boolean) {
                    metosApiTextView.text = if (isEnabled) "Enabled" else "Disabled"
                }
            }).show(this.supportFragmentManager, "dialog")}

            // The delete button is looked up and wired only in the owner branch; the other branch
            // looks it up only to hide it.
            val deleteSubscriptionButton : TextView = findViewById(R.id.delete_subscription_button)                          // Delete
            deleteSubscriptionButton.setOnClickListener {
                deleteSubscription()
            }

        } else {                                                                                                            // Not Owner

            // Non-owners get no listeners at all, so the controls are disabled and drawn in dark
            // grey to show they are read-only, and nothing they change could be saved.
            subscriberNameEditText.isEnabled = false                                                                                // General
            subscriberNameEditText.setTextColor(Color.DKGRAY)
            companyAbnEditText.isEnabled = false
            companyAbnEditText.setTextColor(Color.DKGRAY)
            emergencyContact1NameEditText.isEnabled = false
            emergencyContact1NameEditText.setTextColor(Color.DKGRAY)
            emergencyContact1PhoneEditText.isEnabled = false
            emergencyContact1PhoneEditText.setTextColor(Color.DKGRAY)
            emergencyContact2NameEditText.isEnabled = false
            emergencyContact2NameEditText.setTextColor(Color.DKGRAY)
            emergencyContact2PhoneEditText.isEnabled = false
            emergencyContact2PhoneEditText.setTextColor(Color.DKGRAY)
            emergencyContact3NameEditText.isEnabled = false
            emergencyContact3NameEditText.setTextColor(Color.DKGRAY)
            emergencyContact3PhoneEditText.isEnabled = false
            emergencyContact3PhoneEditText.setTextColor(Color.DKGRAY)

            showArchivedEquipmentSwitch.isEnabled = false                                                                           // Assets
            showArchivedEquipmentSwitch.setTextColor(Color.DKGRAY)
            showArchivedChemicalsSwitch.isEnabled = false
            showArchivedChemicalsSwitch.setTextColor(Color.DKGRAY)
            showArchivedFertilisersSwitch.isEnabled = false
            showArchivedFertilisersSwitch.setTextColor(Color.DKGRAY)

            remoteWeatherSwitch.isEnabled = false                                                                                   // Activities
            remoteWeatherSwitch.setTextColor(Color.DKGRAY)

            sprayLogApprovalSwitch.isEnabled = false                                                                                // Approvals
            sprayLogApprovalSwitch.setTextColor(Color.DKGRAY)

            chemicalDepotUsageTextView.isEnabled = false                                                                            // Enterprise
            chemicalDepotUsageTextView.setTextColor(Color.DKGRAY)

            defaultWeatherProviderTextView.isEnabled = false                                                                        // Service Providers
            defaultWeatherProviderTextView.setTextColor(Color.DKGRAY)
            davisApiTextView.isEnabled = false
            davisApiTextView.setTextColor(Color.DKGRAY)
            metosApiTextView.isEnabled = false
            metosApiTextView.setTextColor(Color.DKGRAY)

            // Hiding the delete button with GONE also removes the space it would take up.
            val deleteSubscriptionButton : TextView = findViewById(R.id.delete_subscription_button)                                 // Delete
            deleteSubscriptionButton.visibility = View.GONE

        }
    }

    /**
     * Shows the up arrow when an action bar exists; pressing it reaches onOptionsItemSelected as
     * android.R.id.home, which finishes the activity. Without an action bar nothing is set.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * usages and usagesArray are parallel arrays whose order must match, because the index the
     * dialog reports is used to pick from usages. The list order is separate from the enum
     * ordinals, so a list index is never stored.
     */
    private fun selectChemicalDepotUsage() {                                                                                // Enterprise
        val usages = arrayOf(ChemicalDepotUsage.Enabled, ChemicalDepotUsage.Mandatory, ChemicalDepotUsage.Disabled)
        val usagesArray = arrayOf(ChemicalDepotUsage.Enabled.string(), ChemicalDepotUsage.Mandatory.string(), ChemicalDepotUsage.Disabled.string())
        // The starting selection is the list position whose ordinal equals the stored value; for
        // example, a stored Mandatory ordinal selects position 1. A stored value matching no entry
        // returns -1, and the dialog then falls back to position 0, Enabled.
        var which = usages.indexOfFirst { it.ordinal == GeneralHelper.general.chemicalDepotUsage }
        if (which == -1) which = 0
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Chemical Depot Usage")
        // Tapping an item only records the index in which; nothing is saved until the OK button's
        // handler runs.
        builder.setSingleChoiceItems (usagesArray, which) { _: DialogInterface, i: Int ->
            which = i
        }
        // The OK handler shows the chosen usage on screen right away and saves its ordinal, so
        // reordering the ChemicalDepotUsage constants would change what existing stored numbers
        // mean.
        builder.setNegativeButton("OK") { dialogInterface: DialogInterface, _: Int ->
            val usage = usages[which]
            val chemicalDepotUsageTextView : TextView = findViewById(R.id.chemical_depot_usage_text_view)
            chemicalDepotUsageTextView.text = usage.string()
            GeneralHelper.general.update(hashMapOf("chemicalDepotUsage" to usage.ordinal))
            dialogInterface.dismiss()
        }
        // Cancel only dismisses the dialog, leaving both the label and the stored value unchanged.
        builder.setPositiveButton("Cancel") { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Follows the same pattern as selectChemicalDepotUsage with two providers: the parallel arrays
     * must keep the same order, and a stored ordinal matching neither entry starts the dialog on
     * position 0, IbmWeather.
     */
    private fun selectDefaultWeatherProvider() {                                                                            // Service Providers
        val weatherProviders = arrayOf(DefaultWeatherProvider.IbmWeather, DefaultWeatherProvider.UserDefined)
        val weatherProvidersArray = arrayOf(DefaultWeatherProvider.IbmWeather.string(), DefaultWeatherProvider.UserDefined.string())
        var which = weatherProviders.indexOfFirst { it.ordinal == GeneralHelper.general.defaultWeatherProvider }
        if (which == -1) which = 0
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Default Weather Provider")
        builder.setSingleChoiceItems (weatherProvidersArray, which) { _: DialogInterface, i: Int ->
            which = i
        }
        // The OK handler updates both the label and the icon before saving the provider's ordinal,
        // matching how onCreate filled the two views from defaultWeatherProvider().
        builder.setNegativeButton("OK") { dialogInterface: DialogInterface, _: Int ->
            val weatherProvider = weatherProviders[which]
            val weatherProviderTextView : TextView = findViewById(R.id.default_weather_provider_text_view)
            val weatherProviderImageView : ImageView = findViewById(R.id.default_weather_provider_image_view)
            weatherProviderTextView.text = weatherProvider.string()
            weatherProviderImageView.setImageResource(weatherProvider.icon())
            GeneralHelper.general.update(hashMapOf("defaultWeatherProvider" to weatherProvider.ordinal))
            dialogInterface.dismiss()
        }
        builder.setPositiveButton("Cancel") { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Asks for confirmation before deleting; nothing is written unless the Delete button is
     * pressed.
     */
    private fun deleteSubscription() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Delete Subscriber")
        builder.setMessage("Are you sure you wish to delete this subscriber?\n\nThis action cannot be undone")
        builder.setNegativeButton("Cancel") { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }
        builder.setPositiveButton("Delete") { dialogInterface: DialogInterface, _: Int ->
            ref.child("subscriber/${GeneralHelper.subscription.id}/delete/${GeneralHelper.user.id}").setValue("DeleteThisSubscriber")
            GeneralHelper.user.signOut(applicationContext)
            dialogInterface.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Pressing home finishes the activity, but the handler still falls through to the superclass
     * and returns its result rather than returning true itself.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
