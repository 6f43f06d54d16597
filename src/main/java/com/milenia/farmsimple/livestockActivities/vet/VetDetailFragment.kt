/*
 * Shows and edits one vet treatment record, passed in through newInstance, and exports it as a PDF
 * report. onStart attaches Firebase listeners for the subscriber's users, livestock, vet products
 * and the record itself. Each value listener clears its own initial-load flag, and
 * checkInitialLoadComplete reveals the detail view only after all four have cleared. From then on,
 * record changes re-run setupRecordDetails, which rebuilds every field, list and enabled state
 * from the record and the current user's rights. Edits go back through record.update or the
 * record's add and remove helpers. Files and photos are uploaded to Firebase Storage under the
 * record's id, with the downloadingFile flag guarding the add link and file taps.
 */
package com.milenia.farmsimple.livestockActivities.vet

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentVetBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.livestockActivities.grazing.GrazingLivestockDetailFragment
import com.milenia.farmsimple.livestockActivities.grazing.GrazingLivestockRecyclerViewAdapter
import com.milenia.farmsimple.models.activities.ActivityLivestock
import com.milenia.farmsimple.models.activities.ActivityVetProduct
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.VetTreatment
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.assets.Livestock
import com.milenia.farmsimple.models.assets.VetProduct
import com.milenia.farmsimple.paddockActivities.common.ActivityDueDateFragment
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Date

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

/**
 * Needs ARG_ITEM_ID in its arguments, because record is read with !! from onCreateView onward;
 * creating it without a VetTreatment throws there. The status buttons and the info banner are
 * found in the host activity's layout, not in this fragment's binding, so the activity must
 * provide those ids.
 */
class VetDetailFragment : BaseDialogFragment() {

    /**
     * _binding is set in onCreateView and cleared in onDestroyView. binding throws if read outside
     * that window, which is why the Firebase callbacks check view before touching it.
     */
    private var _binding: FragmentVetBinding? = null
    private val binding get() = _binding!!
    /**
     * Kept as fields so the swipe helpers set up in initLivestockSwipe, initVetProductSwipe and
     * initFilesSwipe attach to the same views the adapters were placed on.
     */
    private var livestockRecyclerView: RecyclerView? = null
    private var productsRecyclerView: RecyclerView? = null
    private var filesRecyclerView: RecyclerView? = null
    /**
     * These three buttons are looked up in the host activity, so they stay null until onCreateView
     * and throw through !! if the activity layout lacks the ids.
     */
    private var startButton: Button? = null
    private var finishButton: Button? = null
    private var restartButton: Button? = null
    private var shortAnimationDuration = 0
    /**
     * Comes from ARG_READ_ONLY. When true, the button row and banner are hidden, no swipe is
     * attached, and the flag is passed to userCanEditVetTreatment so every section renders as
     * disabled text.
     */
    private var readOnly = false
    private var totalSize = 0.0

    /**
     * Choice lists filled by the observers in onStart. livestock and products are handed by
     * reference to the livestock and product detail dialogs as the options to pick from; changes
     * to them do not touch the record's own lists.
     */
    var users = ArrayList<FsUser>()
    var livestock = ArrayList<Livestock>()
    var products = ArrayList<VetProduct>()
    /**
     * Host-activity views switched by configStatusButtonsView: either the start and finish row is
     * visible, or the info banner with its message is.
     */
    private var buttonsView: LinearLayout? = null
    private var infoView: LinearLayout? = null
    private var infoTextView: TextView? = null
    /**
     * Set by the focus listener to the field being edited and cleared on focus loss. onStop and
     * setupRecordDetails clear its focus so the focus-loss save runs before the fragment stops or
     * the fields are overwritten.
     */
    private var focusedEditText: EditText? = null
    /**
     * One flag per observed path, each cleared by that path's value listener.
     * checkInitialLoadComplete waits until all four are false. vetTreatmentInitialLoad also turns
     * the record's child-added and child-removed events into no-ops until the record's first value
     * event.
     */
    var usersInitialLoad = true
    var livestockInitialLoad = true
    var vetProductsInitialLoad = true
    var vetTreatmentInitialLoad = true

    /**
     * Parsed from the arguments in onCreate, then changed in place by the record observer through
     * updateFromSnapshot and removeFromSnapshot, so later reads see the latest synced fields.
     */
    private var record: VetTreatment? = null
    /**
     * Decided once in onCreate. It gates the Add file link only; the files swipe does not check
     * it.
     */
    private var canAddFiles = false

    /**
     * Cleared by checkInitialLoadComplete once all four initial loads have finished.
     */
    var initialLoad = true

