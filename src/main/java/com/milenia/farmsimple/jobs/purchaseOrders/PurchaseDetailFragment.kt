/*
 * Shows one purchase order stored in the Firebase Realtime Database, lets permitted users edit it,
 * and sends each edit back through the order's update method. onCreate reads the order and a
 * read-only flag from the arguments. onCreateView binds the layout, the item and file lists, and
 * the status buttons that belong to the host activity. onStart attaches listeners to the order
 * node and to the subscriber's users node, and setupPurchaseDetails rebuilds every field when the
 * order changes or the users value listener fires, but only after both first loads have finished.
 * Photos become PDFs and are uploaded to Firebase Storage, stored files are downloaded into
 * app-specific storage on first open, and createPdf exports the whole order as a PDF.
 */
package com.milenia.farmsimple.jobs.purchaseOrders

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
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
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

import com.milenia.farmsimple.databinding.FragmentPurchaseOrderBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.jobs.BasicStatus
import com.milenia.farmsimple.models.jobs.PurchaseOrder
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.GeneralHelper.Factory.checkIfFeatureUnlocked
import com.milenia.farmsimple.utils.GeneralHelper.Factory.getGeneral
import com.milenia.farmsimple.utils.GeneralHelper.Factory.getSubscription
import com.milenia.farmsimple.utils.GeneralHelper.Factory.getUser
import com.milenia.farmsimple.utils.GeneralHelper.Factory.userCanEditPurchaseOrder
import com.milenia.farmsimple.utils.PdfHelper
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

/**
 * A fragment showing the details of a single purchase order.
 */
class PurchaseDetailFragment: BaseFragment() {

    /**
     * The purchase order this fragment is presenting.
     */
    var record: PurchaseOrder? = null
    /**
     * Set from ARG_READ_ONLY in onCreate. When true, onCreateView hides the activity's status
     * button bar and leaves out swipe-to-delete, and setupPurchaseDetails shows the notes as
     * disabled whatever the user's permissions.
     */
    private var readOnly = false

    /**
     * Backing field for the view binding; it holds a value only between onCreateView and
     * onDestroyView.
     */
    private var _binding: FragmentPurchaseOrderBinding? = null
    /**
     * Throws if read while _binding is null, so use it only while the view exists; the database
     * callbacks reach the view through view?.let instead.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in onCreateView; the swipe helpers in initItemsSwipe and initFilesSwipe attach to
     * these instances.
     */
    private var purchaseItemsRecyclerView: RecyclerView? = null
    private var filesRecyclerView: RecyclerView? = null

    // firebase database
    private val db = FirebaseDatabase.getInstance().reference

    // users
    var users = ArrayList<FsUser>()
    /**
     * Cleared by the users value listener once the first full users snapshot has arrived.
     */
    var usersInitialLoad = true
    /**
     * Cleared by the order value listener. Until then, onChildAdded and onChildRemoved ignore the
     * children reported when the listener attaches, because record already holds the order passed
     * in the arguments. The flag is not reset on a later onStart, so after that children reported
     * on attach are applied to record.
     */
    var purchaseInitialLoad = true
    /**
     * Becomes false once, when both load flags above are false; after that
     * checkInitialLoadComplete redraws on every call.
     */
    var initialLoad = true

    // request permission activity
    private var currentRequest: Int = 0
    /**
     * Handles the permission dialog result. currentRequest is set in addChangePhoto just before
     * launch and tells which permissions were asked for: 0 for the camera only, 1 for storage
     * only, 2 for both. An empty result map matches no branch's check, so nothing opens.
     */
    private val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->

