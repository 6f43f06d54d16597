/*
 * Runs the main screen: one fragment container that swaps between a home screen and many list
 * screens, with a navigation drawer, a bottom navigation bar whose items open choice sheets, and a
 * floating add button. Every list change goes through showFragment, which records the fragment it
 * shows and that fragment's ActionType. fabClicked reads that pair to pick the detail activity or
 * add dialog a tap opens, and onSaveInstanceState keeps the action across recreation. List
 * fragments report a tapped row through their listener interfaces, and open turns each report into
 * an Intent for the matching detail activity. On a first launch the home screen is shown and the
 * terms and privacy agreements are checked in turn.
 */
package com.milenia.farmsimple.general

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.annotation.ColorRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityMainBinding
import com.milenia.farmsimple.databinding.NavHeaderMainBinding
import com.milenia.farmsimple.home.ActionType
import com.milenia.farmsimple.home.ActivitiesListDialogFragment
import com.milenia.farmsimple.home.HomeFragment
import com.milenia.farmsimple.home.InventoryListDialogFragment
import com.milenia.farmsimple.home.JobsListDialogFragment
import com.milenia.farmsimple.home.PersonnelListDialogFragment
import com.milenia.farmsimple.inventory.chemicals.ChemicalInventoryDetailActivity
import com.milenia.farmsimple.inventory.chemicals.ChemicalTicketDetailActivity
import com.milenia.farmsimple.inventory.chemicals.ChemicalsFragment
import com.milenia.farmsimple.inventory.chemicals.IngoingChemicalTicketFragment
import com.milenia.farmsimple.inventory.chemicals.OutgoingChemicalTicketFragment
import com.milenia.farmsimple.inventory.chemicals.StocktakeChemicalTicketFragment
import com.milenia.farmsimple.inventory.fertilisers.FertiliserInventoryDetailActivity
import com.milenia.farmsimple.inventory.fertilisers.FertiliserTicketDetailActivity
import com.milenia.farmsimple.inventory.fertilisers.FertilisersFragment
import com.milenia.farmsimple.inventory.fertilisers.IngoingFertiliserTicketFragment
import com.milenia.farmsimple.inventory.fertilisers.OutgoingFertiliserTicketFragment
import com.milenia.farmsimple.inventory.fertilisers.StocktakeFertiliserTicketFragment
import com.milenia.farmsimple.inventory.fuel.FuelFragment
import com.milenia.farmsimple.inventory.fuel.FuelTankInventoryDetailActivity
import com.milenia.farmsimple.inventory.fuel.FuelTicketDetailActivity
import com.milenia.farmsimple.inventory.fuel.TransferFuelTicketFragment
import com.milenia.farmsimple.inventory.grain.ContractDetailActivity
import com.milenia.farmsimple.inventory.grain.GrainFragment
import com.milenia.farmsimple.inventory.grain.GrainSiloDetailActivity
import com.milenia.farmsimple.inventory.grain.GrainUnassignedDetailActivity
import com.milenia.farmsimple.inventory.grain.IngoingGrainDetailFragment
import com.milenia.farmsimple.inventory.grain.OutgoingGrainDetailFragment
import com.milenia.farmsimple.inventory.grain.TicketDetailActivity
import com.milenia.farmsimple.inventory.grain.TransferGrainDetailFragment
import com.milenia.farmsimple.inventory.water.IngoingWaterTicketFragment
import com.milenia.farmsimple.inventory.water.OutgoingWaterTicketFragment
import com.milenia.farmsimple.inventory.water.TransferWaterTicketFragment
import com.milenia.farmsimple.inventory.water.WaterFragment
import com.milenia.farmsimple.inventory.water.WaterStorageInventoryDetailActivity
import com.milenia.farmsimple.inventory.water.WaterTicketDetailActivity
import com.milenia.farmsimple.jobs.equipmentInspections.EquipmentInspectionDetailActivity
import com.milenia.farmsimple.jobs.equipmentInspections.EquipmentInspectionDetailFragment
import com.milenia.farmsimple.jobs.equipmentInspections.EquipmentInspectionFragment
import com.milenia.farmsimple.jobs.jobs.JobDetailActivity
import com.milenia.farmsimple.jobs.jobs.JobFragment
import com.milenia.farmsimple.jobs.pumpReadings.PumpReadingDetailActivity
import com.milenia.farmsimple.jobs.pumpReadings.PumpReadingDetailFragment
import com.milenia.farmsimple.jobs.pumpReadings.PumpReadingFragment
import com.milenia.farmsimple.jobs.purchaseOrders.PurchaseDetailActivity
import com.milenia.farmsimple.jobs.purchaseOrders.PurchaseFragment
import com.milenia.farmsimple.livestockActivities.grazing.GrazingDetailActivity
import com.milenia.farmsimple.livestockActivities.grazing.GrazingFragment
import com.milenia.farmsimple.livestockActivities.vet.VetDetailActivity
import com.milenia.farmsimple.livestockActivities.vet.VetFragment
import com.milenia.farmsimple.login.AcceptPrivacyPolicyFragment
import com.milenia.farmsimple.login.AcceptTermsOfUseFragment
import com.milenia.farmsimple.login.LoginActivity
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.SoilTest
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.activities.VetTreatment
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.assets.FuelTank
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.assets.WaterStorage
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketOperator
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.inventory.WaterTicket
import com.milenia.farmsimple.models.jobs.EquipmentInspection
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.PumpReading
import com.milenia.farmsimple.models.jobs.PurchaseOrder
import com.milenia.farmsimple.models.personnel.Induction
import com.milenia.farmsimple.models.personnel.Qualification
import com.milenia.farmsimple.models.personnel.ToolboxMeeting
import com.milenia.farmsimple.paddockActivities.harvest.HarvestDetailActivity
import com.milenia.farmsimple.paddockActivities.harvest.HarvestFragment
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationDetailActivity
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationFragment
import com.milenia.farmsimple.paddockActivities.maintenance.MaintenanceDetailActivity
import com.milenia.farmsimple.paddockActivities.maintenance.MaintenanceFragment
import com.milenia.farmsimple.paddockActivities.planting.PlantingDetailActivity
import com.milenia.farmsimple.paddockActivities.planting.PlantingFragment
import com.milenia.farmsimple.paddockActivities.soilTesting.SoilTestDetailActivity
import com.milenia.farmsimple.paddockActivities.soilTesting.SoilTestFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogDetailActivity
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogFragment
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingDetailActivity
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingFragment
import com.milenia.farmsimple.personnel.inductions.InductionDetailActivity
import com.milenia.farmsimple.personnel.inductions.InductionDetailFragment
import com.milenia.farmsimple.personnel.inductions.InductionsFragment
import com.milenia.farmsimple.personnel.qualifications.QualificationsDetailActivity
import com.milenia.farmsimple.personnel.qualifications.QualificationsFragment
import com.milenia.farmsimple.personnel.timesheets.TimesheetFragment
import com.milenia.farmsimple.personnel.timesheets.TimesheetSubmitAction
import com.milenia.farmsimple.personnel.timesheets.TimesheetSubmitFragment
import com.milenia.farmsimple.personnel.toolboxMeetings.ToolboxMeetingsDetailActivity
import com.milenia.farmsimple.personnel.toolboxMeetings.ToolboxMeetingsFragment
import com.milenia.farmsimple.settings.SettingsActivity
import com.milenia.farmsimple.utils.GeneralHelper
import java.util.Date