    /**
     * Reads the record and the read-only flag from the arguments and decides canAddFiles.
     * EasyImage is configured only when arguments exist, with multiple picks turned off, which
     * matches onImagesPicked reading only the first file.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // From Android 13 the typed getParcelable overload is used; older versions fall
                // back to the deprecated untyped call. If the key holds no parcel, record stays
                // null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(
                        ARG_ITEM_ID,
                        VetTreatment::class.java
                    )?.let {
                        record = it
                    }
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable<VetTreatment>(ARG_ITEM_ID)?.let {
                        record = it
                    }
                }
            }
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
            EasyImage.configuration(requireContext())
                .setImagesFolderName("farmSimple")
                .setCopyTakenPhotosToPublicGalleryAppFolder(true)
                .setAllowMultiplePickInGallery(false)
        }

        // When subscriptionCheckedStatus is true, adding files also needs the PurchaseOrders
        // feature unlocked; otherwise only the user's own file permission counts. Example: checked
        // status true with the feature locked leaves canAddFiles false whatever the user's
        // permission.
        if (GeneralHelper.subscriptionCheckedStatus()) {
            if (GeneralHelper.checkIfFeatureUnlocked(
                    Feature.PurchaseOrders,
                    requireContext()
                )
            ) {
                canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
            }
        } else {
            canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
        }
    }

    /**
     * Builds the view in a loading state: the progress bar shows and the detail view stays hidden
     * until checkInitialLoadComplete swaps them. The adapters exist from construction, so they are
     * attached here before any data arrives.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // An existing binding is reused rather than inflated again; it is only null before the
        // first call and after onDestroyView.
        if (_binding == null) {
            _binding = FragmentVetBinding.inflate(inflater, container, false)
        }

        livestockRecyclerView = binding.activityLivestockList
        livestockRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        livestockRecyclerView!!.adapter = livestockAdapter

        productsRecyclerView = binding.activityProductsList
        productsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        productsRecyclerView!!.adapter = productsAdapter

        filesRecyclerView = binding.filesList
        filesRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        filesRecyclerView!!.adapter = filesAdapter
        // Clears file rows left from an earlier view so stale files are not shown while the
        // observers load.
        filesAdapter.clearFileItems()

        binding.detailProgressBar.visibility = View.VISIBLE
        binding.vetDetailView.visibility = View.GONE

        binding.textViewOperators.setOnClickListener {
            operatorsClicked()
        }

        binding.textViewDue.setOnClickListener {
            scheduledDateClicked()
        }

        // The Done action compares against the value it last saved, starting from the value at
        // view creation, while the focus listener compares against the record's current value.
        setupEditTextListeners(
            binding.editTextDescription,
            "description",
            record!!.description
        )

        setupEditTextListeners(
            binding.editTextNotes,
            "notes",
            record!!.notes
        )
        // Cleared so the description does not start focused; setupRecordDetails only writes its
        // grey placeholder into a field that has no focus.
        binding.editTextDescription.clearFocus()

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)
        // Found in the host activity, not the binding; the later !! uses rely on the activity
        // layout containing these ids.
        startButton =
            requireActivity().findViewById<Button>(R.id.vetStartButton)
        finishButton =
            requireActivity().findViewById<Button>(R.id.vetFinishButton)
        buttonsView = requireActivity().findViewById<LinearLayout>(
            R.id.vet_buttons_view
        )
        infoView =
            requireActivity().findViewById<LinearLayout>(R.id.vet_info_view)
        infoTextView =
            requireActivity().findViewById<TextView>(R.id.vet_info_text_view)
        restartButton =
            requireActivity().findViewById<Button>(R.id.vet_restart_button)
        // First run uses the record as parsed from the arguments; the record observer runs it
        // again on each field change outside read-only mode.
        configureStatusButtons()

        // Swipe handlers are attached once, here, and only when editing is allowed at view
        // creation; false is passed instead of readOnly since this branch is already not
        // read-only. Button listeners are attached whenever not read-only, and what the buttons
        // allow is then set by configureStatusButtons.
        if (!readOnly) {
            if (GeneralHelper.userCanEditVetTreatment(false, record)) {
                initLivestockSwipe()
                initVetProductSwipe()
                initFilesSwipe()
            }

            startButton!!.setOnClickListener {
                startButtonClicked()
            }
            finishButton!!.setOnClickListener {
                finishButtonClicked()
            }
            restartButton!!.setOnClickListener {
                restartButtonClicked()
            }
        } else {
            // Hide buttons
            requireActivity().findViewById<LinearLayout>(R.id.vet_buttons)
                .visibility = View.GONE
            // Read-only mode hides both the button container and the info banner, so neither
            // status actions nor status messages appear.
            infoView?.visibility = View.GONE
        }

        // The activity title is only replaced in read-only mode; otherwise it is left as the
        // activity set it.
        if (readOnly) {
            requireActivity().title = "Vet Treatment History"
        }

        return binding.root
    }

    /**
     * Drops the binding so the view tree can be released; Firebase callbacks arriving later see
     * view == null and skip UI work.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Attaches all four observers each time the fragment starts. users is cleared first, but
     * livestock and products are not, so their child-added handlers skip ids already present when
     * children are delivered again. Firebase raises a value event after the child events for the
     * same data, so each value listener runs once the initial children have been added.
     */
    override fun onStart() {

        super.onStart()

        setupUserObservers()

        // Setup livestock observer
        val livestockRef =
            db.child("subscribers/" + GeneralHelper.subscription.id + "/livestock")
        val livestockListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Built from the snapshot's key and data. The loop returns on the first entry
                // whose id matches, so a repeated child-added for the same key leaves the list
                // unchanged; only an unseen id is appended.
                val newLivestock = Livestock(dataSnapshot.key!!, dataSnapshot)

                // Make sure no duplicates
                var i = 0
                for (a in livestock) {
                    if (a.id == newLivestock.id) {
                        if (i != -1) {
                            // Already in list, so don't add
                            return
                        }
                        break
                    }
                    i++
                }

                livestock.add(newLivestock)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A full Livestock is built only to get its id; an update for an id not in the
                // list is ignored rather than added.
                val newLivestock = Livestock(dataSnapshot.key!!, dataSnapshot)
                val i = livestock.indexOfFirst { it.id == newLivestock.id }
                if (i > -1) {
                    livestock[i] = newLivestock
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val newLivestock = Livestock(dataSnapshot.key!!, dataSnapshot)
                val i = livestock.indexOfFirst { it.id == newLivestock.id }
                if (i > -1) {
                    livestock.removeAt(i)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }

        // Child events come through a query ordered by name, so the initial children are appended
        // in name order; livestock added later is appended at the end, not inserted in order.
        var livestockQuery = livestockRef.orderByChild("name")
        livestockQuery.addChildEventListener(livestockListener)
        appendChildFirebaseObserver(livestockRef, livestockListener)

        // Add value listener to know when loading is done
        val livestockEventListener = object : ValueEventListener {
            // Only clears the flag; the snapshot itself is not read, because the child listener
            // has already filled livestock. Later value events also land here and call
            // checkInitialLoadComplete again.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                livestockInitialLoad = false

                // If all data loaded, then init UI
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // Registered on the unordered reference, since it only signals that the data has arrived.
        livestockRef.addValueEventListener(livestockEventListener)
        appendValueFirebaseObserver(livestockRef, livestockEventListener)

        // Setup vet products observer
        val vetProductRef =
            db.child("subscribers/" + GeneralHelper.subscription.id + "/vetProducts")
        // Same dedupe, replace and remove rules as the livestock listener, applied to products by
        // id, with children delivered in name order through vetProductQuery.
        val vetProductListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val vetProduct = VetProduct(dataSnapshot.key!!, dataSnapshot)

                // Make sure no duplicates
                var i = 0
                for (a in products) {
                    if (a.id == vetProduct.id) {
                        if (i != -1) {
                            // Already in list, so don't add
                            return
                        }
                        break
                    }
                    i++
                }

                products.add(vetProduct)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val vetProduct = VetProduct(dataSnapshot.key!!, dataSnapshot)
                val i = products.indexOfFirst { it.id == vetProduct.id }
                if (i > -1) {
                    products[i] = vetProduct
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val vetProduct = VetProduct(dataSnapshot.key!!, dataSnapshot)
                val i = products.indexOfFirst { it.id == vetProduct.id }
                if (i > -1) {
                    products.removeAt(i)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }

        val vetProductQuery = vetProductRef.orderByChild("name")
        vetProductQuery.addChildEventListener(vetProductListener)
        appendChildFirebaseObserver(vetProductRef, vetProductListener)

        // Add value listener to know when loading is done
        val vetProductEventListener = object : ValueEventListener {
            // Same completion role as the livestock value listener, for the vetProductsInitialLoad
            // flag.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                vetProductsInitialLoad = false

                // If all data loaded, then init UI
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        vetProductRef.addValueEventListener(vetProductEventListener)
        appendValueFirebaseObserver(vetProductRef, vetProductEventListener)

        // Setup vet treatment observer
        val observableRef = db.child(
            "subscribers/" + GeneralHelper.subscription.id +
                    "/vetTreatments/" + record!!.id
        )
        // Listens to the children of this one record, so each event carries a single field of it.
        // Example: when status changes, onChildChanged gets just that child, updateFromSnapshot
        // applies it, and the whole view plus the status buttons are rebuilt.
        val recordListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // During the initial load the child-added events for fields that already exist are
                // skipped, so the record parsed from the arguments is not re-applied one field at
                // a time; after the first value event, newly added fields are applied.
                if (!vetTreatmentInitialLoad) {
                    record!!.updateFromSnapshot(dataSnapshot)
                    if (view != null) {
                        setupRecordDetails(requireView())
                    }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Changes are applied even during the initial load. Status buttons are refreshed
                // only outside read-only mode, where their container is visible.
                record!!.updateFromSnapshot(dataSnapshot)
                if (view != null) {
                    setupRecordDetails(requireView())
                    if (!readOnly) {
                        configureStatusButtons()
                    }
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                if (!vetTreatmentInitialLoad) {
                    // A field deleted from the database is removed from the record, and the view
                    // is rebuilt so the section shows its empty state.
                    record!!.removeFromSnapshot(dataSnapshot)
                    if (view != null) {
                        setupRecordDetails(requireView())
                    }
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        observableRef.addChildEventListener(recordListener)
        appendChildFirebaseObserver(observableRef, recordListener)

        // Add value listener to know when loading is done
        val recordEventListener = object : ValueEventListener {
            // The record's value listener clears the fourth flag; whichever of the four value
            // listeners arrives last triggers the reveal.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                vetTreatmentInitialLoad = false

                // If all data loaded, then init UI
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        observableRef.addValueEventListener(recordEventListener)
        appendValueFirebaseObserver(observableRef, recordEventListener)
    }

    /**
     * Clearing focus fires the focus listener's loss branch, which saves any edit that differs
     * from the record before the fragment stops.
     */
    override fun onStop() {
        super.onStop()
        focusedEditText?.let {
            if (it.hasFocus()) {
                it.clearFocus()
            }
        }
    }

    /**
     * Chooses which status action is shown. Charged out wins over everything. Otherwise the user
     * qualifies when the record is completed, the user is an operator, or harvestEnabled is true;
     * then Scheduled enables only Start, InProgress enables only Finish, and a completed record
     * shows the Task Completed banner with Restart enabled only when the PaddocksHarvest feature
     * is unlocked. A user who does not qualify sees Task not assigned to you.
     */
    fun configureStatusButtons() {

        // If charged out hide buttons and update text view
        if (record!!.chargedOut) {
            configStatusButtonsView(active = false, canEdit = false, chargedOut = true)
        } else if (record!!.isCompleted()
            || record!!.userIsOperator(GeneralHelper.user.id)
            || GeneralHelper.user.harvestEnabled()
        ) {
            // status() is checked before isCompleted(), so a Scheduled or InProgress record never
            // reaches the completed branch. A record that matches none of the three leaves the
            // views as they were.
            if (record!!.status() == PlantingStatus.Scheduled) {
                setButtonEnabledState(startButton!!, true)
                setButtonEnabledState(finishButton!!, false)

                configStatusButtonsView(true, true)
            } else if (record!!.status() == PlantingStatus.InProgress) {
                setButtonEnabledState(startButton!!, false)
                setButtonEnabledState(finishButton!!, true)
                configStatusButtonsView(true, true)
            } else if (record!!.isCompleted()) {
                configStatusButtonsView(active = false, canEdit = true)

                // The banner has already been shown above; this only decides whether Restart can
                // be pressed.
                if (!GeneralHelper.checkIfFeatureUnlocked(
                        Feature.PaddocksHarvest,
                        requireContext()
                    )
                ) {
                    // Disable button
                    setButtonEnabledState(restartButton!!, false)
                } else {
                    setButtonEnabledState(restartButton!!, true)
                }
            }
        } else {
            configStatusButtonsView(true, false)
        }
    }

    /**
     * Maps three inputs to the visible host views. chargedOut hides the row and Restart and shows
     * Treatment charged out, ignoring the other two. active with canEdit shows the row and hides
     * the banner; active without canEdit hides the row and Restart and shows Task not assigned to
     * you; not active hides the row and shows Task Completed.
     */
    private fun configStatusButtonsView(active: Boolean, canEdit: Boolean, chargedOut: Boolean = false) {

        if (chargedOut) {
            buttonsView!!.visibility = View.GONE
            restartButton!!.visibility = View.GONE
            infoView!!.visibility = View.VISIBLE
            infoTextView!!.text = "Treatment charged out"
        } else {
            if (active) {
                if (!canEdit) {
                    buttonsView!!.visibility = View.GONE
                    restartButton!!.visibility = View.GONE
                    infoView!!.visibility = View.VISIBLE
                    infoTextView!!.text = "Task not assigned to you"
                } else {
                    buttonsView!!.visibility = View.VISIBLE
                    infoView!!.visibility = View.GONE
                }
            } else {
                // The inactive branch leaves restartButton's visibility untouched, so Restart
                // keeps whatever visibility the layout or an earlier call gave it.
                buttonsView!!.visibility = View.GONE
                infoView!!.visibility = View.VISIBLE
                infoTextView!!.text = "Task Completed"
            }
        }
    }

    /**
     * Returns while any flag is still true, so the first three completions change nothing visible.
     * Value listeners keep firing after the initial load, so a later change to users, livestock,
     * products or the record also lands here and rebuilds the view and both lists.
     */
    private fun checkInitialLoadComplete() {
        if (vetProductsInitialLoad ||
            usersInitialLoad ||
            livestockInitialLoad ||
            vetTreatmentInitialLoad) {
            return
        }

        initialLoad = false

        // Guarded because value events can still arrive after onDestroyView, when binding would
        // throw.
        if (view != null) {
            binding.detailProgressBar.visibility = View.GONE
            binding.vetDetailView.visibility = View.VISIBLE
            setupRecordDetails(binding.root)

            // The adapters were refilled inside setupRecordDetails; these calls make their rows
            // redraw.
            livestockAdapter.notifyDataSetChanged()
            productsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Observes the subscriber's users. Only additions are handled: changes and removals leave
     * users as first loaded until the next onStart, which clears the list and attaches fresh
     * listeners.
     */
    private fun setupUserObservers() {

        // Setup users observer
        users.clear()

        val observableRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/users")
        val recordListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // This local record is an FsUser and shadows the fragment's record inside the
                // listener.
                val record = FsUser(dataSnapshot.key!!, dataSnapshot)

                // Make sure no duplicates
                var i = 0
                for (a in users) {
                    if (a.id == record.id) {
                        if (i != -1) {
                            // Already in list, so don't add
                            return
                        }
                        break
                    }
                    i++
                }

                users.add(record)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        observableRef.addChildEventListener(recordListener)
        appendChildFirebaseObserver(observableRef, recordListener)

        // Add value listener to know when loading is done
        val recordEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                usersInitialLoad = false

                // If all data loaded, then init UI
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        observableRef.addValueEventListener(recordEventListener)
        appendValueFirebaseObserver(observableRef, recordEventListener)
    }

    /**
     * Rebuilds every section from record: operators, dates, status, description, livestock and
     * product lists, notes and files, each made editable or shown as grey text by the same
     * permission checks. Views are looked up under root and click listeners are re-assigned on
     * each call, so calling it again is how the screen follows the record. Nothing happens while
     * record is null.
     */
    private fun setupRecordDetails(root: View) {
        record?.let { record ->
            // Make sure clear focus of any edit text
            focusedEditText?.let {
                /**
                 * Clearing focus first makes the focus listener save a pending edit before the
                 * text fields are overwritten from the record.
                 */
                if (it.hasFocus()) {
                    it.clearFocus()
                }
            }

            // Operators
            val operatorsTextView = root.findViewById<TextView>(R.id.textViewOperators)
            /**
             * Operators are editable only when the user has vet treatments enabled and edit rights
             * on this record. An empty list reads as none when locked and as select when editable.
             */
            if (!GeneralHelper.user.vetTreatmentsEnabled() ||
                !GeneralHelper.userCanEditVetTreatment(
                    readOnly,
                    record
                )
            ) {
                if (record.operators.size == 0) {
                    operatorsTextView.text = getString(R.string.none)
                } else {
                    operatorsTextView.text = record.getOperatorNames()
                }
                operatorsTextView.setTextColor(Color.DKGRAY)
                operatorsTextView.isEnabled = false
            } else {
                if (record.operators.size == 0) {
                    operatorsTextView.text = getString(R.string.select)
                } else {
                    operatorsTextView.text = record.getOperatorNames()
                }
                operatorsTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                operatorsTextView.isEnabled = true
            }

            // Due Date
            val scheduledDateTextView = root.findViewById<TextView>(R.id.textViewDue)
            scheduledDateTextView.text = record.scheduledDateString()
            /**
             * The due date is editable only when grazingEnabled is true for the user and the
             * record can be edited; otherwise it shows as dark grey and ignores taps.
             */
            if (!GeneralHelper.user.grazingEnabled() ||
                !GeneralHelper.userCanEditVetTreatment(readOnly, record)) {
                scheduledDateTextView.setTextColor(Color.DKGRAY)
                scheduledDateTextView.isEnabled = false
            } else {
                scheduledDateTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                scheduledDateTextView.isEnabled = true
            }

            // Started Date
            val startedTextView = root.findViewById<TextView>(R.id.textViewStarted)
            val startedTimeTextView = root.findViewById<TextView>(R.id.started_time_text_view)
            /**
             * A startedDate of 0 or less means not started: the date reads none and the time is
             * hidden. Only owners outside read-only mode, on a record not charged out, can tap the
             * date or time to change it.
             */
            if (record.startedDate > 0) {

                startedTextView.text = record.startedDateString()
                startedTimeTextView.text = record.startedTimeString()
                startedTextView.visibility = View.VISIBLE
                startedTimeTextView.visibility = View.VISIBLE

                if (GeneralHelper.user.permissions() == FsUserPermissions.Owner &&
                    !readOnly
                ) {
                    if (!record.chargedOut) {
                        startedTextView.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.text_link
                            )
                        )
                        startedTimeTextView.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.text_link
                            )
                        )
                        startedTextView.isEnabled = true
                        startedTimeTextView.isEnabled = true
                        startedTextView.setOnClickListener {
                            startedDateClicked()
                        }
                        startedTimeTextView.setOnClickListener {
                            startedDateClicked()
                        }
                    } else {
                        startedTextView.isEnabled = false
                        startedTimeTextView.isEnabled = false
                    }
                } else {
                    startedTextView.isEnabled = false
                    startedTimeTextView.isEnabled = false
                }
            } else {
                // The date view keeps its visibility, so it stays visible showing none.
                startedTextView.text = getString(R.string.none)
                startedTimeTextView.visibility = View.GONE
            }

            // Completed Date
            val completedTextView = root.findViewById<TextView>(R.id.textViewCompleted)
            val completedTimeTextView = root.findViewById<TextView>(R.id.completed_time_text_view)
            /**
             * Same rules as the started date, keyed on completedDate; a restart writes 0.0, which
             * lands in the none branch.
             */
            if (record.completedDate > 0) {

                completedTextView.text = record.completedDateString()
                completedTimeTextView.text = record.completedTimeString()
                completedTextView.visibility = View.VISIBLE
                completedTimeTextView.visibility = View.VISIBLE

                if (GeneralHelper.user.permissions() == FsUserPermissions.Owner &&
                    !readOnly
                ) {
                    if (!record.chargedOut) {
                        completedTextView.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.text_link
                            )
                        )
                        completedTimeTextView.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.text_link
                            )
                        )
                        completedTextView.isEnabled = true
                        completedTimeTextView.isEnabled = true
                        completedTextView.setOnClickListener {
                            completedDateClicked()
                        }
                        completedTimeTextView.setOnClickListener {
                            completedDateClicked()
                        }
                    } else {
                        completedTextView.isEnabled = false
                        completedTimeTextView.isEnabled = false
                    }
                } else {
                    completedTextView.isEnabled = false
                    completedTimeTextView.isEnabled = false
                }
            } else {
                completedTextView.text = getString(R.string.none)
                completedTimeTextView.visibility = View.GONE
            }

            // Status Indicator
            val statusImageView = root.findViewById<ImageView>(R.id.status_image_view)
            /**
             * The icon tint and the status text colour both come from the record's status, so they
             * change together when status is updated.
             */
            ImageViewCompat.setImageTintList(
                statusImageView,
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        statusImageView.context,
                        record.statusColour()
                    )
                )
            )
            statusImageView.setImageResource(record.statusIcon())

            // Status
            val statusTextView = root.findViewById<TextView>(R.id.textViewStatus)
            statusTextView.text = record.status().string()
            statusTextView.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    record.status().colour()
                )
            )