            when (currentRequest) {
                // Only CAMERA was requested because storage was already granted. If the camera is
                // granted, the chooser offers both camera and gallery; if not, only the gallery
                // opens.
                0 -> {
                    if (permissions.isNotEmpty()) {
                        if (permissions[Manifest.permission.CAMERA] == true) {
                            EasyImage.openChooserWithGallery(this, "Add Photo to Purchase Order", 0)
                        } else {
                            EasyImage.openGallery(this, 0)
                        }
                    }
                }
                // The camera was already granted and only storage was requested. If storage is
                // refused, a snackbar explains this and its OK action still opens the full
                // chooser, so the camera stays usable.
                1 -> {
                    if (permissions.isNotEmpty()) {
                        if (permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true) {
                            EasyImage.openChooserWithGallery(this, "Add Photo to Purchase Order", 0)
                        } else {
                            // LENGTH_INDEFINITE keeps the message up until the user taps OK, and
                            // that tap is what opens the chooser.
                            val snackbar = Snackbar.make(
                                requireView(),
                                "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                                Snackbar.LENGTH_INDEFINITE
                            )
                                .setAction("OK") {
                                    EasyImage.openChooserWithGallery(
                                        this,
                                        "Add Photo to Purchase Order",
                                        0
                                    )
                                }
                            // The snackbar's text and action views are looked up by id so that the
                            // long message can wrap to five lines and the action shows in white.
                            val textView = snackbar.view.findViewById(com.milenia.farmsimple.R.id.snackbar_text) as TextView
                            textView.maxLines = 5
                            val actionView = snackbar.view.findViewById(com.milenia.farmsimple.R.id.snackbar_action) as TextView
                            actionView.setTextColor(Color.WHITE)
                            snackbar.show()
                        }
                    }
                }
                // Both permissions were requested. A refused camera sends the user to the gallery
                // whatever the storage result; a granted camera with refused storage takes the
                // same snackbar path as case 1.
                2 -> {
                    if (permissions.isNotEmpty()) {
                        if (permissions[Manifest.permission.CAMERA] == true) {
                            if (permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true) {
                                EasyImage.openChooserWithGallery(this, "Add Photo to Purchase Order", 0)
                            } else {
                                val snackbar = Snackbar.make(
                                    requireView(),
                                    "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                                    Snackbar.LENGTH_INDEFINITE
                                )
                                    .setAction("OK") {
                                        EasyImage.openChooserWithGallery(
                                            this,
                                            "Add Photo to Purchase Order",
                                            0
                                        )
                                    }
                                val textView = snackbar.view.findViewById(com.milenia.farmsimple.R.id.snackbar_text) as TextView
                                textView.maxLines = 5
                                val actionView = snackbar.view.findViewById(com.milenia.farmsimple.R.id.snackbar_action) as TextView
                                actionView.setTextColor(Color.WHITE)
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
     * Loaded from the platform's short animation time in onCreateView.
     */
    private var shortAnimationDuration: Int = 0
    /**
     * Set by the focus listener in setupEditTextListeners and cleared on blur. Dialog openers and
     * onStop clear its focus first, so the blur handler saves any text still being typed.
     */
    private var focusedEditText: EditText? = null

    /**
     * These controls are in the host activity's layout, not in this fragment's binding, so they
     * are found through requireActivity in onCreateView.
     */
    private var startButton: Button? = null
    private var finishButton: Button? = null
    private var restartButton: Button? = null

    /**
     * configStatusButtonsView shows exactly one of buttonsView and infoView; infoTextView carries
     * the message shown when infoView is visible.
     */
    private var buttonsView: LinearLayout? = null
    private var infoView: LinearLayout? = null
    private var infoTextView: TextView? = null

    /**
     * A single busy flag shared by the add-file dialog, photo upload and file download. While it
     * is true, taps on Add and openFile calls for files not yet downloaded do nothing. Each path
     * clears it when it finishes, fails or is cancelled.
     */
    var downloadingFile = false

    /**
     * Runs before onCreateView, so record must be set here: onCreateView and onStart dereference
     * it with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // EasyImage is configured only when arguments exist, because the configuration sits inside
        // this block. Multiple picks are disabled, which matches onImagesPicked reading only the
        // first file.
        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // From API 33 the typed getParcelable overload is used; older releases use the
                // untyped form, which is deprecated from that level on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_ITEM_ID, PurchaseOrder::class.java)?.let { item ->
                        record = item
                    }
                } else {
                    it.getParcelable<PurchaseOrder>(ARG_ITEM_ID)?.let { item ->
                        record = item
                    }
                }
            }

            // Left false when the key is missing, so a fragment without this argument is editable,
            // subject to the user permission checks.
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }

            // config easyImage
            EasyImage.configuration(requireContext())
                .setImagesFolderName("farmSimple")
                .setCopyTakenPhotosToPublicGalleryAppFolder(true)
                .setAllowMultiplePickInGallery(false)
        }
    }

    /**
     * Builds the view. The order of steps matters: lists are bound and cleared, fields are filled,
     * edit listeners are installed with the current values, and only then are the activity-level
     * status controls located and configured.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding is reused if it still exists; onDestroyView nulls it, so normally a fresh
        // inflate happens.
        if (_binding == null) _binding = FragmentPurchaseOrderBinding.inflate(inflater, container, false)

        val infLout = binding.root

        purchaseItemsRecyclerView = binding.purchaseItemList
        purchaseItemsRecyclerView?.layoutManager = LinearLayoutManager(activity)
        purchaseItemsRecyclerView?.adapter = purchaseItemsAdapter
        // The adapters are fields created with the fragment and outlive a destroyed view, so they
        // are emptied here before setupPurchaseDetails refills them from record.
        purchaseItemsAdapter.clearPurchaseItems()

        filesRecyclerView = binding.filesList
        filesRecyclerView?.layoutManager = LinearLayoutManager(activity)
        filesRecyclerView?.adapter = filesAdapter
        filesAdapter.clearFileItems()

        // Filled straight away from the argument copy of the order; the database listeners in
        // onStart refresh it later.
        setupPurchaseDetails(infLout)

        binding.textViewSupplier.setOnClickListener { supplierClicked() }
        binding.textViewOperators.setOnClickListener { operatorsClicked() }

        // Each call passes the stored value as the starting point that the Done handler compares
        // against. A null record throws here.
        setupEditTextListeners(binding.editTextDescription, "externalNumber", record!!.externalNumber)
        setupEditTextListeners(binding.editTextNotes, "notes", record!!.notes)
        binding.editTextDescription.clearFocus()

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)
        // findViewById on the activity returns null if the host layout lacks an id, and the later
        // !! uses would then throw, so this fragment needs a host that provides these views.
        startButton = requireActivity().findViewById(com.milenia.farmsimple.R.id.purchaseStartButton)
        finishButton = requireActivity().findViewById(com.milenia.farmsimple.R.id.purchaseFinishButton)
        buttonsView = requireActivity().findViewById(com.milenia.farmsimple.R.id.purchase_buttons_view)
        infoView = requireActivity().findViewById(com.milenia.farmsimple.R.id.purchase_info_view)
        infoTextView = requireActivity().findViewById(com.milenia.farmsimple.R.id.purchase_info_text_view)
        restartButton = requireActivity().findViewById(com.milenia.farmsimple.R.id.purchase_restart_button)

        // Runs even in read-only mode; the else branch below then hides the whole button
        // container.
        configureStatusButtons()

        if (!readOnly) {
            // Swipe-to-delete is attached only for users allowed to edit. The status button
            // listeners are wired for everyone, and configureStatusButtons decides what is visible
            // and enabled.
            if (userCanEditPurchaseOrder(record)) {
                initItemsSwipe()
                initFilesSwipe()
            }
            startButton!!.setOnClickListener { startButtonClicked() }
            finishButton!!.setOnClickListener { finishButtonClicked() }
            restartButton!!.setOnClickListener { restartButtonClicked() }
        } else {
            // Hides the activity's whole button area and the info panel, whatever
            // configureStatusButtons set a moment earlier.
            requireActivity().findViewById<LinearLayout>(com.milenia.farmsimple.R.id.purchase_order_buttons).visibility = View.GONE
            infoView?.visibility = View.GONE
        }

        if (readOnly) requireActivity().title = "Purchase (Read Only)"

        return infLout
    }

    /**
     * Drops the binding so that the fragment holds no view after the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Attaches the users listeners first, then the order listeners. Each listener is also passed
     * to BaseFragment's append methods along with its reference. The redraw waits until both value
     * listeners have reported once.
     */
    override fun onStart() {
        super.onStart()

        setupUserObservers()

        // setup firebase database triggers
        val ref: DatabaseReference = db.child("subscribers/" + getSubscription().id + "/purchaseOrders/" + record!!.id)
        // Each child of the order node is one field of the order, and updateFromSnapshot applies
        // that single field to record.
        val observer = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Skipped during the first load because record was already filled from the
                // arguments.
                if (!purchaseInitialLoad) {
                    record!!.updateFromSnapshot(dataSnapshot)
                    view?.let { setupPurchaseDetails(it) }
                }
            }

            // Changes are applied even during the first load. Status buttons are rebuilt too,
            // because a changed child may be the status.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                record!!.updateFromSnapshot(dataSnapshot)
                view?.let {
                    setupPurchaseDetails(it)
                    if (!readOnly) configureStatusButtons()
                }
            }

            // Applies the removal only after the first load, then redraws if the view still
            // exists.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                if (!purchaseInitialLoad) {
                    record!!.removeFromSnapshot(dataSnapshot)
                    view?.let { setupPurchaseDetails(it) }
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // not used
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // not used
            }
        }
        ref.addChildEventListener(observer)
        appendChildFirebaseObserver(ref, observer)

        // Firebase delivers a value event after the child events of the same update, so this first
        // call marks the end of the order's initial child events. Later calls go on into
        // checkInitialLoadComplete, which redraws.
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                purchaseInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // leave empty
            }
        }
        ref.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ref, valueEventListener)
    }

    /**
     * Removing focus fires the focus listener, which saves changed text before the fragment stops.
     */
    override fun onStop() {
        super.onStop()

        // clear focus from any focused EditText
        focusedEditText?.let { if (it.hasFocus()) it.clearFocus() }
    }

    /**
     * Until both first loads finish it returns early. Example: the users snapshot arrives first,
     * so usersInitialLoad is false and purchaseInitialLoad is still true, and it returns; when the
     * order snapshot arrives, initialLoad becomes false and the view is rebuilt. Every later call
     * rebuilds straight away.
     */
    private fun checkInitialLoadComplete() {

        if (initialLoad) {
            // if any one of these is true, we haven't loaded yet
            if (usersInitialLoad || purchaseInitialLoad) return
            // Set once; the early-return check is not evaluated again after this.
            initialLoad = false
        }

        // update display
        if (view != null) setupPurchaseDetails(requireView())
    }

    /**
     * Fills users from the subscriber's users node. Only additions are handled, so a user who is
     * changed or removed stays in the list as first added until the next onStart clears it.
     */
    private fun setupUserObservers() {

        // Emptied on every start so that the child listener can repopulate it from scratch.
        users.clear()

        // monitor for additional child nodes being added and update record, do once to populate array then set initial load flag
        val ref = db.child("subscribers/" + getSubscription().id + "/users")

        val childEventListener = object : ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A child snapshot under a path always has a key, so the !! holds here.
                val newUser = FsUser(dataSnapshot.key!!, dataSnapshot)

                // check user is not already in the list
                var contained = false
                // A linear scan by id keeps one entry per user id even if the same user is
                // reported again.
                for (user in users) {
                    if (user.id == newUser.id) {
                        contained = true
                        break
                    }
                }

                if (!contained) users.add(newUser)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // leave empty
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // leave empty
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // leave empty
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // leave empty
            }
        }

        ref.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)

        // The value event comes after the initial child events, so users is complete by the time
        // the load flag is cleared.
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // leave empty
            }
        }
        ref.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ref, valueEventListener)
    }

    /** View population */
    private fun setupPurchaseDetails(view: View) {

        // Does nothing while record is null. Otherwise it rebuilds every field, the lists and the
        // status area from record, and can be called any number of times. Because callers run it
        // on every remote change, text being typed in the description field is replaced by the
        // stored value.
        record?.let {

            // identifier
            val orderIdText = view.findViewById(com.milenia.farmsimple.R.id.textViewOrderId) as TextView
            /**
             * The identifier is always shown disabled and dark grey, as it cannot be edited here.
             */
            orderIdText.text = record!!.buildIdentifier()
            // make this orderId is always greyed out
            orderIdText.setTextColor(Color.DKGRAY)
            orderIdText.isEnabled = false

            val editTextDescription = view.findViewById(com.milenia.farmsimple.R.id.editTextDescription) as EditText
            /**
             * The description is editable only when the user has purchase orders enabled and
             * userCanEditPurchaseOrder allows this order; otherwise it is dark grey and disabled.
             */
            editTextDescription.setText(record!!.externalNumber)

            if (getUser().purchaseOrdersEnabled()) {

                if (userCanEditPurchaseOrder(record)) {

                    editTextDescription.isEnabled = true
                    editTextDescription.setTextColor(Color.BLACK)
                } else {

                    editTextDescription.isEnabled = false
                    editTextDescription.setTextColor(Color.DKGRAY)
                }
            } else {
                // user is not allowed purchase orders
                editTextDescription.isEnabled = false
                editTextDescription.setTextColor(Color.DKGRAY)
            }

            val textViewSupplier = view.findViewById(com.milenia.farmsimple.R.id.textViewSupplier) as TextView

            /**
             * Editable users see the supplier name, or the "select" prompt in link colour; others
             * see the name, or "not set" in grey, and cannot tap it.
             */
            if (getUser().purchaseOrdersEnabled() && userCanEditPurchaseOrder(record)) {
                if (record!!.supplierName.isNotEmpty()) {
                    textViewSupplier.text = record!!.supplierName
                } else {
                    textViewSupplier.text = getString(com.milenia.farmsimple.R.string.select)
                }
                textViewSupplier.setTextColor(ContextCompat.getColor(requireContext(), com.milenia.farmsimple.R.color.text_link))
                textViewSupplier.isEnabled = true
            } else {
                if (record!!.supplierName.isNotEmpty()) {
                    textViewSupplier.text = record!!.supplierName
                } else {
                    textViewSupplier.text = getString(com.milenia.farmsimple.R.string.not_set)
                }

                textViewSupplier.setTextColor(Color.DKGRAY)
                textViewSupplier.isEnabled = false
            }

            val textViewOperatorList = view.findViewById(com.milenia.farmsimple.R.id.textViewOperators) as TextView

            /**
             * Same rule as the supplier: editable users get a link-coloured prompt, and others see
             * "none" when there are no operators.
             */
            if (getUser().purchaseOrdersEnabled() && userCanEditPurchaseOrder(record)) {

                if (record!!.operators.isEmpty()) {
                    textViewOperatorList.text = getString(com.milenia.farmsimple.R.string.select)
                } else {
                    textViewOperatorList.text = record!!.getOperatorNames()

                }

                textViewOperatorList.setTextColor(ContextCompat.getColor(requireContext(), com.milenia.farmsimple.R.color.text_link))
                textViewOperatorList.isEnabled = true
            } else {
                if (record!!.operators.isEmpty()) {
                    textViewOperatorList.text = getString(com.milenia.farmsimple.R.string.none)
                } else {
                    textViewOperatorList.text = record!!.getOperatorNames()
                }

                // user cannot edit operators
                textViewOperatorList.setTextColor(Color.DKGRAY)
                textViewOperatorList.isEnabled = false
            }

            val startedDateTextView = view.findViewById(com.milenia.farmsimple.R.id.textViewStarted) as TextView
            val startedTimeTextView = view.findViewById(com.milenia.farmsimple.R.id.started_time_text_view) as TextView

            /**
             * startedDate is in seconds since the epoch (see startButtonClicked), and 0 means not
             * started. Only an Owner may change it, and only while the order is not ChargedOut;
             * the click listener is attached only in that case.
             */
            if (record!!.startedDate > 0) {
                startedDateTextView.text = record!!.startedDateString()
                startedTimeTextView.text = record!!.startedTimeString()
                startedDateTextView.visibility = View.VISIBLE
                startedTimeTextView.visibility = View.VISIBLE

                // if user is not owner or order is charged out, they cannot edit started date
                if (getUser().permissions() == FsUserPermissions.Owner) {
                    if (record!!.status() != BasicStatus.ChargedOut) {
                        startedDateTextView.setTextColor(ContextCompat.getColor(requireContext(), com.milenia.farmsimple.R.color.text_link))
                        startedTimeTextView.setTextColor(ContextCompat.getColor(requireContext(), com.milenia.farmsimple.R.color.text_link))
                        startedDateTextView.isEnabled = true
                        startedTimeTextView.isEnabled = true
                        startedDateTextView.setOnClickListener { startedDateClicked() }
                        startedTimeTextView.setOnClickListener { startedDateClicked() }
                    } else {
                        startedDateTextView.isEnabled = false
                        startedTimeTextView.isEnabled = false
                    }
                } else {
                    startedDateTextView.isEnabled = false
                    startedTimeTextView.isEnabled = false
                }
            } else {
                // With no start date, the date view shows "none" and the time view is hidden.
                startedDateTextView.visibility = View.VISIBLE
                startedDateTextView.text = getString(com.milenia.farmsimple.R.string.none)
                startedTimeTextView.visibility = View.GONE
            }

            val completedDateTextView = view.findViewById(com.milenia.farmsimple.R.id.textViewCompleted) as TextView
            val completedTimeTextView = view.findViewById(com.milenia.farmsimple.R.id.completed_time_text_view) as TextView

            /**
             * completedDate follows the same rules as startedDate: seconds, 0 for not completed,
             * editable only by an Owner before charge-out.
             */
            if (record!!.completedDate > 0) {
                completedDateTextView.text = record!!.completedDateString()
                completedTimeTextView.text = record!!.completedTimeString()
                completedDateTextView.visibility = View.VISIBLE
                completedTimeTextView.visibility = View.VISIBLE

                // if user is not owner or order is charged out, they cannot edit completed date
                if (getUser().permissions() == FsUserPermissions.Owner) {
                    if (record!!.status() != BasicStatus.ChargedOut) {
                        completedDateTextView.setTextColor(ContextCompat.getColor(requireContext(), com.milenia.farmsimple.R.color.text_link))
                        completedTimeTextView.setTextColor(ContextCompat.getColor(requireContext(), com.milenia.farmsimple.R.color.text_link))
                        completedDateTextView.isEnabled = true
                        completedTimeTextView.isEnabled = true
                        completedDateTextView.setOnClickListener { completedDateClicked() }
                        completedTimeTextView.setOnClickListener { completedDateClicked() }
                    } else {
                        completedDateTextView.isEnabled = false
                        completedTimeTextView.isEnabled = false
                    }
                } else {
                    completedDateTextView.isEnabled = false
                    completedTimeTextView.isEnabled = false
                }
            } else {
                completedDateTextView.visibility = View.VISIBLE
                completedDateTextView.text = getString(com.milenia.farmsimple.R.string.none)
                completedTimeTextView.visibility = View.GONE
            }

            /**
             * The status enum supplies the colour resource for the tint and text, the drawable and
             * the label.
             */
            val statusImageView = view.findViewById(com.milenia.farmsimple.R.id.status_image_view) as ImageView
            val statusContext = statusImageView.context
            ImageViewCompat.setImageTintList(statusImageView, ColorStateList.valueOf(ContextCompat.getColor(statusContext, record!!.status().colour())))
            statusImageView.setImageResource(record!!.status().image())

            val statusTextView = view.findViewById(com.milenia.farmsimple.R.id.textViewStatus) as TextView

            statusTextView.text = record!!.status().string()
            statusTextView.setTextColor(ContextCompat.getColor(requireContext(), record!!.status().colour()))

            // update purchase items
            if (record!!.purchaseItems.isNotEmpty()) {
                // The item list and edit permission are passed to the adapter only when the order
                // has items; notifyDataSetChanged runs either way.
                purchaseItemsAdapter.setPurchaseItems(record!!.purchaseItems)
                purchaseItemsAdapter.setCanEdit(userCanEditPurchaseOrder(record))
            }

            purchaseItemsAdapter.notifyDataSetChanged()

            val addPurchaseItemsTextView = view.findViewById(com.milenia.farmsimple.R.id.addPurchaseItem) as TextView

            /**
             * Adding items needs userCanEditPurchaseOrder; otherwise the Add text is blanked and
             * disabled.
             */
            if (userCanEditPurchaseOrder(record)) {

                addPurchaseItemsTextView.setTextColor(ContextCompat.getColor(requireContext(), com.milenia.farmsimple.R.color.text_link))
                addPurchaseItemsTextView.isEnabled = true
                addPurchaseItemsTextView.text = getString(com.milenia.farmsimple.R.string.add)
                addPurchaseItemsTextView.setOnClickListener {
                    // -1 is passed in place of an item index; the list tap callback passes the
                    // tapped row's index to the same factory.
                    PurchaseItemFragment.newInstance(record!!, -1)
                        .show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addPurchaseItemsTextView.setTextColor(Color.DKGRAY)
                addPurchaseItemsTextView.isEnabled = false
                addPurchaseItemsTextView.text = ""
            }

            val notesTextView = view.findViewById(com.milenia.farmsimple.R.id.editTextNotes) as EditText

            /**
             * Empty notes are shown by putting grey prompt text into the field itself. The
             * hasFocus check stops a redraw from writing that prompt over what the user is typing,
             * and the focus listener clears it when the field gains focus.
             */
            if (record!!.notes.isEmpty()) {
                // Notes field is empty

                if (!readOnly) {
                    if (userCanEditPurchaseOrder(record)) {
                        // follow focus
                        if (!notesTextView.hasFocus()) {
                            notesTextView.setText(getString(com.milenia.farmsimple.R.string.notes_empty_message))
                            notesTextView.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    } else {
                        // display none and disable
                        notesTextView.setText(getString(com.milenia.farmsimple.R.string.none))
                        notesTextView.setTextColor(Color.DKGRAY)
                        notesTextView.isEnabled = false
                    }
                } else {
                    // display none and disable
                    notesTextView.setText(getString(com.milenia.farmsimple.R.string.none))
                    notesTextView.setTextColor(Color.DKGRAY)
                    notesTextView.isEnabled = false
                }
            } else {
                // Stored notes are shown as they are, and are editable only when not read-only and
                // userCanEditPurchaseOrder allows it.
                notesTextView.setText(record!!.notes)

                // if not readonly
                if (!readOnly) {
                    if (userCanEditPurchaseOrder(record)) {
                        notesTextView.isEnabled = true
                    } else {
                        notesTextView.setTextColor(Color.DKGRAY)
                        notesTextView.isEnabled = false
                    }
                } else {
                    notesTextView.setTextColor(Color.DKGRAY)
                    notesTextView.isEnabled = false
                }
            }

            // update files
            if (record!!.files.isNotEmpty())
                /**
                 * The file list is passed to the adapter only when the order has files;
                 * notifyDataSetChanged runs either way.
                 */
                filesAdapter.setFileItems(record!!.files)

            filesAdapter.notifyDataSetChanged()

            val addFileTextView = view.findViewById(com.milenia.farmsimple.R.id.addFile) as TextView

            if (userCanEditPurchaseOrder(record)) {

                addFileTextView.setTextColor(ContextCompat.getColor(requireContext(), com.milenia.farmsimple.R.color.text_link))
                addFileTextView.isEnabled = true
                addFileTextView.text = getString(com.milenia.farmsimple.R.string.add)
                // The busy flag is set before the dialog opens, so a second tap while a dialog or
                // transfer is active does nothing; addFileClicked's branches clear it again.
                addFileTextView.setOnClickListener {
                    if (!downloadingFile) {
                        downloadingFile = true
                        addFileClicked()
                    }
                }
            } else {
                addFileTextView.setTextColor(Color.DKGRAY)
                addFileTextView.isEnabled = false
                addFileTextView.text = ""
            }
        }

    }

    /**
     * Focus is cleared first so that a pending description or notes edit is saved before the
     * supplier dialog opens. The dialog receives the same record instance.
     */
    private fun supplierClicked() {

        focusedEditText?.let { if (it.hasFocus()) it.clearFocus() }
        val supplierDialogFragment = SupplierDialogFragment()
        supplierDialogFragment.record = record
        supplierDialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun operatorsClicked() {

        focusedEditText?.let { if (it.hasFocus()) it.clearFocus() }
        // Clears focus for the same reason as supplierClicked, then opens the operators dialog
        // built from this order.
        OperatorsDialogFragment.newInstance(purchaseOrder = record!!).show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * The picker starts at the stored start time in seconds, and a write happens only when the
     * chosen timestamp differs, so confirming without a change sends nothing.
     */
    private fun startedDateClicked() {

        focusedEditText?.let { if (it.hasFocus()) it.clearFocus() }

        val dateFragment = DateAndTimeFragment(record!!.startedDate, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(timestamp: Double) {
                if (timestamp != record!!.startedDate) record!!.update(hashMapOf("startedDate" to timestamp))
            }
        })
        dateFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Same as startedDateClicked, but for completedDate.
     */
    private fun completedDateClicked() {

        focusedEditText?.let { if (it.hasFocus()) it.clearFocus() }

        val dateFragment = DateAndTimeFragment(record!!.completedDate, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(timestamp: Double) {
                if (timestamp != record!!.completedDate) record!!.update(hashMapOf("completedDate" to timestamp))
            }
        })
        dateFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Writes status, start time and, when needed, an operator in one update. There is no local
     * redraw here; the display changes when the order listener reports the new values.
     */
    private fun startButtonClicked() {

        record?.let {
            val updateRecord = HashMap<String, Any>()

            /**
             * The status is stored as the ordinal of PlantingStatus.InProgress.
             */
            updateRecord["status"] = PlantingStatus.InProgress.ordinal
            /**
             * Milliseconds are turned into fractional seconds; for example 1700000123456 ms
             * becomes 1700000123.456.
             */
            updateRecord["startedDate"] = Date().time.toDouble() / 1000

            // check there are operators associated with record, if not set user as operator
            if (record!!.operators.isEmpty()) updateRecord["users"] = hashMapOf(getUser().id to getUser().name())

            /**
             * When the order has no operators, the "users" map written with it holds the current
             * user's id mapped to their name.
             */
            record!!.update(updateRecord)
        }
    }

    /**
     * Asks for confirmation, then writes the Completed status ordinal and the current time in
     * seconds as completedDate. Cancel only dismisses the dialog.
     */
    private fun finishButtonClicked() {

        record?.let {

            val builder = AlertDialog.Builder(context)
            builder.setTitle("Complete Purchase Order")
            builder.setMessage("Please confirm you have completed this purchase order")
            builder.setPositiveButton("OK") { dialog, _ ->
                // set purchase order to complete
                val updates = hashMapOf<String, Any>("status" to BasicStatus.Completed.ordinal, "completedDate" to Date().time.toDouble() / 1000)
                // Like the start button, this sends the update and relies on the order listener to
                // refresh the screen.
                record!!.update(updates)

                dialog.dismiss()
            }
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()
        }
    }

    /**
     * After confirmation, sets the status back to InProgress and writes 0.0 to completedDate,
     * which setupPurchaseDetails then shows as "none".
     */
    private fun restartButtonClicked() {

        record?.let {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Re-Open Purchase Order")
            builder.setMessage("Are you sure you wish to re-open this completed purchase order?")
            builder.setPositiveButton("OK") { dialog, _ ->
                // set purchase order back to in progress
                val updates = hashMapOf<String, Any>("status" to BasicStatus.InProgress.ordinal, "completedDate" to 0.0)
                record!!.update(updates)

                dialog.dismiss()
            }
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()
        }
    }

    /**
     * Installs two save paths for one text field: the Done key and loss of focus. savedValue is
     * captured per field and shared by both listeners, so each path sees what the other last
     * recorded.
     */
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        var savedValue = currentValue

        // Done saves only non-empty text that differs from the value last saved here, starting
        // from the value passed in when these listeners were set up. Empty text returns false, so
        // the editor action is left unconsumed.
        editText.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // check text is not empty or null
                if (view.text.isNotEmpty()) {
                    // A second Done with unchanged text matches savedValue and sends no write.
                    if (view.text.toString() != savedValue)
                        record!!.update(hashMapOf(key to view.text.toString()))
                    savedValue = view.text.toString()

                    true
                } else false
            } else false
        }

        // On blur, the text is compared with the value currently in record rather than with
        // savedValue. Example: notes stored as "" and "abc" typed, so "abc" is written; text left
        // empty with notes still "" means nothing is written and the grey prompt comes back. On
        // focus, the field is remembered in focusedEditText.
        editText.setOnFocusChangeListener { view, hasFocus ->
            val textView = view as EditText
            if (!hasFocus) {
                focusedEditText = null
                // Updated before the comparison, so a later Done with the same text does not write
                // it again.
                savedValue = textView.text.toString()
                // Only the two keys used in onCreateView are handled; any other key gets no save
                // on blur.
                if (key == "externalNumber") {
                    if (textView.text.toString() != record!!.externalNumber)
                        record!!.update(hashMapOf(key to textView.text.toString()))

                } else if (key == "notes") {
                    if (textView.text.toString() != record!!.notes)
                        record!!.update(hashMapOf(key to textView.text.toString()))
                    else {
                        // getText on an EditText returns an Editable, so the !! holds.
                        if (textView.text!!.isEmpty()) {
                            textView.setText(getString(com.milenia.farmsimple.R.string.notes_empty_message))
                            textView.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                }

            } else {
                focusedEditText = textView

                // if notes text box on focus...
                if (key == "notes") {
                    // The prompt text is cleared only when no notes are stored, so real notes are
                    // left as they are when the field gains focus.
                    if (record!!.notes.isEmpty()) {
                        textView.setText("")
                        textView.setTextColor(Color.BLACK)
                    }
                }
            }
        }
    }

    /** configure buttons based on status */
    fun configureStatusButtons() {

        // Rules, checked in order. ChargedOut hides the controls and shows the charged-out
        // message. Otherwise, if the order is completed, the user is an operator, or purchase
        // orders are enabled for the user: Raised enables only Start, InProgress enables only
        // Finish, and a completed status shows the completed message and enables Restart only when
        // the PurchaseOrders feature is unlocked. Any other case shows "Order not assigned to
        // you". A status matching none of the three inner branches leaves the views as they were.
        if (record!!.status() == BasicStatus.ChargedOut) {
            configStatusButtonsView(false, false, true)
        } else if (record!!.status().isCompleted() || record!!.userIsOperator(getUser().id) || getUser().purchaseOrdersEnabled()) {
            // Example: a Raised order viewed by an operator gives Start enabled in white, Finish
            // disabled in grey, and the button bar shown.
            if (record!!.status() == BasicStatus.Raised) {
                setButtonEnabledState(startButton!!, true)
                setButtonEnabledState(finishButton!!, false)

                configStatusButtonsView(true, true)
            } else if (record!!.status() == BasicStatus.InProgress) {
                setButtonEnabledState(startButton!!, false)
                setButtonEnabledState(finishButton!!, true)

                configStatusButtonsView(true, true)
            } else if (record!!.status().isCompleted()) {
                // Passing active=false selects the "Order Completed" panel; canEdit is not read in
                // that branch.
                configStatusButtonsView(false, true)

                // check if user has paid purchase orders
                if (!checkIfFeatureUnlocked(Feature.PurchaseOrders, requireContext())) {
                    // Restart stays disabled until the PurchaseOrders feature is unlocked.
                    setButtonEnabledState(restartButton!!, false)
                } else {
                    setButtonEnabledState(restartButton!!, true)
                }
            }
        } else {
            // users are not able to start purchase orders
            configStatusButtonsView(true, false)
        }
    }

    /**
     * Decision table: chargedOut overrides everything and shows the charged-out text; active with
     * canEdit shows the button bar; active without canEdit shows "Order not assigned to you";
     * inactive shows "Order Completed".
     */
    private fun configStatusButtonsView(active: Boolean, canEdit: Boolean, chargedOut: Boolean = false) {

        // Restart is hidden here and in the not-assigned case; the other branches leave its
        // visibility as it was.
        if (chargedOut) {
            buttonsView!!.visibility = View.GONE
            restartButton!!.visibility = View.GONE
            infoView!!.visibility = View.VISIBLE
            infoTextView!!.text = "Order charged out"
        } else {
            if (active) {
                if (canEdit) {
                    buttonsView!!.visibility = View.VISIBLE
                    infoView!!.visibility = View.GONE
                } else {
                    buttonsView!!.visibility = View.GONE
                    restartButton!!.visibility = View.GONE
                    infoView!!.visibility = View.VISIBLE
                    infoTextView!!.text = "Order not assigned to you"
                }
            } else {
                // canEdit is ignored here; an inactive order always gets the completed message.
                buttonsView!!.visibility = View.GONE
                infoView!!.visibility = View.VISIBLE
                infoTextView!!.text = "Order Completed"
            }
        }
    }

    /**
     * The enabled state and the text colour change together, so a disabled button looks greyed as
     * well as ignoring taps.
     */
    private fun setButtonEnabledState(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        if (enabled) {
            button.setTextColor(Color.argb(255, 255, 255, 255))
        } else {
            // Alpha 180 of 255 gives a partly transparent grey.
            button.setTextColor(Color.argb(180, 128, 128, 128))
        }
    }

    /** purchase items swipe functions */
    private fun initItemsSwipe() {

        // Drag directions are 0 and onMove returns false, so rows can only be swiped left, and no
        // reordering happens.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

            // Refreshing the adapter first puts the swiped row back whether or not the deletion is
            // confirmed. On confirmation, the item's database node is removed and the list changes
            // when the order listener reports it.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // reset item
                purchaseItemsAdapter.notifyDataSetChanged()

                // The cast assumes purchaseItemsRecyclerView is bound to a
                // PurchaseItemsRecyclerViewAdapter, which onCreateView ensures.
                val purchaseItemsViewHolder = viewHolder as PurchaseItemsRecyclerViewAdapter.ViewHolder
                val purchaseItem = purchaseItemsViewHolder.mItem

                if (purchaseItem != null) {
                    if (direction == ItemTouchHelper.LEFT) {

                        // swipe delete
                        val builder = AlertDialog.Builder(context, com.milenia.farmsimple.R.style.SwipeDialogTheme)
                        builder.setTitle("Delete Purchase Item")
                        builder.setMessage("Are you sure you wish to delete this purchase item (${purchaseItem.name})?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                        }
                        // Removes purchaseItems/<item id> under this order's node in the database.
                        builder.setPositiveButton("Delete") { dialog, _ ->
                            db.child("subscribers/" + getSubscription().id + "/purchaseOrders/" + record!!.id
                                    + "/purchaseItems/" + purchaseItem.id).removeValue()
                            dialog.dismiss()
                        }

                        builder.create().show()
                    }
                }
            }

            // Paints the delete background and icon behind a row being swiped left. The icon is a
            // square one third of the row height: for a 90 px row, width is 30, so the icon spans
            // right-60 to right-30 horizontally and top+30 to bottom-30 vertically. The superclass
            // draw, which moves the row, runs only when dX is negative.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView: View = viewHolder.itemView
                    val height = (itemView.bottom - itemView.top).toFloat()
                    val width = height / 3
                    val p = Paint()
                    // Only leftward swipes are enabled, so a negative dX is the case that draws.
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, com.milenia.farmsimple.R.color.swipe_delete, null)
                        // The red area grows from the right edge by the swipe distance, since dX
                        // is negative.
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val iconBitmap: Bitmap = BitmapFactory.decodeResource(resources, com.milenia.farmsimple.R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                        c.drawBitmap(iconBitmap, null, iconDest, p)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchhelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchhelper.attachToRecyclerView(purchaseItemsRecyclerView)
    }

    /** files swipe functions */
    private fun initFilesSwipe() {

        // Same swipe behaviour as the item list. On confirmation, the stored file is deleted from
        // Firebase Storage, and the row is removed from record.files and from the adapter
        // directly; no database write is made here.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // reset item
                filesAdapter.notifyDataSetChanged()

                // The cast assumes filesRecyclerView is bound to a FilesRecyclerViewAdapter.
                val filesViewHolder = viewHolder as FilesRecyclerViewAdapter.ViewHolder
                val fileItem = filesViewHolder.mItem

                if (fileItem != null) {
                    if (direction == ItemTouchHelper.LEFT) {

                        // swipe delete
                        val builder = AlertDialog.Builder(context, com.milenia.farmsimple.R.style.SwipeDialogTheme)
                        builder.setTitle("Delete File")
                        builder.setMessage("Are you sure you wish to delete this file (${fileItem.fileName})?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                        }
                        builder.setPositiveButton("Delete") { dialog, _ ->

                            // delete file from storage
                            fileItem.reloadFileReference(record!!.id)
                            // reloadFileReference, called with the order id on the line above,
                            // prepares fileRef before the delete. The result of the delete task is
                            // not observed.
                            fileItem.fileRef!!.delete()

                            // remove from files item list
                            record!!.files.remove(fileItem)

                            filesAdapter.removeFile(fileItem)
                            filesAdapter.notifyDataSetChanged()

                            dialog.dismiss()
                        }

                        builder.create().show()
                    }
                }
            }

            // Draws the same delete background and icon as the item list's onChildDraw.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView: View = viewHolder.itemView
                    val height = (itemView.bottom - itemView.top).toFloat()
                    val width = height / 3
                    val p = Paint()
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, com.milenia.farmsimple.R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val iconBitmap: Bitmap = BitmapFactory.decodeResource(resources, com.milenia.farmsimple.R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                        c.drawBitmap(iconBitmap, null, iconDest, p)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchhelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchhelper.attachToRecyclerView(filesRecyclerView)
    }

    /** Files list setup functions */
    private val filesAdapter = FilesRecyclerViewAdapter(object: OnFilesListInteractionListener {
        // Created with the fragment, before onCreate, and kept across view recreation; a tap on a
        // file row opens it through openFile.
        override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
            openFile(selectedFile)
        }
    })

    /**
     * Offers two choices. "Choose File" opens SelectFileDialogFragment and leaves the busy flag
     * set; "Choose Photo" clears the flag and goes through permissions in addChangePhoto. Cancel
     * clears the flag.
     */
    private fun addFileClicked() {

        val options = arrayOf("Choose File", "Choose Photo")
        // Starts at option 0, which is pre-checked, and the single-choice callback keeps it in
        // step with the user's pick.
        var which = 0

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Add File")
        builder.setSingleChoiceItems(options, which) {_, i -> which = i}
        builder.setPositiveButton("OK") { dialog, _ ->
            if (which == 0) {
                // The listener gets this fragment.
                SelectFileDialogFragment(FileSelectedListener(this@PurchaseDetailFragment))
                    .show(requireActivity().supportFragmentManager, "dialog")
            } else if (which == 1) {
                // Cleared before the photo flow; the flag is not set again during the later
                // upload.
                downloadingFile = false
                addChangePhoto()
            }
            dialog.dismiss()
        }

        // Cancel clears the flag that the Add tap set.
        builder.setNeutralButton("Cancel") {dialog, _ ->
            downloadingFile = false
            dialog.dismiss()
        }

        val dialog = builder.create()
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //Handle the image
        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {

            override fun onImagesPicked(imageFiles: MutableList<File>, source: EasyImage.ImageSource?, type: Int) {

                // Only the first file is used. decodeFile returns null for a file it cannot
                // decode, and the !! below would then throw.
                val myBitmap = BitmapFactory.decodeFile(imageFiles[0].absolutePath)

                // turn bitmap into PDF Document
                val pdfHelper = PdfHelper()
                // The page is started before the image is added and finished before the write.
                pdfHelper.startNewPage()
                pdfHelper.addImage(myBitmap!!)

                val timestamp = Date().time
                // The name is the current time in milliseconds with no decimals, for example
                // 1700000123456.pdf.
                var fileName = GeneralHelper.doubleToString(timestamp.toDouble(), 0) + ".pdf"

                // A numbered order gets its identifier as a prefix, giving
                // "<identifier>-1700000123456.pdf".
                if (record!!.number > 0) fileName = record!!.buildIdentifier() + "-" + fileName

                val files: File = File(requireActivity().cacheDir, fileName)
                pdfHelper.finishPage()
                pdfHelper.writeToFile(files)

                // copy file to external files directory
                val localPath = File(requireContext().getExternalFilesDir(null), "${record!!.id}_${files.name}")
                val output = FileOutputStream(localPath)

                // The whole PDF is read into memory and written in one call.
                try {
                    output.write(files.readBytes())
                } finally {
                    // The upload runs in finally, after the stream is closed, whether or not the
                    // copy succeeded.
                    output.close()

                    val storage = FirebaseStorage.getInstance()
                    // The storage path joins the subscription id, the PurchaseOrder origin string
                    // and the order id; the file name is added below.
                    val storageRef = storage.reference.child("/${getSubscription().id}/${FirebaseStorageOrigin.PurchaseOrder.databaseString()}/${record!!.id}")
                    val fileRef = storageRef.child(files.name)

                    // The authority must match a FileProvider declared under packageName +
                    // ".fileprovider". The upload reads the cache copy through this URI.
                    val file = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", files)

                    // reset progress
                    val prog = requireView().findViewById<ProgressBar>(com.milenia.farmsimple.R.id.add_file_progress_bar)
                    // The bar shows a percentage from 0 to 100, computed in the progress listener;
                    // for example 512000 of 1024000 bytes gives 50.
                    prog.progress = 0
                    prog.max = 100
                    prog.visibility = View.VISIBLE

                    // Failure clears the busy flag, hides the bar and shows the error's message in
                    // a dialog; success clears the flag and hides the bar.
                    val task = fileRef.putFile(file)
                        .addOnFailureListener {

                            // stop message and progress
                            downloadingFile = false
                            prog.visibility = View.GONE

                            val builder = AlertDialog.Builder(context)
                            builder.setTitle("Error")
                            builder.setMessage(it.localizedMessage)
                            builder.setPositiveButton("OK") { dialog, _ ->
                                dialog.dismiss()
                            }
                            val dialog = builder.create()
                            dialog.show()
                        }
                        .addOnSuccessListener {
                            downloadingFile = false
                            prog.visibility = View.GONE
                        }
                        .addOnProgressListener { taskSnapshot ->
                            prog.progress = (100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount).toInt()
                        }
                }
            }

            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {

            }
        })
    }

    fun openFile(selectedFile: ActivityFileStorage) {

        // check if we have already downloaded file locally
        val localPath = File(requireContext().getExternalFilesDir(null), "${record!!.id}_${selectedFile.fileName}")

        // A copy already on the device is shown with no network access.
        if (localPath.exists()) {
            showFile(localPath)
        } else {
            // check we are not already downloading a file
            if (!downloadingFile) {
                downloadingFile = true

                // The row index is taken before the download starts, so progress updates go to the
                // tapped row; -1 clears the progress display.
                val i = filesAdapter.getFileIndex(selectedFile)

                // Rebuilds fileRef from the order id; if fileRef is still null, the safe calls
                // attach no listeners.
                selectedFile.reloadFileReference(record!!.id)
                val downloadTask = selectedFile.fileRef?.getFile(localPath)
                downloadTask?.addOnSuccessListener {

                    showFile(localPath)
                    // The viewer is launched before the row's progress is cleared and the busy
                    // flag is released.
                    filesAdapter.setProgress(-1, i)
                    downloadingFile = false

                }?.addOnFailureListener {

                    println(it.message)
                    // The partial file is deleted so the next tap downloads again instead of
                    // opening an incomplete copy.
                    localPath.delete()
                    Toast.makeText(requireContext(), "The file could not be downloaded", Toast.LENGTH_LONG).show()
                    filesAdapter.setProgress(-1, i)
                    downloadingFile = false

                }?.addOnProgressListener { taskSnapshot ->
                    val progress = if (taskSnapshot.totalByteCount > 0) (taskSnapshot.bytesTransferred * 100) / taskSnapshot.totalByteCount else 0L
                    // Guarded against a zero total; for example 300 of 1200 bytes gives 25.
                    filesAdapter.setProgress(progress.toInt(), i)
                }
            }
        }
    }

    /**
     * Opens a local PDF in an external viewer through a FileProvider content URI, with a toast
     * when no app can handle it.
     */
    private fun showFile(file: File) {

        // Uses the same ".fileprovider" authority as the upload path.
        val uriFile = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", file)

        val intent = Intent(Intent.ACTION_VIEW)
        // FLAG_ACTIVITY_CLEAR_TOP is assigned first and replaces any earlier flags; the grant
        // flags are added after it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Putting the URI in clipData as well lets the read and write grants apply to it.
        intent.clipData = ClipData.newRawUri("", uriFile)
        intent.setDataAndType(uriFile, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Only ActivityNotFoundException is caught, and it becomes a toast.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Checks CAMERA and WRITE_EXTERNAL_STORAGE. With both granted, the full chooser opens at once.
     * With the camera missing, a rationale snackbar offers the gallery, or otherwise the camera
     * (plus storage if also missing) is requested. With only storage missing, a rationale snackbar
     * still offers the chooser, or otherwise storage alone is requested.
     */
    private fun addChangePhoto() {
        // check we have access permission
        val cameraPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
        val savePermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)


        // The chooser opened here uses the same request code 0 as the other EasyImage calls, so
        // onActivityResult handles all of them.
        if (cameraPermission == PackageManager.PERMISSION_GRANTED && savePermission == PackageManager.PERMISSION_GRANTED) {
            // we have permission, go ahead to change photo
            EasyImage.openChooserWithGallery(this, "Change Photo", 0)
        } else {
            // shouldShowRequestPermissionRationale returns true after an earlier refusal, and then
            // a snackbar is shown instead of the system dialog.
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                // request camera permission activity
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    // display explanation and setup again
                    val snackbar = Snackbar.make(
                        requireView(),
                        "This app does not have permission to access the camera. Please change the permissions for this App in Settings if you wish to use the camera",
                        Snackbar.LENGTH_INDEFINITE
                    )
                        .setAction("OK") {
                            // With no camera permission, the OK action offers the gallery only.
                            EasyImage.openGallery(this, 0)
                        }
                    val textView = snackbar.view.findViewById(com.milenia.farmsimple.R.id.snackbar_text) as TextView
                    textView.maxLines = 5
                    val actionView = snackbar.view.findViewById(com.milenia.farmsimple.R.id.snackbar_action) as TextView
                    actionView.setTextColor(Color.WHITE)
                    snackbar.show()
                } else {
                    // save permission also needed
                    if (savePermission != PackageManager.PERMISSION_GRANTED) {
                        // currentRequest must be set before launch because the result callback
                        // branches on it; 2 means both permissions were asked for.
                        currentRequest = 2
                        requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    } else {
                        // Storage is already granted here, so only the camera is requested, under
                        // code 0.
                        currentRequest = 0
                        requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA))
                    }
                }
            } else {
                // request write external storage activity
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // display explanation and setup again
                    val snackbar = Snackbar.make(
                        requireView(),
                        "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                        Snackbar.LENGTH_INDEFINITE
                    )
                        .setAction("OK") {
                            // The camera is granted, so the full chooser still opens even without
                            // permission to save.
                            EasyImage.openChooserWithGallery(this, "Change Job Photo", 0)
                        }
                    val textView = snackbar.view.findViewById(com.milenia.farmsimple.R.id.snackbar_text) as TextView
                    textView.maxLines = 5
                    val actionView = snackbar.view.findViewById(com.milenia.farmsimple.R.id.snackbar_action) as TextView
                    actionView.setTextColor(Color.WHITE)
                    snackbar.show()
                } else {
                    // Code 1 tells the result callback that only storage was requested.
                    currentRequest = 1
                    requestMultiplePermissions.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                }
            }
        }
    }

    /** pdf functions */
    fun createPdf() {

        // Does nothing while record is null. Otherwise it writes the "Exported by", "Details",
        // "Supplier", "Items" and "Notes" sections to one page stream, saves the PDF as
        // PurchaseOrder.pdf in the cache directory and opens it in a PDF viewer.
        record?.let {

            // PDF stuff
            val pdfHelper = PdfHelper()
            val cal = Calendar.getInstance()
            cal.timeInMillis = Date().time

            pdfHelper.subscriberName = getGeneral().name
            var header = "Purchase Order"
            /**
             * Only numbered orders get the identifier added to the page header.
             */
            if (record!!.number > 0)
                header += " - ${record!!.buildIdentifier()}"
            pdfHelper.pageHeader = header

            pdfHelper.startNewPage()
            /**
             * Spacing is added before the first table; each later section adds 20 after the one
             * before it.
             */
            pdfHelper.addLineSpacing(5)

            pdfHelper.setFontSize(14)

            val array = ArrayList<ArrayList<String>>()
            array.add(arrayListOf("Subscriber", getGeneral().name))
            array.add(arrayListOf("User", getUser().name()))
            /**
             * The export time is formatted in the device locale: a long date, then " at ", then a
             * short time.
             */
            array.add(arrayListOf("Date", DateFormat.getDateInstance(DateFormat.LONG).format(cal.time) + " at " + DateFormat.getTimeInstance(
                DateFormat.SHORT).format(cal.time)))
            /**
             * Three rows and two columns, matching the three entries above; the column widths 100
             * and 430 add up to 530, the same total as the other tables.
             */
            pdfHelper.drawTable("Exported by", 3, 2, 20F, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, array)

            /**
             * One list is reused for every table, so it is cleared after each drawTable call.
             */
            array.clear()
            pdfHelper.addLineSpacing(20)

            // add records details
            if (record!!.number > 0) {
                // The identifier row appears only for numbered orders, so the Details row count
                // varies with array.size.
                array.add(arrayListOf("Identifier", "${record!!.buildIdentifier()}"))
            }
            array.add(arrayListOf("External ID", record!!.externalNumber))

            /**
             * Missing and empty operators both export as "None".
             */
            if (record!!.operators.isNullOrEmpty()) {
                array.add(arrayListOf("Operators", "None"))
            } else {
                array.add(arrayListOf("Operators", "${record!!.getOperatorNames()}"))
            }
            array.add(arrayListOf("Created", "${record!!.createdDateString()}"))
            if (record!!.startedDate > 0) {
                array.add(arrayListOf("Started", "${record!!.startedDateString()}, ${record!!.startedTimeString()}"))
            } else {
                array.add(arrayListOf("Started", "None"))
            }
            if (record!!.completedDate > 0) {
                array.add(arrayListOf("Completed", "${record!!.completedDateString()}, ${record!!.completedTimeString()}"))
            } else {
                array.add(arrayListOf("Completed", "None"))
            }
            array.add(arrayListOf("Status", record!!.status().string()))

            /**
             * Row count comes from array.size because the Identifier row is optional.
             */
            pdfHelper.drawTable("Details", array.size, 2, 20F, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, array)

            array.clear()
            pdfHelper.addLineSpacing(20)

            // add supplier
            array.add(arrayListOf("Name", record!!.supplierName))
            array.add(arrayListOf("Address", record!!.supplierAddress))
            array.add(arrayListOf("Phone", record!!.supplierPhone))

            /**
             * Supplier fields are exported as stored, even when empty; the widths 80 and 450 add
             * up to 530.
             */
            pdfHelper.drawTable("Supplier", array.size, 2, 20F, arrayListOf(80f, 450f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, array)

            array.clear()
            pdfHelper.addLineSpacing(20)

            // add Purchase Items
            if (record!!.purchaseItems.isNotEmpty()) {

                // A header row comes first, so the table has one more row than there are items;
                // for example 4 items give 5 rows.
                array.add(arrayListOf("Item", "Category", "Cost Code", "Qty", ""))
                for (purchaseItem in record!!.purchaseItems) {
                    array.add(arrayListOf(purchaseItem.name, purchaseItem.equipmentName, purchaseItem.costCode, purchaseItem.amount, purchaseItem.status.tickChar()))
                }

                // Five columns of 220, 150, 80, 50 and 30 add up to 530; the last column, centred,
                // holds each item's tick character.
                pdfHelper.drawTable("Items", array.size, 5, 20F, arrayListOf(220f, 150f, 80f, 50f, 30f), 1f, arrayListOf(0, 0, 0, 0, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.CENTER), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), true, array)
                pdfHelper.addLineSpacing(20)
            } else {
                // With no items, a "None" text block replaces the table.
                pdfHelper.addStandardTextWithHeader("Items", "None", 20)
            }

            // add notes
            if (record!!.notes.isEmpty()) {
                pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                pdfHelper.addStandardTextWithHeader("Notes", record!!.notes, 20)
            }

            /**
             * A fixed name means each export overwrites the last one in the cache.
             */
            val fileName: String = "PurchaseOrder.pdf"
            val files: File = File(requireActivity().cacheDir, fileName)
            pdfHelper.finishPage()
            /**
             * The page must be finished before writeToFile.
             */
            pdfHelper.writeToFile(files)

            /**
             * The URI goes through the same ".fileprovider" authority as showFile.
             */
            val file = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", files)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(file, "application/pdf")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            /**
             * FLAG_ACTIVITY_NO_HISTORY keeps the viewer activity out of the history stack once the
             * user leaves it.
             */
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }
    }

    /**
     * Created with the fragment and kept across view recreation; onCreateView clears its list.
     * Both callbacks use the index to look up record.purchaseItems, so adapter positions must
     * match that list's order.
     */
    private val purchaseItemsAdapter = PurchaseItemsRecyclerViewAdapter(object : PurchaseDetailFragment.OnPurchaseItemsListInteractionListener {
        override fun onListInteractionListener(index: Int) {
            // open the purchase item editor
            PurchaseItemFragment.newInstance(record!!, index).show(requireActivity().supportFragmentManager, "dialog")
        }

        // Writes the toggled status ordinal to purchaseItems/<item id> under the order's database
        // URL; the order listener brings the change back to the screen.
        override fun onCheckBoxInteractionListener(index: Int) {
            // toggle checkbox status
            val purchaseItem = record!!.purchaseItems[index]
            // The reference is resolved from record.url, not from the subscriber path used
            // elsewhere in this fragment.
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(record!!.url).child("purchaseItems/${purchaseItem.id}")
            purchaseItem.update(hashMapOf("status" to purchaseItem.status.toggleStatus().ordinal), ref)
        }
    })

    /**
     * Argument keys read in onCreate.
     */
    companion object {
        /**
         * The fragment argument holding the purchase order this fragment represents.
         */
        const val ARG_ITEM_ID = "item_id"
        // Key for the boolean read-only flag.
        const val ARG_READ_ONLY = "read_only"
    }

    /**
     * Implemented by purchaseItemsAdapter's callbacks: one for a row tap, which opens the editor,
     * and one for a checkbox tap, which toggles the item's status.
     */
    interface OnPurchaseItemsListInteractionListener {
        fun onListInteractionListener(index: Int)
        fun onCheckBoxInteractionListener(index: Int)
    }

    /**
     * Implemented by filesAdapter's callback, which sends a tapped file to openFile.
     */
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }
}