/**
 * The hub after sign-in: drawer, bottom navigation and the FAB around one fragment container.
 * Each list fragment calls back through its OnListFragmentInteractionListener to open a record,
 * and the FAB adds a record of the kind on screen.
 */
class MainActivity : BaseActivity(),
    JobFragment.OnListFragmentInteractionListener,
    EquipmentInspectionFragment.OnListFragmentInteractionListener,
    PumpReadingFragment.OnListFragmentInteractionListener,
    PurchaseFragment.OnListFragmentInteractionListener,
    SprayLogFragment.OnListFragmentInteractionListener,
    PlantingFragment.OnListFragmentInteractionListener,
    SpreadingFragment.OnListFragmentInteractionListener,
    HarvestFragment.OnListFragmentInteractionListener,
    MaintenanceFragment.OnListFragmentInteractionListener,
    IrrigationFragment.OnListFragmentInteractionListener,
    SoilTestFragment.OnListFragmentInteractionListener,
    GrazingFragment.OnListFragmentInteractionListener,
    VetFragment.OnListFragmentInteractionListener,
    GrainFragment.OnListFragmentInteractionListener,
    ChemicalsFragment.OnListFragmentInteractionListener,
    FertilisersFragment.OnListFragmentInteractionListener,
    FuelFragment.OnListFragmentInteractionListener,
    WaterFragment.OnListFragmentInteractionListener,
    InductionsFragment.OnListFragmentInteractionListener,
    QualificationsFragment.OnListFragmentInteractionListener,
    ToolboxMeetingsFragment.OnListFragmentInteractionListener,
    TimesheetSubmitFragment.OnFragmentInteractionListener {

    /**
     * Set in onCreate before anything reads it, so every other method assumes onCreate has already
     * run.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Used by onDrawerItemSelected and navigateTo to check items directly, because
     * onBottomItemSelected returns false for every item except home.
     */
    private lateinit var bottomNavigation: BottomNavigationView

    // The kind of record on screen decides what the FAB adds
    private var shownAction: ActionType? = null
    /**
     * The fragment last passed to showFragment, or the container's current fragment after
     * recreation. The Grain and Water branches of fabClicked cast it to ask which tab is showing,
     * and onFragmentInteraction passes timesheet actions to it.
     */
    private var shownFragment: Fragment? = null

    /**
     * Builds the views and wires the drawer, the bottom bar and the FAB. Then it either shows home
     * and checks the agreements on a first launch, or takes back the saved action and fragment
     * after recreation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The toolbar must be set as the action bar before the drawer toggle below attaches to it.
        setSupportActionBar(binding.appBarMain.toolbar)

        // The toggle puts the drawer icon on the toolbar. syncState makes that icon match whether
        // the drawer is open when the activity starts.
        val toggle = ActionBarDrawerToggle(this, binding.drawerLayout, binding.appBarMain.toolbar, R.string.open, R.string.close)
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        // The drawer closes before the item is handled, so a screen change or a new activity is
        // not hidden behind an open drawer.
        binding.navView.setNavigationItemSelectedListener { item ->
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            onDrawerItemSelected(item)
        }

        // The drawer header is the navigation view's first header view. It shows the subscriber
        // name, the user's name and the user's permissions, all read from GeneralHelper each time
        // the activity is created.
        val header = NavHeaderMainBinding.bind(binding.navView.getHeaderView(0))
        header.navHeaderCurrentSubName.text = GeneralHelper.general.name
        header.navHeaderCurrentUserName.text = GeneralHelper.user.name()
        header.navHeaderCurrentUserPermissions.text = GeneralHelper.user.permissions().string()
        // versionName comes from this app's own package info. Flag 0 asks for no extra package
        // details.
        binding.navFooterVersion.text = "Version ${packageManager.getPackageInfo(packageName, 0).versionName}"

        bottomNavigation = findViewById(R.id.bottom_navigation)
        // Each tap on a bottom item is routed to onBottomItemSelected, whose return value decides
        // whether the bar marks that item as selected.
        bottomNavigation.setOnItemSelectedListener { item -> onBottomItemSelected(item) }
        // The FAB's effect is decided at tap time from shownAction, so the same button adds a
        // different record on each list screen.
        binding.appBarMain.fab.setOnClickListener { fabClicked() }

        // A null bundle means a first creation. Home is shown and the agreement dialogs are
        // checked only then, so a rotation neither resets the screen nor asks again.
        if (savedInstanceState == null) {
            showHomeFragment()
            checkAgreements()
        } else {
            // The action was saved as the enum name and is rebuilt with valueOf. A missing key,
            // which is what home or timesheets save, leaves shownAction null, so the FAB still
            // does nothing there.
            shownAction = savedInstanceState.getString("shown_action")?.let { ActionType.valueOf(it) }
            // The fragment manager restores the fragment that was in the container on its own.
            // Looking it up by id points shownFragment at that restored instance instead of
            // creating a new one.
            shownFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        }

        // A PDF shared into the app was copied to the app's files by SplashActivity; show them
        val loginMessage = intent.getStringExtra(LoginActivity.ARG_LOGIN_MESSAGE) ?: ""
        // A missing extra becomes an empty string through the elvis operator, so the file browser
        // opens only when the login step passed a non-empty message.
        if (loginMessage.isNotEmpty()) startActivity(Intent(this, FileBrowserActivity::class.java))
    }

    /**
     * Back closes an open drawer first. Only when the drawer is closed does it fall through to the
     * default behaviour.
     */
    override fun onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Only the action name is saved here, because the fragment itself is saved and restored by the
     * fragment manager. A null action is stored as a null string.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("shown_action", shownAction?.name)
    }

    /**
     * The subscriber agrees to the current terms of use, then the current privacy policy, once each.
     * Declining either signs out.
     */
    private fun checkAgreements() {
        // The settings hold the ids of the current documents, and the subscriber record holds the
        // ids last agreed to. A dialog is due whenever the two ids differ.
        val common = GeneralHelper.commonSettings
        val general = GeneralHelper.general
        // An empty current id skips that document entirely. For example, a current terms id of
        // "T2" against an agreed id of "T1" shows the terms dialog. Because of the else-if,
        // privacy is not looked at until the terms ids match.
        if (common.currentTermsId.isNotEmpty() && general.termsAgreedId != common.currentTermsId) {
            AcceptTermsOfUseFragment(object : AcceptTermsOfUseFragment.OnTermsAcceptedListener {
                override fun onTermsAcceptedChange(accepted: Boolean) = agreementAnswered(accepted)
            }).show(supportFragmentManager, "dialog")
        } else if (common.currentPrivacyId.isNotEmpty() && general.privacyAgreedId != common.currentPrivacyId) {
            // The privacy dialog is shown under the same "dialog" tag as the terms dialog, and its
            // answer goes through the same handler.
            AcceptPrivacyPolicyFragment(object : AcceptPrivacyPolicyFragment.OnPrivacyPolicyAcceptedListener {
                override fun onPrivacyPolicyAcceptedChange(accepted: Boolean) = agreementAnswered(accepted)
            }).show(supportFragmentManager, "dialog")
        }
    }

    /**
     * Handles the answer from either agreement dialog. The same path serves both documents, so the
     * next step depends only on the stored ids.
     */
    private fun agreementAnswered(accepted: Boolean) {
        if (accepted) {
            // Running the check again, rather than opening the privacy dialog directly, picks the
            // next dialog from the stored ids. If termsAgreedId still differs from the current id,
            // the terms dialog appears again.
            checkAgreements()
        } else {
            // Declining either document signs the user out and closes this activity.
            GeneralHelper.user.signOut(this)
            finish()
        }
    }

    /**
     * Home is handled in place. Settings, switch client and files open their own activities over
     * this one, and sign out ends the session and closes the activity.
     */
    private fun onDrawerItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_home -> {
                // The bottom bar's home item is checked here, so the bar matches the drawer
                // choice, as it would if home had been picked on the bar itself.
                bottomNavigation.menu.findItem(R.id.nav_home).isChecked = true
                showHomeFragment()
            }
            R.id.nav_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.nav_switch_client -> startActivity(Intent(this, SwitchClientActivity::class.java))
            R.id.nav_files -> startActivity(Intent(this, FileBrowserActivity::class.java))
            R.id.nav_sign_out -> {
                GeneralHelper.user.signOut(this)
                finish()
            }
        }
        // Returning true tells the navigation view that the tapped item counts as selected, for
        // every id including ones not matched above.
        return true
    }

    /**
     * Only home switches the screen straight away. The other four items open a sheet, and the
     * screen changes only after a list is picked from it.
     */
    private fun onBottomItemSelected(item: MenuItem): Boolean {
        // The lists open from bottom sheets; the listeners check the item once a list is picked
        when (item.itemId) {
            R.id.nav_home -> {
                showHomeFragment()
                // True lets the bar mark home as selected at once, since there is no sheet to wait
                // for.
                return true
            }
            // Each listener gets the tapped menu item and this activity. That lets it check the
            // item and call this activity's show methods once the user picks a list.
            R.id.nav_activities -> ActivitiesListDialogFragment(ActivitiesDialogActionListener(item, this)).show(supportFragmentManager, "dialog")
            R.id.nav_jobs -> JobsListDialogFragment(JobsDialogActionListener(item, this)).show(supportFragmentManager, "dialog")
            R.id.nav_inventory -> InventoryListDialogFragment(InventoryDialogActionListener(item, this)).show(supportFragmentManager, "dialog")
            // The personnel sheet is handled inline instead of through a separate listener class,
            // and maps the sheet's actions to the four personnel lists.
            R.id.nav_personnel -> PersonnelListDialogFragment(object : PersonnelListDialogFragment.OnActionSelectedListener {
                override fun onActionSelected(action: ActionType) {
                    // The item is checked before the when below, so any action the sheet reports
                    // checks personnel, even one that the else branch ignores.
                    item.isChecked = true
                    when (action) {
                        ActionType.Timesheets -> showTimesheetsFragment()
                        ActionType.Inductions -> showInductionsFragment()
                        ActionType.Qualifications -> showQualificationsFragment()
                        ActionType.ToolboxMeetings -> showToolboxMeetingsFragment()
                        else -> {}
                    }
                }
            }).show(supportFragmentManager, "dialog")
        }
        // False keeps the bar's current selection for now. If the sheet is closed without a
        // choice, the previously checked item stays checked.
        return false
    }

    // region FAB
    fun setFabVisibility(visibility: Int) {
        // Public so that the list fragments can show or hide the FAB themselves. showFragment sets
        // a starting value each time it switches lists.
        binding.appBarMain.fab.visibility = visibility
    }

    /**
     * Takes a colour resource id, not a colour value. The id is resolved against this activity's
     * theme and applied as a single-colour tint for every state.
     */
    fun setFabColour(@ColorRes colour: Int) {
        binding.appBarMain.fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, colour))
    }

    /**
     * showFragment turns the FAB back on for each new list, so a list that disables it only
     * affects itself.
     */
    fun setFabEnabled(enabled: Boolean) {
        binding.appBarMain.fab.isEnabled = enabled
    }

    /**
     * Dispatches on shownAction. Most actions start a detail activity with no extras; the rest
     * open an add dialog or first ask for a ticket type. Any action not listed here, including
     * SoilTest and a null action, makes the tap do nothing.
     */
    private fun fabClicked() {
        when (shownAction) {
            ActionType.Jobs -> startActivity(Intent(this, JobDetailActivity::class.java))
            // These two add through their detail fragment's dialog, which saves on OK
            ActionType.EquipmentInspection -> EquipmentInspectionDetailFragment.newInstance(EquipmentInspection().apply {
                // The new record is filled in with the signed-in user as operator before the
                // dialog opens, so the form starts with those fields set.
                operatorId = GeneralHelper.user.id
                operatorName = GeneralHelper.user.name()
                // The creation time is stored in seconds as a Double. For example, 1500 ms becomes
                // 1.5.
                createdDate = Date().time / 1000.0
            }).show(supportFragmentManager, "dialog")
            ActionType.PumpReading -> PumpReadingDetailFragment.newInstance(PumpReading().apply {
                operatorId = GeneralHelper.user.id
                operatorName = GeneralHelper.user.name()
                createdDate = Date().time / 1000.0
            }).show(supportFragmentManager, "dialog")
            ActionType.PurchaseOrders -> startActivity(Intent(this, PurchaseDetailActivity::class.java))
            ActionType.Spraying -> startActivity(Intent(this, SprayLogDetailActivity::class.java))
            ActionType.Planting -> startActivity(Intent(this, PlantingDetailActivity::class.java))
            ActionType.Spreading -> startActivity(Intent(this, SpreadingDetailActivity::class.java))
            ActionType.Harvest -> startActivity(Intent(this, HarvestDetailActivity::class.java))
            ActionType.Maintenance -> startActivity(Intent(this, MaintenanceDetailActivity::class.java))
            ActionType.Irrigation -> startActivity(Intent(this, IrrigationDetailActivity::class.java))
            ActionType.Grazing -> startActivity(Intent(this, GrazingDetailActivity::class.java))
            ActionType.Vet -> startActivity(Intent(this, VetDetailActivity::class.java))
            // Inductions open their detail dialog with an empty Induction, unlike the other record
            // types, which are prefilled with the operator and time.
            ActionType.Inductions -> InductionDetailFragment.newInstance(Induction()).show(supportFragmentManager, "dialog")
            ActionType.Qualifications -> startActivity(Intent(this, QualificationsDetailActivity::class.java))
            ActionType.ToolboxMeetings -> startActivity(Intent(this, ToolboxMeetingsDetailActivity::class.java))
            // Grain has more than one tab, so the choice between a contract and a ticket, and
            // which kind of ticket, is left to addGrainRecord.
            ActionType.Grain -> addGrainRecord()
            // Fuel's FAB shows on its Transfer tab; tickets in and out are added from a tank's screen
            ActionType.Fuel -> addTicketDialog(TransferFuelTicketFragment())
            // The chooser lists ingoing, outgoing and stocktake. The else branch catches
            // Stocktake, since only these three types can come back from this array.
            ActionType.Chemicals -> chooseTicketType(arrayOf(TicketType.Ingoing, TicketType.Outgoing, TicketType.Stocktake)) {
                addTicketDialog(when (it) {
                    TicketType.Ingoing -> IngoingChemicalTicketFragment()
                    TicketType.Outgoing -> OutgoingChemicalTicketFragment()
                    else -> StocktakeChemicalTicketFragment()
                })
            }
            ActionType.Fertilisers -> chooseTicketType(arrayOf(TicketType.Ingoing, TicketType.Outgoing, TicketType.Stocktake)) {
                addTicketDialog(when (it) {
                    TicketType.Ingoing -> IngoingFertiliserTicketFragment()
                    TicketType.Outgoing -> OutgoingFertiliserTicketFragment()
                    else -> StocktakeFertiliserTicketFragment()
                })
            }
            // Water asks its fragment which tab is showing. This relies on shownFragment being the
            // WaterFragment shown for this action.
            ActionType.Water -> {
                // On the transfer tab a transfer ticket opens straight away. Other tabs offer only
                // ingoing and outgoing.
                if ((shownFragment as WaterFragment).showingTransferTickets()) addTicketDialog(TransferWaterTicketFragment())
                else chooseTicketType(arrayOf(TicketType.Ingoing, TicketType.Outgoing)) {
                    if (it == TicketType.Ingoing) addTicketDialog(IngoingWaterTicketFragment())
                    else OutgoingWaterTicketFragment.newInstance(WaterTicket().apply {
                        // Outgoing water tickets are built here, marked outgoing and dated in
                        // seconds with the current operator. Ingoing ones go through
                        // addTicketDialog and build their own ticket.
                        type = TicketType.Outgoing
                        date = Date().time / 1000.0
                        operatorId = GeneralHelper.user.id
                        operatorName = GeneralHelper.user.name()
                    }, false).show(supportFragmentManager, "dialog")
                }
            }
            else -> {}
        }
    }

    /**
     * New chemical, fertiliser and water tickets open as add dialogs; given no ticket, each builds a
     * new one of its own type.
     */
    private fun addTicketDialog(fragment: DialogFragment) {
        // Every argument is replaced by these two keys. A null item id and a false read-only flag
        // are what tell the dialog to create a new ticket. The arguments are set before show,
        // while the fragment is not yet added.
        fragment.arguments = bundleOf("item_id" to null, "read_only" to false)
        // All the add dialogs share the "dialog" tag with the agreement and bottom sheet dialogs.
        fragment.show(supportFragmentManager, "dialog")
    }

    /**
     * Shows an "Add Ticket" list built from the given types, and calls onChosen with the type that
     * was tapped. Cancel only dismisses, so onChosen is never called.
     */
    private fun chooseTicketType(types: Array<TicketType>, onChosen: (TicketType) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle("Add Ticket")
            .setItems(types.map { it.longString() }.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                // The tapped row index points back into the same array. With Ingoing and Outgoing,
                // tapping the second row gives which = 1, which is Outgoing. The labels must
                // therefore stay in the array's order.
                onChosen(types[which])
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .create().show()
    }

    /**
     * New grain tickets open as dialogs, as from the unassigned tickets screen; the contracts tab
     * adds a contract.
     */
    private fun addGrainRecord() {
        // Relies on shownFragment being the GrainFragment shown for the Grain action.
        val grainFragment = shownFragment as GrainFragment
        // The contracts tab takes priority over the tab checks below, and opens a blank contract
        // screen instead of any ticket dialog.
        if (grainFragment.showingContracts()) {
            startActivity(Intent(this, ContractDetailActivity::class.java))
            return
        }
        // Builds a new grain ticket with the date in seconds, the current user added as its
        // operator and the chosen type. It then opens the dialog for that type, and the else
        // branch covers Transfer. Its type matches onChosen, so it can be passed to
        // chooseTicketType directly.
        val addTicket = { type: TicketType ->
            val ticket = Ticket()
            ticket.date = Date().time.toDouble() / 1000
            ticket.appendOperator(TicketOperator(GeneralHelper.user.id, GeneralHelper.user.name()))
            ticket.type = type
            when (type) {
                // Each dialog gets the prefilled ticket and false as its second argument, the same
                // way the unassigned tickets screen opens them.
                TicketType.Ingoing -> IngoingGrainDetailFragment.newInstance(ticket, false).show(supportFragmentManager, "dialog")
                TicketType.Outgoing -> OutgoingGrainDetailFragment.newInstance(ticket, false).show(supportFragmentManager, "dialog")
                else -> TransferGrainDetailFragment.newInstance(ticket, false).show(supportFragmentManager, "dialog")
            }
        }
        // The transfer tab skips the chooser. Other ticket tabs offer ingoing or outgoing.
        if (grainFragment.showingTransferTickets()) addTicket(TicketType.Transfer)
        else chooseTicketType(arrayOf(TicketType.Ingoing, TicketType.Outgoing), addTicket)
    }

    // endregion

    // region Showing the lists
    private fun showFragment(fragment: Fragment, action: ActionType?, title: String) {
        // The action and the fragment are recorded before the transaction, so a FAB tap right
        // after a switch already acts for the new list.
        shownAction = action
        shownFragment = fragment
        setActivityTitle(title)
        // Each list sets the FAB up for itself once it has loaded
        setFabEnabled(true)
        // A null action, used for home and timesheets, hides the FAB entirely. Any other action
        // shows it, enabled, until the list adjusts it.
        setFabVisibility(if (action == null) View.GONE else View.VISIBLE)
        // replace removes whatever was in the container. commit schedules the change rather than
        // running it at once, so the new fragment may not be attached yet when this method
        // returns.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    /**
     * Each show method builds a fresh fragment instance, so choosing the list on screen again
     * reloads it rather than reusing the old one.
     */
    fun showHomeFragment() = showFragment(HomeFragment.newInstance(), null, "Home")
    fun showJobsFragment() = showFragment(JobFragment.newInstance(), ActionType.Jobs, "Job Tracker")
    fun showEquipmentInspectionFragment() = showFragment(EquipmentInspectionFragment.newInstance(), ActionType.EquipmentInspection, "Equipment Inspections")
    fun showPumpReadingFragment() = showFragment(PumpReadingFragment.newInstance(), ActionType.PumpReading, "Pump Readings")
    fun showPurchaseOrdersFragment() = showFragment(PurchaseFragment.newInstance(), ActionType.PurchaseOrders, "Purchase Orders")
    fun showSprayLogsFragment() = showFragment(SprayLogFragment.newInstance(), ActionType.Spraying, "Spray Logs")
    fun showPlantingsFragment() = showFragment(PlantingFragment.newInstance(), ActionType.Planting, "Planting")
    fun showSpreadingRecordsFragment() = showFragment(SpreadingFragment.newInstance(), ActionType.Spreading, "Spreading")
    fun showHarvestsFragment() = showFragment(HarvestFragment.newInstance(), ActionType.Harvest, "Harvest")
    fun showMaintenanceRecordsFragment() = showFragment(MaintenanceFragment.newInstance(), ActionType.Maintenance, "Paddock Maintenance")
    fun showIrrigationRecordsFragment() = showFragment(IrrigationFragment.newInstance(), ActionType.Irrigation, "Irrigation")
    fun showSoilTestRecordsFragment() = showFragment(SoilTestFragment.newInstance(), ActionType.SoilTest, "Soil Tests")
    fun showLivestockGrazingFragment() = showFragment(GrazingFragment.newInstance(), ActionType.Grazing, "Grazing")
    fun showLivestockVetFragment() = showFragment(VetFragment.newInstance(), ActionType.Vet, "Vet Treatments")
    fun showGrainInventoryFragment() = showFragment(GrainFragment.newInstance(), ActionType.Grain, "Grain")
    fun showChemicalsInventoryFragment() = showFragment(ChemicalsFragment.newInstance(), ActionType.Chemicals, "Chemicals")
    fun showFertiliserInventoryFragment() = showFragment(FertilisersFragment.newInstance(), ActionType.Fertilisers, "Fertilisers")
    fun showFuelInventoryFragment() = showFragment(FuelFragment.newInstance(), ActionType.Fuel, "Fuel")
    fun showWaterInventoryFragment() = showFragment(WaterFragment.newInstance(), ActionType.Water, "Water")
    /**
     * Timesheets pass a null action, so the FAB is hidden there and fabClicked would ignore a tap.
     */
    fun showTimesheetsFragment() = showFragment(TimesheetFragment.newInstance(), null, "Timesheets")
    fun showInductionsFragment() = showFragment(InductionsFragment.newInstance(), ActionType.Inductions, "Inductions")
    fun showQualificationsFragment() = showFragment(QualificationsFragment.newInstance(), ActionType.Qualifications, "Qualifications")
    fun showToolboxMeetingsFragment() = showFragment(ToolboxMeetingsFragment.newInstance(), ActionType.ToolboxMeetings, "Toolbox Meetings")

    /**
     * The navigateTo methods open a list from elsewhere (the home screen) and check its bottom
     * navigation item, as picking it from that item's sheet does.
     */
    private fun navigateTo(itemId: Int, show: () -> Unit) {
        // The item is checked first, because showFragment does not touch the bottom bar. Without
        // this, the bar would keep showing the previous section.
        bottomNavigation.menu.findItem(itemId).isChecked = true
        show()
    }

    /**
     * The job tracker, equipment inspections, pump readings and purchase orders all sit under the
     * jobs item.
     */
    fun navigateToJobTracker() = navigateTo(R.id.nav_jobs) { showJobsFragment() }
    fun navigateToEquipmentInspection() = navigateTo(R.id.nav_jobs) { showEquipmentInspectionFragment() }
    fun navigateToPumpReading() = navigateTo(R.id.nav_jobs) { showPumpReadingFragment() }
    fun navigateToPurchaseOrders() = navigateTo(R.id.nav_jobs) { showPurchaseOrdersFragment() }
    /**
     * Paddock activities and livestock activities share the activities item. Soil tests are opened
     * from here as well.
     */
    fun navigateToSprayLogs() = navigateTo(R.id.nav_activities) { showSprayLogsFragment() }
    fun navigateToPlantings() = navigateTo(R.id.nav_activities) { showPlantingsFragment() }
    fun navigateToSpreadingRecords() = navigateTo(R.id.nav_activities) { showSpreadingRecordsFragment() }
    fun navigateToHarvests() = navigateTo(R.id.nav_activities) { showHarvestsFragment() }
    fun navigateToMaintenanceRecords() = navigateTo(R.id.nav_activities) { showMaintenanceRecordsFragment() }
    fun navigateToIrrigationRecords() = navigateTo(R.id.nav_activities) { showIrrigationRecordsFragment() }
    fun navigateToSoilTestRecords() = navigateTo(R.id.nav_activities) { showSoilTestRecordsFragment() }
    fun navigateToLivestockGrazing() = navigateTo(R.id.nav_activities) { showLivestockGrazingFragment() }
    fun navigateToLivestockVetRecords() = navigateTo(R.id.nav_activities) { showLivestockVetFragment() }
    fun navigateToGrainInventory() = navigateTo(R.id.nav_inventory) { showGrainInventoryFragment() }
    fun navigateToChemicalsInventory() = navigateTo(R.id.nav_inventory) { showChemicalsInventoryFragment() }
    fun navigateToFertiliserInventory() = navigateTo(R.id.nav_inventory) { showFertiliserInventoryFragment() }
    fun navigateToFuelInventory() = navigateTo(R.id.nav_inventory) { showFuelInventoryFragment() }
    fun navigateToWaterInventory() = navigateTo(R.id.nav_inventory) { showWaterInventoryFragment() }
    fun navigateToTimesheets() = navigateTo(R.id.nav_personnel) { showTimesheetsFragment() }
    fun navigateToInductions() = navigateTo(R.id.nav_personnel) { showInductionsFragment() }
    fun navigateToQualifications() = navigateTo(R.id.nav_personnel) { showQualificationsFragment() }
    fun navigateToToolboxMeetings() = navigateTo(R.id.nav_personnel) { showToolboxMeetingsFragment() }
    // endregion

    // region Opening a record from a list
    private fun open(activity: Class<*>, vararg extras: Pair<String, Any?>) {
        // Builds an Intent for the given activity and adds each extra that is Parcelable, a String
        // or a Boolean. Any other value, including null, is left out, so the detail activity then
        // finds no extra under that key.
        val intent = Intent(this, activity)
        for ((key, value) in extras) {
            // Parcelable is tested first. A String or Boolean never matches it, so the order does
            // not change which putExtra overload is used.
            when (value) {
                is android.os.Parcelable -> intent.putExtra(key, value)
                is String -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
            }
        }
        // The detail activity is started on top of this one, so returning from it comes back to
        // the same list.
        startActivity(intent)
    }

    /**
     * A null job matches no branch in open, so the job screen starts with no job extra at all.
     */
    override fun onListFragmentInteraction(item: Job?) = open(JobDetailActivity::class.java, JobDetailActivity.ARG_JOB to item)
    override fun onListFragmentInteraction(record: EquipmentInspection) = open(EquipmentInspectionDetailActivity::class.java, EquipmentInspectionDetailActivity.ARG_EQUIPMENT_INSPECTION_ID to record)
    override fun onListFragmentInteraction(record: PumpReading) = open(PumpReadingDetailActivity::class.java, PumpReadingDetailActivity.ARG_PUMP_READING_ID to record)
    override fun onListFragmentInteraction(record: PurchaseOrder) = open(PurchaseDetailActivity::class.java, PurchaseDetailActivity.ARG_PURCHASE_ORDER to record)
    override fun onListFragmentInteraction(sprayLog: SprayLog) = open(SprayLogDetailActivity::class.java, SprayLogDetailActivity.ARG_SPRAY_LOG to sprayLog)
    override fun onListFragmentInteraction(record: Planting) = open(PlantingDetailActivity::class.java, PlantingDetailActivity.ARG_PLANTING_RECORD to record)
    override fun onListFragmentInteraction(record: Spreading) = open(SpreadingDetailActivity::class.java, SpreadingDetailActivity.ARG_SPREADING_RECORD to record)
    override fun onListFragmentInteraction(record: Harvest) = open(HarvestDetailActivity::class.java, HarvestDetailActivity.ARG_HARVEST_RECORD to record)
    override fun onListFragmentInteraction(item: Maintenance) = open(MaintenanceDetailActivity::class.java, MaintenanceDetailActivity.ARG_MAINTENANCE_RECORD to item)
    override fun onListFragmentInteraction(record: Irrigation) = open(IrrigationDetailActivity::class.java, IrrigationDetailActivity.ARG_IRRIGATION_RECORD to record)
    /**
     * Soil tests, grazing and toolbox meetings also accept a null record, which open likewise
     * leaves out of the Intent.
     */
    override fun onListFragmentInteraction(record: SoilTest?) = open(SoilTestDetailActivity::class.java, SoilTestDetailActivity.ARG_SOIL_TEST to record)
    override fun onListFragmentInteraction(record: Grazing?) = open(GrazingDetailActivity::class.java, GrazingDetailActivity.ARG_GRAZING_RECORD to record)
    override fun onListFragmentInteraction(record: VetTreatment) = open(VetDetailActivity::class.java, VetDetailActivity.ARG_VET_TREATMENT to record)
    override fun onListFragmentInteraction(record: Induction) = open(InductionDetailActivity::class.java, InductionDetailActivity.ARG_INDUCTION_ID to record)
    override fun onListFragmentInteraction(record: Qualification) = open(QualificationsDetailActivity::class.java, QualificationsDetailActivity.ARG_QUALIFICATION_ID to record)
    override fun onListFragmentInteraction(record: ToolboxMeeting?) = open(ToolboxMeetingsDetailActivity::class.java, ToolboxMeetingsDetailActivity.ARG_TOOLBOX_MEETING_RECORD to record)

    /**
     * Grain tickets and contracts open in activities, while new ones are added through the FAB
     * paths in addGrainRecord.
     */
    override fun onListFragmentInteraction(ticket: Ticket) = open(TicketDetailActivity::class.java, TicketDetailActivity.ARG_GRAIN_TICKET to ticket)
    override fun onListFragmentInteraction(contract: Contract) = open(ContractDetailActivity::class.java, ContractDetailActivity.ARG_GRAIN_CONTRACT to contract)

    /**
     * The unassigned tickets row comes with no silo and no farm.
     */
    override fun onListFragmentInteraction(silo: Silo?, farm: Farm?) {
        // With no silo, the unassigned tickets screen opens with no extras. Otherwise the silo's
        // id is passed, plus the farm's id, which is left out when the farm is null.
        if (silo == null) open(GrainUnassignedDetailActivity::class.java)
        else open(GrainSiloDetailActivity::class.java, GrainSiloDetailActivity.ARG_GRAIN_SILO to silo.id, GrainSiloDetailActivity.ARG_SILO_FARM to farm?.id)
    }

    /**
     * Chemical, fertiliser, fuel and water tickets pass their read-only flag as a Boolean extra
     * next to the ticket, under a key owned by each detail activity.
     */
    override fun onListFragmentInteraction(chemical: Chemical?) = open(ChemicalInventoryDetailActivity::class.java, ChemicalInventoryDetailActivity.ARG_CHEMICAL_INVENTORY to chemical)
    override fun onListFragmentInteraction(ticket: ChemicalTicket?, readOnly: Boolean) =
        open(ChemicalTicketDetailActivity::class.java, ChemicalTicketDetailActivity.ARG_CHEMICAL_TICKET to ticket, ChemicalTicketDetailActivity.ARG_CHEMICAL_TICKET_READONLY to readOnly)

    override fun onListFragmentInteraction(fertiliser: Fertiliser) = open(FertiliserInventoryDetailActivity::class.java, FertiliserInventoryDetailActivity.ARG_FERTILISER_INVENTORY to fertiliser)
    override fun onListFragmentInteraction(ticket: FertiliserTicket, readOnly: Boolean) =
        open(FertiliserTicketDetailActivity::class.java, FertiliserTicketDetailActivity.ARG_FERTILISER_TICKET to ticket, FertiliserTicketDetailActivity.ARG_FERTILISER_TICKET_READONLY to readOnly)

    /**
     * Fuel tanks and water storages carry the farm id and name as separate String extras next to
     * the asset itself.
     */
    override fun onListFragmentInteraction(fuelTank: FuelTank, farmId: String, farmName: String) = open(FuelTankInventoryDetailActivity::class.java,
        FuelTankInventoryDetailActivity.ARG_FUEL_TANK_INVENTORY to fuelTank, FuelTankInventoryDetailActivity.ARG_FUEL_TANK_FARM_ID to farmId, FuelTankInventoryDetailActivity.ARG_FUEL_TANK_FARM_NAME to farmName)
    override fun onListFragmentInteraction(fuelTicket: FuelTicket, readOnly: Boolean) =
        open(FuelTicketDetailActivity::class.java, FuelTicketDetailActivity.ARG_FUEL_TICKET to fuelTicket, FuelTicketDetailActivity.ARG_FUEL_TICKET_READONLY to readOnly)

    /**
     * Water tickets are opened for viewing here, whereas new ones come from the dialogs chosen in
     * fabClicked.
     */
    override fun onListFragmentInteraction(waterTicket: WaterTicket, readOnly: Boolean) =
        open(WaterTicketDetailActivity::class.java, WaterTicketDetailActivity.ARG_WATER_TICKET to waterTicket, WaterTicketDetailActivity.ARG_WATER_TICKET_READONLY to readOnly)
    override fun onListFragmentInteraction(waterStorage: WaterStorage, farmId: String, farmName: String) = open(WaterStorageInventoryDetailActivity::class.java,
        WaterStorageInventoryDetailActivity.ARG_WATER_STORAGE_INVENTORY to waterStorage, WaterStorageInventoryDetailActivity.ARG_FARM_ID to farmId, WaterStorageInventoryDetailActivity.ARG_FARM_NAME to farmName)

    // The submit and approve dialog reports to the host, which hands the action to the timesheets on screen
    override fun onFragmentInteraction(action: TimesheetSubmitAction) {
        (shownFragment as? TimesheetFragment)?.onTimesheetSubmitAction(action)
    }
    // endregion
}