            // Description
            val descriptionEditText = root.findViewById<EditText>(R.id.editTextDescription)
            /**
             * Locked fields show the raw description, even when empty. Editable fields show a grey
             * placeholder when the description is empty and the field is not focused; while
             * focused, the user's typing is left alone.
             */
            if (!GeneralHelper.user.grazingEnabled() ||
                !GeneralHelper.userCanEditVetTreatment(
                    readOnly,
                    record
                )
            ) {
                descriptionEditText.setText(record.description)
                descriptionEditText.isEnabled = false
                descriptionEditText.setTextColor(Color.DKGRAY)
            } else {
                descriptionEditText.isEnabled = true
                if (record.description.isEmpty()) {
                    if (!descriptionEditText.hasFocus()) {
                        descriptionEditText.setText(R.string.description_empty_message)
                        descriptionEditText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else {
                    descriptionEditText.setText(record.description)
                    descriptionEditText.setTextColor(Color.BLACK)
                }
            }

            // Livestock
            livestockAdapter.clearLivestock()
            /**
             * The adapter is emptied and refilled from record.livestock on every rebuild; sorting
             * is skipped for an empty list.
             */
            if (record.livestock.size > 0) {
                for (s in record.livestock) {
                    livestockAdapter.addLivestock(s)
                }
                livestockAdapter.sortLivestock()
            }

            val addLivestockButton = root.findViewById<TextView>(R.id.addLivestock)
            if (GeneralHelper.userCanEditVetTreatment(readOnly, record)) {
                addLivestockButton.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addLivestockButton.isEnabled = true
                addLivestockButton.text = getString(R.string.add)
                // The add dialog gets no existing entry and the full livestock list as choices.
                // Its pick goes straight to record.updateLivestock; the rows here only change when
                // setupRecordDetails runs again.
                addLivestockButton.setOnClickListener {
                    GrazingLivestockDetailFragment.newInstance(
                        null,
                        livestock,
                        readOnly,
                        object : GrazingLivestockDetailFragment.OnLivestockSelectedListener {
                            override fun onLivestockSelected(vetLivestock: ActivityLivestock) {
                                this@VetDetailFragment.record!!.updateLivestock(vetLivestock)
                            }
                        }
                    )
                        .show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                // When locked, the link text is blanked so the section shows no add action.
                addLivestockButton.setTextColor(Color.DKGRAY)
                addLivestockButton.isEnabled = false
                addLivestockButton.text = ""
            }

            // Vet Products
            productsAdapter.clearVetProducts()
            /**
             * Products are refilled and sorted the same way as livestock.
             */
            if (record.products.size > 0) {
                for (p in record.products) {
                    productsAdapter.addVetProduct(p)
                }
                productsAdapter.sortVetProducts()
            }

            val addProductButton = root.findViewById<TextView>(R.id.add_product)
            if (GeneralHelper.userCanEditVetTreatment(readOnly, record)) {
                addProductButton.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addProductButton.isEnabled = true
                addProductButton.text = getString(R.string.add)
                // Same flow for products: the product dialog receives products as choices and its
                // pick goes to record.updateVetProduct.
                addProductButton.setOnClickListener {
                    VetTreatmentProductDetailFragment.newInstance(
                        null,
                        products,
                        readOnly,
                        object : VetTreatmentProductDetailFragment.OnVetProductSelectedListener {
                            override fun onVetProductSelected(vetProduct: ActivityVetProduct) {
                                this@VetDetailFragment.record!!.updateVetProduct(vetProduct)
                            }
                        }
                    )
                        .show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addProductButton.setTextColor(Color.DKGRAY)
                addProductButton.isEnabled = false
                addProductButton.text = ""
            }

            // Notes
            val notesEditText = root.findViewById<EditText>(R.id.editTextNotes)
            /**
             * Empty notes show a grey placeholder when editable and not focused, or none as
             * disabled text when locked. Non-empty notes show the saved text, enabled only when
             * the record can be edited.
             */
            if (record.notes.isEmpty()) {
                if (GeneralHelper.userCanEditVetTreatment(readOnly, record)) {

                    // Only update if not being edited
                    if (!notesEditText.hasFocus()) {
                        notesEditText.setText(R.string.notes_empty_message)
                        notesEditText.setTextColor(Color.argb( 255, 128, 128, 128))
                    }
                } else {
                    notesEditText.setText(R.string.none)
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
            } else {
                notesEditText.setText(record.notes)
                if (GeneralHelper.userCanEditVetTreatment(readOnly, record)) {
                    notesEditText.isEnabled = true
                } else {
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
            }

            // Files
            if (!record.files.isEmpty()) {
                filesAdapter.setFileItems(record.files)
            } else {
                filesAdapter.clearFileItems()
            }
            /**
             * Whether filled from record.files or cleared, the whole files list is redrawn.
             */
            filesAdapter.notifyDataSetChanged()

            val addFileButton = root.findViewById<TextView>(R.id.addFile)
            /**
             * Adding needs both canAddFiles from onCreate and edit rights. Clicks are ignored
             * while downloadingFile is true, so no new upload starts during a running transfer.
             * When adding is locked and there are no files, the link reads no files instead of
             * being blank.
             */
            if (canAddFiles && GeneralHelper.userCanEditVetTreatment(
                    readOnly,
                    record
                )
            ) {
                addFileButton.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addFileButton.isEnabled = true
                addFileButton.text = getString(R.string.add)
                addFileButton.setOnClickListener {
                    if (!downloadingFile) {
                        addFileClicked()
                    }
                }
            } else {
                addFileButton.setTextColor(Color.DKGRAY)
                addFileButton.isEnabled = false
                if (record.files.isEmpty()) {
                    addFileButton.text = getString(R.string.no_files)
                } else {
                    addFileButton.text = ""
                }
            }
        }
    }

    private fun operatorsClicked() {
        // No result callback is passed; this screen only changes when the record does.
        OperatorsDialogFragment.newInstance(vetTreatment = record!!)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun scheduledDateClicked() {
        ActivityDueDateFragment.newInstance(vetTreatment = record!!)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Opens a date and time picker seeded with startedDate and writes only a changed value.
     * Example: confirming the same instant leaves the record untouched; any other instant is
     * written under startedDate in one update.
     */
    private fun startedDateClicked() {

        DateAndTimeFragment(
            record!!.startedDate,
            object : DateAndTimeFragment.OnDateAndTimeChangeListener {
                override fun onDateAndTimeChange(newDate: Double) {
                    if (newDate != record!!.startedDate) {
                        val values = HashMap<String, Any>()
                        values["startedDate"] = newDate
                        record!!.update(values)
                    }
                }
            }
        ).show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Same as startedDateClicked, for completedDate.
     */
    private fun completedDateClicked() {

        DateAndTimeFragment(
            record!!.completedDate,
            object : DateAndTimeFragment.OnDateAndTimeChangeListener {
                override fun onDateAndTimeChange(newDate: Double) {
                    if (newDate != record!!.completedDate) {
                        val values = HashMap<String, Any>()
                        values["completedDate"] = newDate
                        record!!.update(values)
                    }
                }
            }
        ).show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Offers Choose File at index 0, preselected, or Choose Photo at index 1. selected follows the
     * radio list and is read only when OK is pressed. A chosen file is uploaded to the record's
     * storage folder with progress on the add-file bar; a photo goes through addChangePhoto.
     */
    private fun addFileClicked() {
        var choices = arrayOf("Choose File", "Choose Photo")

        var selected = 0
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Add File")
        builder.setSingleChoiceItems(choices, selected) { _, which ->
            selected = which
        }

        builder.setPositiveButton("OK") { dialog, which ->
            if (selected == 0) {
                SelectFileDialogFragment(object : SelectFileDialogFragment.OnFragmentInteractionListener {
                    override fun onFileSelected(file: File) {

                        // Ignore files already attached to this record
                        val fileExists = record!!.files.any { it.fileName == file.name }
                        // Matching is by file name only, so a different file with the same name is
                        // skipped without a message.
                        if (fileExists) {
                            return
                        }

                        // Check if PDF
                        if (!file.name.lowercase().endsWith(".pdf")) {
                            // The check lowercases the name first, so REPORT.PDF passes; anything
                            // else, such as a .jpg, gets this error dialog and no upload.
                            val errorBuilder = AlertDialog.Builder(context)
                            errorBuilder.setTitle("Error")
                            errorBuilder.setMessage("Please select PDF files only.")
                            errorBuilder.setPositiveButton("OK") { errorDialog, _ ->
                                errorDialog.dismiss()
                            }
                            errorBuilder.create().show()
                            return
                        }

                        // Uploaded to the same storage folder as the photos.
                        val progressBar = requireView().findViewById<ProgressBar>(R.id.add_file_progress_bar)
                        progressBar.progress = 0
                        progressBar.max = 100
                        progressBar.visibility = View.VISIBLE
                        // Set before the upload starts and cleared in both the success and failure
                        // listeners, so the add link stays blocked for the whole transfer.
                        downloadingFile = true
                        // The storage path is the subscription id, then the vet treatment origin
                        // string, then the record id, then the file name; onImagesPicked uploads
                        // photos into the same folder.
                        FirebaseStorage.getInstance().reference.child(
                            "/" + GeneralHelper.subscription.id + "/" +
                                    FirebaseStorageOrigin.VetTreatment.databaseString() + "/" +
                                    record!!.id
                        ).child(file.name)
                            .putFile(FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", file))
                            .addOnFailureListener {
                                downloadingFile = false
                                progressBar.visibility = View.GONE
                                Toast.makeText(context, it.localizedMessage, Toast.LENGTH_LONG).show()
                            }.addOnSuccessListener {
                                downloadingFile = false
                                progressBar.visibility = View.GONE
                            }.addOnProgressListener {
                                // Percent done as a whole number: 256 of 1,024 bytes gives 100.0 ×
                                // 256 / 1024 = 25.
                                progressBar.progress = (100.0 * it.bytesTransferred / it.totalByteCount).toInt()
                            }
                    }
                })
                    .show(requireActivity().supportFragmentManager, "dialog")
            } else if (selected == 1) {
                // The photo path clears the flag before asking for permissions; onImagesPicked
                // sets it again when its own upload starts.
                downloadingFile = false
                addChangePhoto()
            }
            dialog.dismiss()
        }
        builder.setNeutralButton("Cancel") { dialog, which ->
            downloadingFile = false
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Opens an attached file, downloading it first when no cached copy exists. The cache name
     * joins the record id and the file name, so record abc with report.pdf is cached as
     * abc_report.pdf in the external files dir. While another transfer runs, a tap on an uncached
     * file does nothing.
     */
    fun openFile(selectedFile: ActivityFileStorage) {
        // Check if already been downloaded
        val file = File(requireContext().getExternalFilesDir(null), "${record!!.id}_${selectedFile.fileName}")
        // Files are cached in the external files dir under the record id and their file name. If
        // that file exists, it is opened without downloading again.
        if (file.exists()) {
            showFile(file)
        } else if (!downloadingFile) {
            downloadingFile = true

            // The row index is taken before the download so progress goes to the tapped row; -1 is
            // sent on success and on failure to put that row's progress back to its starting
            // state.
            val fileIndex = filesAdapter.getFileIndex(selectedFile)
            // The storage reference is rebuilt for this record before use; the ?. chain attaches
            // no listeners when fileRef is null.
            selectedFile.reloadFileReference(record!!.id)
            selectedFile.fileRef?.getFile(file)
                ?.addOnSuccessListener {
                    showFile(file)

                    // reset progress bar to initial state
                    filesAdapter.setProgress(-1, fileIndex)

                    downloadingFile = false
                }
                ?.addOnFailureListener {
                    // Handle failure
                    println(it.message)
                    // The partial file is deleted so the exists check above does not later treat
                    // it as a finished download.
                    file.delete()
                    Toast.makeText(requireContext(), "The file could not be downloaded", Toast.LENGTH_LONG).show()

                    // reset progress bar to initial state
                    filesAdapter.setProgress(-1, fileIndex)

                    downloadingFile = false
                }
                ?.addOnProgressListener {
                    val progress = 100.0 * it.bytesTransferred / it.totalByteCount
                    filesAdapter.setProgress(progress.toInt(), fileIndex)
                }
        }
    }

    /**
     * Shares the file through the FileProvider authority packageName plus .fileprovider;
     * getUriForFile throws if that provider is not declared for the file's directory. The uri is
     * set as data and in clipData so the read and write grants cover it, and a missing PDF viewer
     * gives a toast instead of a crash.
     */
    private fun showFile(file: File) {
        val uri = FileProvider.getUriForFile(
            requireContext(),
            requireActivity().applicationContext.packageName + ".fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.clipData = ClipData.newRawUri("", uri)
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "There is no app to load the PDF", Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Checks camera and storage-write permission before opening the picker. Both granted opens the
     * camera and gallery chooser. Camera missing with a rationale shows a snackbar whose OK opens
     * the gallery only; without a rationale it requests both or camera alone, with currentRequest
     * 2 or 0. Camera granted but write missing shows a rationale snackbar that still leads to the
     * chooser, or else requests write alone with currentRequest 1.
     */
    private fun addChangePhoto() {

        val cameraPermission =
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
        val writeExternalPermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (cameraPermission == PackageManager.PERMISSION_GRANTED &&
            writeExternalPermission ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // The last argument is the request type EasyImage hands back to onImagesPicked; every
            // call in this fragment passes 0.
            EasyImage.openChooserWithGallery(this, "Add Photo to Vet Treatment", 0)
        } else {
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    val rootView = requireView()
                    val snackbar = Snackbar.make(
                        rootView,
                        "This app does not have permission to access the camera. Please change the permissions for this App in Settings if you wish to use the camera",
                        Snackbar.LENGTH_INDEFINITE
                    )
                        .setAction("OK") {
                            // Open photo picker
                            EasyImage.openGallery(this, 0)
                        }
                    // The snackbar text may wrap to five lines so the long message is not cut, and
                    // the action text is set to white.
                    val snackbarView = snackbar.view
                    val textView =
                        snackbarView.findViewById(com.google.android.material.R.id.snackbar_text) as TextView
                    textView.maxLines = 5
                    val tv =
                        snackbarView.findViewById(com.google.android.material.R.id.snackbar_action) as TextView
                    tv.setTextColor(Color.WHITE)
                    snackbar.show()
                } else if (writeExternalPermission != PackageManager.PERMISSION_GRANTED) {
                    // No explanation - Request permissions
                    currentRequest = 2
                    requestMultiplePermissions.launch(
                        arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    )
                } else {
                    // Request camera permission
                    currentRequest = 0
                    requestMultiplePermissions.launch(
                        arrayOf(
                            Manifest.permission.CAMERA
                        )
                    )
                }
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    val rootView = requireView()
                    val snackbar = Snackbar.make(
                        rootView,
                        "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                        Snackbar.LENGTH_INDEFINITE
                    ).setAction("OK") {
                        EasyImage.openChooserWithGallery(this, "Add Photo to Vet Treatment", 0)
                    }

                    val snackbarView = snackbar.view
                    val textView =
                        snackbarView.findViewById(com.google.android.material.R.id.snackbar_text) as TextView
                    textView.maxLines = 5
                    val tv =
                        snackbarView.findViewById(com.google.android.material.R.id.snackbar_action) as TextView
                    tv.setTextColor(Color.WHITE)

                    snackbar.show()
                } else {
                    // No explanation - Request permissions
                    currentRequest = 1
                    requestMultiplePermissions.launch(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    )
                }
            }
        }
    }

    /**
     * Tells the single permission launcher which request it is answering: 0 camera only, 1 write
     * only, 2 both. It is set right before each launch because the callback has no other way to
     * tell them apart.
     */
    private var currentRequest = 0
    /**
     * Guard for transfers, checked by the add-file link and by openFile; every upload and download
     * sets it at start and clears it when it succeeds or fails.
     */
    private var downloadingFile = false
    /**
     * Registered as a property initializer, so it exists before the fragment is created, as
     * registerForActivityResult requires. The map holds each requested permission with its grant;
     * an empty map opens nothing.
     */
    private val requestMultiplePermissions = this.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->

        when (currentRequest) {
            // Camera only: granted opens the chooser, denied falls back to the gallery.
            0 -> {
                if (!permissions.isEmpty()) {
                    if (permissions[Manifest.permission.CAMERA]== true) {
                        EasyImage.openChooserWithGallery(this, "Add Photo to Vet Treatment", 0)
                    } else {
                        EasyImage.openGallery(this, 0)
                    }
                }
            }
            // Write only: granted opens the chooser; denied shows the save-permission snackbar,
            // whose OK still opens the chooser.
            1 -> {
                if (!permissions.isEmpty()) {
                    if (permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE]== true) {
                        EasyImage.openChooserWithGallery(this, "Add Photo to Vet Treatment", 0)
                    } else {
                        val rootView = requireView()
                        val snackbar = Snackbar.make(
                            rootView,
                            "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                            Snackbar.LENGTH_INDEFINITE).setAction("OK") {
                            // Open photo picker
                            EasyImage.openChooserWithGallery(this, "Add Photo to Vet Treatment", 0)
                        }
                        val snackbarView = snackbar.view
                        val textView =
                            snackbarView.findViewById(com.google.android.material.R.id.snackbar_text) as TextView
                        textView.maxLines = 5
                        val tv =
                            snackbarView.findViewById(com.google.android.material.R.id.snackbar_action) as TextView
                        tv.setTextColor(Color.WHITE)

                        snackbar.show()
                    }
                }
            }
            // Both requested: camera and write granted opens the chooser; camera without write
            // shows the save-permission snackbar; no camera opens the gallery whatever write
            // returned.
            2 -> {
                if (!permissions.isEmpty()) {
                    if (permissions[Manifest.permission.CAMERA]== true) {
                        if (permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE]== true) {
                            EasyImage.openChooserWithGallery(this, "Add Photo to Vet Treatment", 0)
                        } else {
                            val rootView = requireView()
                            val snackbar = Snackbar.make(
                                rootView,
                                "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                                Snackbar.LENGTH_INDEFINITE).setAction("OK") {
                                EasyImage.openChooserWithGallery(this, "Add Photo to Vet Treatment", 0)
                            }
                            val snackbarView = snackbar.view
                            val textView =
                                snackbarView.findViewById(com.google.android.material.R.id.snackbar_text) as TextView
                            textView.maxLines = 5
                            val tv =
                                snackbarView.findViewById(com.google.android.material.R.id.snackbar_action) as TextView
                            tv.setTextColor(Color.WHITE)

                            snackbar.show()
                        }
                    } else {
                        EasyImage.openGallery(this, 0)
                    }
                }
            }
        }
    }

    /**
     * Hands every activity result to EasyImage, which calls back only for its own picker requests.
     * Picker errors are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EasyImage.handleActivityResult(
            requestCode,
            resultCode,
            data,
            this.activity,
            object : DefaultCallback() {
                /**
                 * This will return error on performing the task
                 * @param e Exception throws during the task
                 * @param source [EasyImage.ImageSource] value for which image is picking
                 * @param type REQUEST CODE
                 */
                override fun onImagePickerError(
                    e: Exception,
                    source: EasyImage.ImageSource,
                    type: Int
                ) {

                }

                /**
                 * This will return the result of the EasyImage task
                 * @param imageFiles List of picked files
                 * @param source [EasyImage.ImageSource] value for which image is picking
                 * @param type REQUEST CODE
                 */
                override fun onImagesPicked(
                    imageFiles: List<File>,
                    source: EasyImage.ImageSource,
                    type: Int
                ) {
                    // Only the first picked file is used. It is decoded to a bitmap and drawn on
                    // one new PDF page, so a photo is stored as a PDF like the chosen files.
                    val photoUri = BitmapFactory.decodeFile(imageFiles[0].absolutePath)
                    val pdfHelper = PdfHelper()
                    pdfHelper.startNewPage()
                    pdfHelper.addImage(photoUri)
                    // The name is VetPhoto- plus Date().time passed through doubleToString with 0,
                    // then .pdf; the PDF is written to the cache dir first.
                    val fileName = "VetPhoto-" + GeneralHelper.doubleToString(
                        Date().time.toDouble(), 0
                    ) + ".pdf"
                    val file = File(requireActivity().cacheDir, fileName)
                    pdfHelper.finishPage()
                    pdfHelper.writeToFile(file)

                    // Save copy to external files dir
                    val externalFile = File(
                        context!!.getExternalFilesDir(null),
                        "${record!!.id}_${file.name}"
                    )
                    // The copy uses the same record-id-and-name path that openFile checks, so
                    // tapping this photo later opens the local copy without downloading.
                    val outputStream = FileOutputStream(externalFile)

                    // The upload sits in finally, so it starts after the stream closes even when
                    // the write threw; that exception still propagates once the block ends.
                    try {
                        outputStream.write(file.readBytes())
                    } finally {
                        outputStream.close()

                        val storage = FirebaseStorage.getInstance()
                        // Create a storage reference from our app
                        var storageRef = storage.reference

                        // Create a reference to the vet treatment folder
                        val folderRef = storageRef.child(
                            "/" + GeneralHelper.subscription.id + "/" +
                                    FirebaseStorageOrigin.VetTreatment.databaseString() + "/" +
                                    record!!.id
                        )
                        var profileImageRef = folderRef.child(file.name)
                        // The uploaded file is the cache-dir PDF, shared through the same
                        // FileProvider authority that showFile uses.
                        val uri = FileProvider.getUriForFile(
                            context!!,
                            context!!.packageName + ".fileprovider",
                            file
                        )

                        // Get the progress bar view
                        val progressBar =
                            requireView().findViewById<ProgressBar>(R.id.add_file_progress_bar)
                        progressBar.setProgress(0)
                        progressBar.max = 100
                        // Set just before putFile and cleared by both listeners, so add-file taps
                        // are ignored while the photo uploads.
                        downloadingFile = true
                        progressBar.visibility = View.VISIBLE

                        profileImageRef.putFile(uri)
                            .addOnFailureListener {

                                downloadingFile = false

                                progressBar.visibility = View.GONE

                                val builder = AlertDialog.Builder(context)
                                builder.setTitle("Error")
                                builder.setMessage(it.localizedMessage)
                                builder.setPositiveButton("OK") { dialog, _ ->
                                    dialog.dismiss()
                                }
                                builder.create().show()
                            }.addOnSuccessListener {
                                downloadingFile = false

                                progressBar.progress = 0
                                progressBar.visibility = View.GONE
                            }.addOnProgressListener {
                                // Same percent formula as the file upload: 512 of 2,048 bytes
                                // shows 25.
                                val progress = 100.0 * it.bytesTransferred / it.totalByteCount
                                progressBar.progress = progress.toInt()
                            }
                    }
                }
            })
    }

    /**
     * Created at construction so onCreateView can attach it at once. Tapping a row opens the
     * livestock dialog for that entry, read-only when the user cannot edit this record, and a
     * confirmed choice goes to record.updateLivestock.
     */
    private val livestockAdapter = GrazingLivestockRecyclerViewAdapter(object :
        GrazingLivestockRecyclerViewAdapter.OnLivestockListInteractionListener {
        override fun onListInteractionListener(activityLivestock: ActivityLivestock) {
            GrazingLivestockDetailFragment.newInstance(
                activityLivestock,
                livestock,
                !GeneralHelper.userCanEditVetTreatment(
                    readOnly,
                    record
                ),
                object : GrazingLivestockDetailFragment.OnLivestockSelectedListener {
                    override fun onLivestockSelected(vetLivestock: ActivityLivestock) {
                        record!!.updateLivestock(vetLivestock)
                    }
                }
            )
                .show(requireActivity().supportFragmentManager, "dialog")
        }
    })

    /**
     * Same as livestockAdapter for products: a tapped product opens its detail dialog, read-only
     * without edit rights, and a confirmed choice goes to record.updateVetProduct.
     */
    private val productsAdapter = VetTreatmentProductsRecyclerViewAdapter(object :
        VetTreatmentProductsRecyclerViewAdapter.OnVetProductListInteractionListener {
        override fun onListInteractionListener(activityVetProduct: ActivityVetProduct) {
            VetTreatmentProductDetailFragment.newInstance(
                activityVetProduct,
                products,
                !GeneralHelper.userCanEditVetTreatment(
                    readOnly,
                    record
                ),
                object : VetTreatmentProductDetailFragment.OnVetProductSelectedListener {
                    override fun onVetProductSelected(vetProduct: ActivityVetProduct) {
                        record!!.updateVetProduct(vetProduct)
                    }
                }
            )
                .show(requireActivity().supportFragmentManager, "dialog")
        }
    })

    interface OnLivestockListInteractionListener {
        fun onListInteractionListener(activityLivestock: ActivityLivestock)
    }

    /**
     * Moves the record to InProgress with startedDate in seconds: a clock of 1,500,000 ms gives
     * 1500.0. If no operators are set, the current user is written under users as id to name, so
     * whoever starts becomes the operator. All fields go in one update call.
     */
    private fun startButtonClicked() {
        if (record == null) {
            return
        }

        val values = HashMap<String, Any>()
        values["status"] = PlantingStatus.InProgress.ordinal
        values["startedDate"] = Date().time.toDouble() / 1000
        // Only an empty operator list is filled; existing operators are left unchanged.
        if (record!!.operators.size == 0) {
            val operators = HashMap<String, String>()
            operators[GeneralHelper.user.id] = GeneralHelper.user.name()
            values["users"] = operators
        }
        record!!.update(values)
    }

    /**
     * Asks for confirmation first. On OK it writes totalSize and the paddock units as the covered
     * area, Completed status and completedDate in seconds in one update, then calls
     * setupRecordDetails directly.
     */
    private fun finishButtonClicked() {
        if (record == null) {
            return
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Finish Vet Treatment")
        builder.setMessage("Please confirm you have finished this veterinary treatment")
        builder.setPositiveButton("OK") { dialog, which ->

            val values = HashMap<String, Any>()
            values["areaCovered"] = totalSize
            values["areaCoveredUnits"] = GeneralHelper.general.paddockUnits
            values["status"] = PlantingStatus.Completed.ordinal
            values["completedDate"] = Date().time.toDouble() / 1000
            record!!.update(values)

            setupRecordDetails(requireView())
            dialog.dismiss()
        }

        builder.setNegativeButton("Cancel") { dialog, which ->
            dialog.dismiss()
        }

        builder.create().show()
    }

    /**
     * Asks for confirmation, then sets InProgress and completedDate 0.0; setupRecordDetails treats
     * 0 as none, so the completed date reads none while startedDate is kept.
     */
    private fun restartButtonClicked() {
        if (record == null) {
            return
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Re-Start Vet Treatment")
        builder.setMessage("Are you sure you wish to re-start this completed veterinary treatment?")
        builder.setPositiveButton("OK") { dialog, which ->

            val values = HashMap<String, Any>()
            values["status"] = PlantingStatus.InProgress.ordinal
            values["completedDate"] = 0.0
            record!!.update(values)

            dialog.dismiss()
        }

        builder.setNegativeButton("Cancel") { dialog, which ->
            dialog.dismiss()
        }

        builder.create().show()
    }

    /**
     * Wires one text field to one record key. The Done action saves non-empty text that differs
     * from savedValue, a local that starts as the value passed in and follows each save; focus
     * loss compares with the record's current field instead. Example: notes empty, the user
     * focuses, the placeholder becomes empty black text, types wormed, leaves the field, and notes
     * is updated to wormed.
     */
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, id, event ->
            when (id) {
                // Empty text returns false so the keyboard's default Done handling runs and
                // nothing is saved; non-empty text is consumed whether or not it changed.
                EditorInfo.IME_ACTION_DONE -> if (v.text.isNotEmpty()) {
                    if (v.text.toString() != savedValue) {
                        val values = HashMap<String, Any>()
                        values[key] = v.text.toString()
                        record!!.update(values)
                        savedValue = v.text.toString()
                    }
                    true
                } else false
                else -> false
            }
        }

        editText.onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
            val editText = v as EditText
            // Focus gain clears the field only when the matching record value is empty, so real
            // text is never wiped.
            if (hasFocus) {
                focusedEditText = editText
                when (key) {
                    "description" -> {
                        if (record!!.description.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                    "notes" -> {
                        if (record!!.notes.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                }
            } else {
                // Leaving the field saves any text that differs from the record, including an
                // empty string, which clears a value that was set; text equal to an empty record
                // value gets the grey placeholder back.
                focusedEditText = null
                when (key) {
                    "description" -> if (editText.text.toString() != record!!.description) {
                        val values = HashMap<String, Any>()
                        values[key] = editText.text.toString()
                        record!!.update(values)
                        savedValue = editText.text.toString()
                    } else {
                        if (editText.text.isEmpty()) {
                            editText.setText("Leave your description here")
                            editText.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                    "notes" -> if (editText.text.toString() != record!!.notes) {
                        val values = HashMap<String, Any>()
                        values[key] = editText.text.toString()
                        record!!.update(values)
                        savedValue = editText.text.toString()
                    } else {
                        if (editText.text.isEmpty()) {
                            editText.setText(R.string.notes_empty_message)
                            editText.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                }
            }
        }
    }

    /**
     * Enabled buttons get white text; disabled ones get grey text at alpha 180 of 255 with 128 on
     * each colour channel.
     */
    private fun setButtonEnabledState(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        if (enabled) {
            button.setTextColor(Color.WHITE)
        } else {
            button.setTextColor(Color.argb(180, 128, 128, 128))
        }
    }

    /**
     * Lets the user swipe a livestock row to remove it. Dragging is off and both directions are
     * allowed, but only a left swipe opens the confirm dialog; a right swipe just snaps the row
     * back.
     */
    private fun initLivestockSwipe() {
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                    if (!GeneralHelper.user.vetTreatmentsEnabled()) {
                        return
                    }
                    val position = viewHolder.adapterPosition
                    // The entry is read before notifyDataSetChanged redraws the list, which puts
                    // the swiped row back in place whatever the user then chooses.
                    val selectedLivestock = livestockAdapter.getLivestock(position)

                    // Notify to oldPosition to reset the item
                    livestockAdapter.notifyDataSetChanged()
                    if (selectedLivestock != null) {
                        // 4 is the value of ItemTouchHelper.LEFT, so only left swipes reach the
                        // dialog. Delete removes the entry from the record; the rows follow on the
                        // next setupRecordDetails.
                        if (swipeDir == 4) {
                            val builder = AlertDialog.Builder(
                                context,
                                R.style.SwipeDialogTheme
                            )
                            builder.setTitle("Remove Livestock")
                            builder.setMessage("Are you sure you wish to remove this livestock?")
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                record!!.removeLivestock(selectedLivestock)

                                dialog.dismiss()
                            }
                            builder.setNegativeButton("Cancel") { dialog, which ->
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                    }
                }

                // Draws a red delete strip behind a row swiped left. Right swipes and users
                // without grazingEnabled return before super.onChildDraw, so the row is not drawn
                // moving. The strip runs from right + dX to the right edge; the icon is inset by a
                // third of the row height, so a 90 px row gives an icon box from right - 60 to
                // right - 30 and top + 30 to bottom - 30.
                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        if (!GeneralHelper.user.grazingEnabled()) {
                            return
                        }
                        val itemView = viewHolder.itemView
                        val height = viewHolder.itemView.bottom.toFloat() -
                                viewHolder.itemView.top.toFloat()
                        val padding = height / 3
                        val p = Paint()
                        var background: RectF
                        var icon: Bitmap? = null
                        var icon_dest: RectF
                        if (dX < 0) {
                            // Draw Rect with varying left side, equal to displacement dX
                            background = RectF(
                                itemView.right + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            )
                            p.color = ResourcesCompat.getColor(
                                resources,
                                R.color.swipe_delete,
                                null
                            )

                            // Set the image icon for Left swipe
                            icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            icon_dest = RectF(
                                itemView.right - 2 * padding,
                                itemView.top + padding,
                                itemView.right - padding,
                                itemView.bottom - padding
                            )
                        } else {
                            return
                        }
                        c.drawRect(background, p)
                        // icon is set whenever this line runs, since every other path has
                        // returned.
                        c.drawBitmap(icon!!, null, icon_dest, p)
                        super.onChildDraw(
                            c,
                            recyclerView,
                            viewHolder,
                            dX,
                            dY,
                            actionState,
                            isCurrentlyActive
                        )
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(livestockRecyclerView)
    }

    /**
     * Same swipe, dialog and drawing rules as the livestock list, applied to products and
     * record.removeVetProduct.
     */
    private fun initVetProductSwipe() {
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                    if (!GeneralHelper.user.vetTreatmentsEnabled()) {
                        return
                    }
                    val position = viewHolder.adapterPosition
                    val vetProduct = productsAdapter.getVetProduct(position)

                    // Notify to position to reset the item
                    productsAdapter.notifyDataSetChanged()
                    if (vetProduct != null) {

                        if (swipeDir == 4) {
                            val builder = AlertDialog.Builder(
                                context,
                                R.style.SwipeDialogTheme
                            )
                            builder.setTitle("Remove Vet Product")
                            builder.setMessage("Are you sure you wish to remove this veterinary product?")
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                record!!.removeVetProduct(vetProduct)

                                dialog.dismiss()
                            }
                            builder.setNegativeButton("Cancel") { dialog, which ->
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                    }
                }

                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        if (!GeneralHelper.user.grazingEnabled()) {
                            return
                        }
                        val itemView = viewHolder.itemView
                        val height = viewHolder.itemView.bottom.toFloat() -
                                viewHolder.itemView.top.toFloat()
                        val padding = height / 3
                        val p = Paint()
                        var background: RectF
                        var icon: Bitmap? = null
                        var icon_dest: RectF
                        if (dX < 0) {
                            // Draw Rect with varying left side, equal to displacement dX
                            background = RectF(
                                itemView.right + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            )
                            p.color = ResourcesCompat.getColor(
                                resources,
                                R.color.swipe_delete,
                                null
                            )

                            // Set the image icon for Left swipe
                            icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            icon_dest = RectF(
                                itemView.right - 2 * padding,
                                itemView.top + padding,
                                itemView.right - padding,
                                itemView.bottom - padding
                            )
                        } else {
                            return
                        }
                        c.drawRect(background, p)
                        c.drawBitmap(icon!!, null, icon_dest, p)
                        super.onChildDraw(
                            c,
                            recyclerView,
                            viewHolder,
                            dX,
                            dY,
                            actionState,
                            isCurrentlyActive
                        )
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(productsRecyclerView)
    }

    /**
     * Left swipes only, with no user-flag check before the dialog. Confirming Delete removes the
     * file from Firebase Storage, from record.files and from the adapter.
     */
    private fun initFilesSwipe() {
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                    filesAdapter.notifyDataSetChanged()

                    // The file comes from the view holder's mItem rather than an adapter position.
                    val fileItem = (viewHolder as FilesRecyclerViewAdapter.ViewHolder).mItem
                    if (fileItem != null && swipeDir == 4) {
                        val builder = AlertDialog.Builder(
                            context,
                            R.style.SwipeDialogTheme
                        )
                        builder.setTitle("Delete File")
                        builder.setMessage(
                            "Are you sure you wish to delete this " +
                                    "file (" + fileItem.fileName + ")?\n\nThis action cannot be undone"
                        )
                        builder.setNegativeButton("Cancel") { dialog, which ->
                            dialog.dismiss()
                        }
                        builder.setPositiveButton("Delete") { dialog, which ->
                            // Delete from storage
                            fileItem.reloadFileReference(record!!.id)
                            // The storage reference is rebuilt for this record before delete, and
                            // the list entries are removed straight away without waiting on the
                            // storage delete.
                            fileItem.fileRef!!.delete()
                            // Delete entry from record
                            record!!.files.remove(fileItem)
                            filesAdapter.removeFile(fileItem)
                            // Notify to position to reset the item
                            filesAdapter.notifyDataSetChanged()
                            dialog.dismiss()
                        }
                        builder.create().show()
                    }
                }

                override fun onChildDraw(
                    c: Canvas, recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        val itemView = viewHolder.itemView
                        val height = viewHolder.itemView.bottom.toFloat() -
                                viewHolder.itemView.top.toFloat()
                        val padding = height / 3
                        val p = Paint()
                        var background: RectF
                        var icon: Bitmap? = null
                        var icon_dest: RectF
                        if (dX < 0) {
                            // Draw Rect with varying left side, equal to displacement dX
                            background = RectF(
                                itemView.right + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            )
                            p.color = ResourcesCompat.getColor(
                                resources,
                                R.color.swipe_delete,
                                null
                            )

                            // Set the image icon for Left swipe
                            icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            icon_dest = RectF(
                                itemView.right - 2 * padding,
                                itemView.top + padding,
                                itemView.right - padding,
                                itemView.bottom - padding
                            )
                        } else {
                            return
                        }
                        c.drawRect(background, p)
                        c.drawBitmap(icon!!, null, icon_dest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }

    /**
     * Tapping a file row goes to openFile, which opens a cached copy or downloads it first.
     */
    private val filesAdapter: FilesRecyclerViewAdapter = FilesRecyclerViewAdapter(object :
        OnFilesListInteractionListener {
        override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
            openFile(selectedFile)
        }
    })

    /**
     * Builds a report of the record and opens it in a PDF viewer. A Completed record is first
     * marked CompletedAndExported with exportedDate in seconds; other statuses are left alone. The
     * report is always written to VetTreatment.pdf in the cache dir, so each export replaces the
     * previous file.
     */
    fun createPdf() {
        if (record == null) {
            return
        }

        // Update status if completed
        if (record!!.status() == PlantingStatus.Completed) {
            val values = HashMap<String, Any>()
            values["status"] = PlantingStatus.CompletedAndExported.ordinal
            values["exportedDate"] = Date().time.toDouble() / 1000
            record!!.update(values)
        }

        val pdfHelper = PdfHelper()
        val currentDate = Date()
        pdfHelper.subscriberName = GeneralHelper.general.name

        // The header prefers the identifier when number is above 0, then a non-empty description,
        // then plain Vet Treatment.
        if (record!!.number > 0) {
            pdfHelper.pageHeader = "Vet Treatment - " + record!!.buildIdentifier()
        } else if (record!!.description.isNotEmpty()) {
            pdfHelper.pageHeader = "Vet Treatment - " + record!!.description
        } else {
            pdfHelper.pageHeader = "Vet Treatment"
        }
        pdfHelper.startNewPage()

        pdfHelper.addLineSpacing(5)

        // Exported by table
        pdfHelper.setFontSize(14)
        var dataSet = ArrayList<ArrayList<String>>()
        var dataRow = ArrayList<String>()
        dataRow.add("Subscriber")
        dataRow.add(GeneralHelper.general.name)
        dataSet.add(dataRow)
        dataRow = ArrayList()
        dataRow.add("User")
        dataRow.add(GeneralHelper.user.name())
        dataSet.add(dataRow)
        dataRow = ArrayList()
        dataRow.add("Date")
        dataRow.add(
            DateFormat.getDateInstance(DateFormat.LONG).format(currentDate) + " at " +
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(currentDate)
        )
        dataSet.add(dataRow)
        // The 3 and 2 passed below match the three rows and two columns of dataSet; the 100 label
        // column and 430 value column add to 530, the total width every table in this report uses.
        var colWidths = arrayListOf(100f, 430f)
        var align = arrayListOf(1, 0)
        var alignContent = arrayListOf(
            Paint.Align.LEFT,
            Paint.Align.LEFT
        )
        var textColors = arrayListOf(
            Color.BLACK,
            Color.BLACK
        )
        pdfHelper.drawTable(
            "Exported by", 3, 2,
            20f, colWidths, 1f, align,
            alignContent, textColors, firstRowIsHeader = false, dataSet
        )
        pdfHelper.addLineSpacing(20)

        // General Details
        dataSet = ArrayList()
        // Identifier is listed only for numbered records. Operators get one row each, labelled
        // Operator 1, Operator 2 and so on, or a single None row.
        if (record!!.number > 0) {
            dataRow = ArrayList()
            dataRow.add("Identifier")
            dataRow.add(record!!.buildIdentifier())
            dataSet.add(dataRow)
        }
        dataRow = ArrayList()
        dataRow.add("Description")
        dataRow.add(record!!.description)
        dataSet.add(dataRow)
        if (record!!.operators.size == 0) {
            dataRow = ArrayList()
            dataRow.add("Operators")
            dataRow.add("None")
            dataSet.add(dataRow)
        } else {
            var i = 1
            for (p in record!!.operators) {
                dataRow = ArrayList()
                dataRow.add("Operator $i")
                dataRow.add(p.name)
                dataSet.add(dataRow)
                i += 1
            }
        }
        dataRow = ArrayList()
        dataRow.add("Scheduled")
        dataRow.add(record!!.scheduledDateString())
        dataSet.add(dataRow)
        // A date of 0 or less prints as None, the same rule the screen uses.
        if (record!!.startedDate > 0) {
            dataRow = ArrayList()
            dataRow.add("Started")
            dataRow.add(
                record!!.startedDateString() + ", " +
                        record!!.startedTimeString()
            )
            dataSet.add(dataRow)
        } else {
            dataRow = ArrayList()
            dataRow.add("Started")
            dataRow.add("None")
            dataSet.add(dataRow)
        }
        if (record!!.completedDate > 0) {
            dataRow = ArrayList()
            dataRow.add("Completed")
            dataRow.add(
                record!!.completedDateString() + ", " +
                        record!!.completedTimeString()
            )
            dataSet.add(dataRow)
        } else {
            dataRow = ArrayList()
            dataRow.add("Completed")
            dataRow.add("None")
            dataSet.add(dataRow)
        }

        dataRow = ArrayList()
        dataRow.add("Status")
        dataRow.add(record!!.status().string())
        dataSet.add(dataRow)

        colWidths = arrayListOf(100f, 430f)
        align = arrayListOf(1, 0)
        alignContent = arrayListOf(
            Paint.Align.LEFT,
            Paint.Align.LEFT
        )
        textColors = arrayListOf(
            Color.BLACK,
            Color.BLACK
        )
        pdfHelper.drawTable(
            "Vet Treatment Details",
            dataSet.size, 2, 20f, colWidths, 1f, align, alignContent,
            textColors, firstRowIsHeader = false, dataSet
        )

        pdfHelper.addLineSpacing(20)

        // Livestock
        dataSet = ArrayList()
        dataRow = ArrayList()
        // Livestock uses two equal 265 columns: the name, then the type with the number in
        // brackets, such as Cattle (12).
        if (record!!.livestock.size > 0) {
            for (g in record!!.livestock) {
                dataRow = ArrayList()
                dataRow.add(g.name)
                dataRow.add(g.type + " (" + g.number + ")")
                dataSet.add(dataRow)
            }

            colWidths = arrayListOf(265f, 265f)
            align = arrayListOf(1, 0)
            alignContent = arrayListOf(
                Paint.Align.LEFT,
                Paint.Align.LEFT
            )
            textColors = arrayListOf(
                Color.BLACK,
                Color.BLACK
            )
            pdfHelper.drawTable(
                "Livestock",
                dataSet.size, 2, 20f, colWidths, 1f, align, alignContent,
                textColors, firstRowIsHeader = false, dataSet
            )
        } else {
            pdfHelper.addStandardTextWithHeader("Livestock", "None", 20)
        }

        pdfHelper.addLineSpacing(20)

        // Vet Products
        if (record!!.products.size > 0) {
            var i = 1
            // Each product gets its own four-row table titled Vet Product 1, 2 and so on, followed
            // by an untitled batch table when it has batches.
            for (s in record!!.products) {
                dataSet = ArrayList()
                dataRow = ArrayList()
                dataRow.add("Name")
                dataRow.add(s.name)
                dataSet.add(dataRow)
                dataRow = ArrayList()
                dataRow.add("Actives")
                dataRow.add(s.actives)
                dataSet.add(dataRow)
                dataRow = ArrayList()
                dataRow.add("Rate")
                dataRow.add(s.rate)
                dataSet.add(dataRow)
                dataRow = ArrayList()
                dataRow.add("Withholding")
                dataRow.add(s.withholding)
                dataSet.add(dataRow)

                colWidths = arrayListOf(100f, 430f)
                align = arrayListOf(1, 0)
                alignContent = arrayListOf(
                    Paint.Align.LEFT,
                    Paint.Align.LEFT
                )
                textColors = arrayListOf(
                    Color.BLACK,
                    Color.BLACK
                )
                pdfHelper.drawTable(
                    "Vet Product " + i.toString(),
                    dataSet.size, 2, 20f, colWidths, 1f, align, alignContent,
                    textColors, firstRowIsHeader = false, dataSet
                )

                if (s.batchList.size > 0) {

                    dataSet = ArrayList()
                    for (b in s.batchList) {
                        dataRow = ArrayList()
                        dataRow.add("Batch No.")
                        dataRow.add(b.batchNo)
                        dataRow.add("Expiry")
                        dataRow.add(b.expiry)
                        dataSet.add(dataRow)
                    }

                    // Each batch row holds two label and value pairs, so the widths 100 + 165 +
                    // 100 + 165 again total 530.
                    colWidths = arrayListOf(
                        100f, 165f,
                        100f, 165f
                    )
                    align = arrayListOf(
                        1, 0,
                        1, 0
                    )
                    alignContent = arrayListOf(
                        Paint.Align.LEFT,
                        Paint.Align.LEFT,
                        Paint.Align.LEFT,
                        Paint.Align.LEFT
                    )
                    textColors = arrayListOf(
                        Color.BLACK,
                        Color.BLACK,
                        Color.BLACK,
                        Color.BLACK
                    )

                    pdfHelper.drawTable(
                        "", dataSet.size, 4, 20f, colWidths, 1f, align, alignContent,
                        textColors, firstRowIsHeader = false, dataSet
                    )
                }

                // Spacing follows every product, and the None case adds its own, so the notes
                // start after the same gap either way.
                pdfHelper.addLineSpacing(20)
                i += 1
            }
        } else {
            pdfHelper.addStandardTextWithHeader("Vet Products", "None", 20)
            pdfHelper.addLineSpacing(20)
        }

        // Notes
        pdfHelper.setFontSize(14)
        if (record!!.notes.isEmpty()) {
            pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
        } else {
            pdfHelper.addStandardTextWithHeader(
                "Notes",
                record!!.notes, 20
            )
        }
        pdfHelper.setFontSize(20)

        val file = File(requireActivity().cacheDir, "VetTreatment.pdf")

        pdfHelper.finishPage()
        pdfHelper.writeToFile(file)

        // Open PDF
        val uri = FileProvider.getUriForFile(
            requireContext(),
            requireActivity().applicationContext.packageName + ".fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NO_HISTORY keeps the viewer out of the back stack; only read permission is granted on
        // the FileProvider uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "There is no app to load the PDF", Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Row-tap callback given to FilesRecyclerViewAdapter; filesAdapter routes it to openFile.
     */
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    companion object {
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"

        /**
         * Packs the record as a parcelable and the read-only flag; onCreate reads both back under
         * the same keys.
         */
        fun newInstance(
            vetTreatment: VetTreatment,
            readOnly: Boolean
        ): VetDetailFragment {

            val fragment = VetDetailFragment()

            val args = Bundle()
            args.putParcelable(ARG_ITEM_ID, vetTreatment)
            args.putBoolean(ARG_READ_ONLY, readOnly)
            fragment.arguments = args

            return fragment
        }
    }
}
