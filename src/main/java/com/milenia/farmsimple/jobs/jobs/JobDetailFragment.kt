/*
 * Shows one job from the realtime database, lets the user edit it and change its status, attach
 * PDF files or a photo, and export a job sheet as a PDF. The job arrives as a Parcelable argument
 * in onCreate. onCreateView binds the layout and wires the click handlers. onStart attaches
 * listeners for the job node, its photo node and the subscriber's paddock maps; these patch the
 * local Job or JobImage and re-run setupJobDetails, setupPhotoDetails or configureJobButtons while
 * a view exists. Export runs createJobPdf, then optionally onMapReady for a map snapshot, then
 * createPdf.
 */
package com.milenia.farmsimple.jobs.jobs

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
import android.graphics.Typeface.BOLD
import android.graphics.Typeface.NORMAL
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.util.Log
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

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentJobDetailBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobCategoryType
import com.milenia.farmsimple.models.jobs.JobImage
import com.milenia.farmsimple.models.jobs.JobPriority
import com.milenia.farmsimple.models.jobs.JobStatus
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.CameraHelper
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.squareup.picasso.Picasso

import java.io.File
import java.text.DateFormat
import java.util.Date

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

/**
 * Fragment for a single job that also acts as the map callback for the PDF map snapshot. job must
 * be set from ARG_ITEM_ID before onCreateView, because most methods dereference it with !!.
 */
class JobDetailFragment : BaseFragment(), OnMapReadyCallback {
    /**
     * Row tap callback passed to FilesRecyclerViewAdapter; filesAdapter implements it by opening
     * or downloading the tapped file.
     */
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    /**
     * View binding backing field, non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentJobDetailBinding? = null
    /**
     * Throws if read while _binding is null, so use it only while the view exists.
     */
    private val binding get() = _binding!!

    /**
     * The job on screen, taken from the arguments and then changed in place by the job listener as
     * database events arrive.
     */
    var job: Job? = null
    /**
     * Root reference; every path built below starts with subscribers/ plus the current
     * subscription id.
     */
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * Description or notes field that currently has focus, or null. Clearing its focus fires the
     * focus listener, which writes any pending edit, so several methods clear it before refreshing
     * the view or changing status.
     */
    private var focusedEditText: EditText? = null
    /**
     * Latest value of the job's photo node, or null when that node is empty. It decides whether
     * the photo layout or the files layout is shown.
     */
    private var jobImage: JobImage? = null
    /**
     * When true, the screen shows history: action buttons and info view are hidden, the title
     * changes, and text fields are disabled.
     */
    private var readOnly = false

    // Controls for pdf creation
    var jobBitmap: Bitmap? = null
    /**
     * Map snapshot for the PDF's second page; null means the PDF gets no map page.
     */
    private var mapBitmap: Bitmap? = null
    /**
     * These views live in the host activity's layout, not in this fragment's binding, and are
     * looked up in onCreateView.
     */
    private var buttonsView: LinearLayout? = null
    private var infoView: LinearLayout? = null
    private var infoTextView: TextView? = null
    private var startButton: Button? = null
    private var holdButton: Button? = null
    private var finishButton: Button? = null
    private var restartButton: Button? = null

    /**
     * Guard against starting a second download or add-file flow while one is running; set before
     * the work starts and cleared when it ends, fails or is cancelled.
     */
    var downloadingFile = false
    /**
     * Decides what a picked image becomes in onActivityResult: true turns it into a one-page PDF
     * file, false replaces the job photo. setupPhotoDetails sets it false while the job has a
     * photo and true otherwise.
     */
    private var addingPdf = true

    /**
     * Permission launcher used by addChangePhoto. The result map does not say why it was asked, so
     * currentRequest (0 camera, 1 storage, 2 both) picks the branch. An empty result, as when the
     * request is cancelled, does nothing.
     */
    private val requestMultiplePermissions =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            when (currentRequest) {
                // Only camera was asked: granted opens the camera plus gallery chooser, denied
                // falls back to gallery only.
                0 -> {
                    if (permissions.isNotEmpty()) {
                        if (permissions["android.permission.CAMERA"] == true) {
                            EasyImage.openChooserWithGallery(
                                this, "Add Photo to Job", 0
                            )
                        }
                        else {
                            EasyImage.openGallery(this, 0)
                        }
                    }
                }
                // Only storage was asked, so the camera is already granted. A denial still allows
                // the camera, but only after the user acknowledges a snackbar saying photos will
                // not be saved.
                1 -> {
                    if (permissions.isNotEmpty()) {
                        if (permissions["android.permission.WRITE_EXTERNAL_STORAGE"] == true) {
                            EasyImage.openChooserWithGallery(
                                this, "Add Photo to Job", 0
                        )
                        }
                        else {
                            val snackbar = Snackbar.make(requireView(),
                                "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction("OK") {
                                    EasyImage.openChooserWithGallery(
                                        this, "Add Photo to Job", 0
                                    )
                                }
                            // Lets the long message wrap over up to five lines instead of being
                            // cut at the default line count.
                            val textView: TextView =
                                snackbar.view.findViewById(R.id.snackbar_text)
                            textView.maxLines = 5
                            val action: TextView =
                                snackbar.view.findViewById(R.id.snackbar_action)
                            action.setTextColor(
                                Color.WHITE
                            )
                            snackbar.show()
                        }
                    }
                }
                // Both were asked. A camera denial wins and goes to gallery only; camera granted
                // with storage denied shows the same snackbar as case 1.
                2 -> {
                    if (permissions.isNotEmpty()) {
                        if (permissions["android.permission.CAMERA"] == true) {
                            if (permissions["android.permission.WRITE_EXTERNAL_STORAGE"] == true) {
                                EasyImage.openChooserWithGallery(
                                    this, "Add Photo to Job", 0
                                )
                            }
                            else {
                                val snackbar = Snackbar.make(requireView(),
                                    "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                                    Snackbar.LENGTH_INDEFINITE)
                                    .setAction("OK") {
                                        EasyImage.openChooserWithGallery(
                                            this, "Add Photo to Job", 0
                                        )
                                    }
                                val textView: TextView =
                                    snackbar.view.findViewById(R.id.snackbar_text)
                                textView.maxLines = 5
                                val action: TextView =
                                    snackbar.view.findViewById(R.id.snackbar_action)
                                action.setTextColor(
                                    Color.WHITE
                                )
                                snackbar.show()
                            }
                        }
                        else {
                            EasyImage.openGallery(this, 0)
                        }
                    }
                }
            }
        }

    // Map used for the PDF map snapshot
    private var map: GoogleMap? = null

    private var shortAnimationDuration = 0

    /**
     * Local copy of all paddock maps for the subscriber, kept in step by setupPaddockMapObservers
     * and used by onMapReady to draw the job's paddocks.
     */
    private var paddockMaps = ArrayList<PaddockMap>()
    /**
     * Stays true until the first full value of the paddock maps node arrives; while true,
     * createJobPdf does not offer a map.
     */
    private var paddockMapsInitialLoad = true

    /**
     * Reads the job and read-only flag from the arguments and configures the photo picker before
     * any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are optional, but without ARG_ITEM_ID the job stays null and onCreateView's
        // job!! would throw.
        arguments?.let {
            // API 33 added a typed getParcelable; older releases use the untyped form with a type
            // parameter.
            if (it.containsKey(ARG_ITEM_ID)) {
                // Load the Job content specified by the fragment
                // arguments.
                val parcelable = if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable(ARG_ITEM_ID, Job::class.java)
                } else {
                    it.getParcelable<Job>(ARG_ITEM_ID)
                }
                // A null parcel leaves any job already set in place.
                if (parcelable != null) {
                    job = parcelable
                }
            }

            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }

            // Configure the photo manager
            EasyImage.configuration(requireContext())
                .setImagesFolderName("farmSimple")
                .setCopyTakenPhotosToPublicGalleryAppFolder(true)
                .setAllowMultiplePickInGallery(false)
        }
    }

    // region Android Activity Override
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses an existing binding if one is still held, otherwise inflates a new one without
        // attaching it to the container.
        if (_binding == null) {
            _binding = FragmentJobDetailBinding.inflate(inflater, container, false)
        }

        // The recycler view reference is kept for initFilesSwipe, which attaches the swipe helper
        // to it.
        filesRecyclerView = binding.filesList
        with (filesRecyclerView!!) {
            layoutManager = LinearLayoutManager(activity)
            adapter = filesAdapter
        }
        // The adapter outlives the view, so it is emptied first; setupJobDetails refills it from
        // job.files right after.
        filesAdapter.clearFileItems()

        // Runs before setupEditTextListeners so the fields already hold the job text or
        // placeholder when the listeners attach.
        setupJobDetails(binding.root)
        setupPhotoDetails(binding.root)

        binding.apply {
            textViewAssigned.setOnClickListener {
                assignedUsersClicked()
            }
            textViewCategory.setOnClickListener {
                jobCategoryClicked()
            }
            textViewDue.setOnClickListener {
                dueDateClicked()
            }
            textViewPriority.setOnClickListener {
                priorityClicked()
            }
            // currentValue is captured once here. The Done handler compares against it and its own
            // later saves, while the focus handler compares against the live job field.
            setupEditTextListeners(editTextDescription, "description", job!!.description)
            setupEditTextListeners(editTextNotes, "notes", job!!.notes)
            editTextDescription.clearFocus()
            jobThumbnailImageView.setOnClickListener {
                thumbnailImageClicked()
            }
            jobMapImageView.setOnClickListener {
                jobMapClicked()
            }
            jobMapTextView.setOnClickListener {
                jobMapClicked()
            }
        }

        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        binding.apply {
            // MapView needs its lifecycle forwarded; onCreate receives the saved state here, and
            // createJobPdf resumes it later.
            mapView.onCreate(savedInstanceState)
        }

        // Configure the job buttons
        startButton = requireActivity().findViewById(R.id.jobStartButton)
        holdButton = requireActivity().findViewById(R.id.jobHoldButton)
        finishButton = requireActivity().findViewById(R.id.jobFinishButton)
        buttonsView = requireActivity().findViewById(R.id.job_buttons_view)
        infoView = requireActivity().findViewById(R.id.job_info_view)
        infoTextView = requireActivity().findViewById(R.id.job_info_text_view)
        restartButton = requireActivity().findViewById(R.id.job_restart_button)
        // Sets button enablement and the info text for the current status before any click
        // handlers are attached.
        configureJobButtons()
        if (!readOnly) {
            // Swipe to delete files is attached only for users who may edit the job, and never in
            // read-only mode.
            if (GeneralHelper.userCanEditJob(job!!)) {
                initFilesSwipe()
            }
            // Set button actions
            startButton!!.setOnClickListener {
                startButtonClicked()
            }

            holdButton!!.setOnClickListener {
                holdResumeButtonClicked()
            }

            finishButton!!.setOnClickListener {
                finishButtonClicked()
            }

            restartButton!!.setOnClickListener {
                restartButtonClicked()
            }
        } else {
            // Read-only mode hides the whole button bar and the info view instead of configuring
            // them.
            requireActivity().findViewById<LinearLayout>(R.id.job_buttons).visibility = View.GONE
            infoView!!.visibility = View.GONE
        }

        // Update title when in read only mode
        if (readOnly) {
            // History mode is marked only by the activity title; the other screen settings were
            // applied above.
            requireActivity().title = "Job History"
        }

        return binding.root
    }

    /**
     * Drops the binding so the view hierarchy is not held after destruction. Database callbacks
     * check view before touching it, so late events do no UI work.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    // Populate the view from the Firebase database
    override fun onStart() {
        // Start listening for firebase activity changes
        super.onStart()

        // Paddock maps are observed first so they are in place by the time a PDF map export is
        // requested.
        setupPaddockMapObservers()

        // Set up Firebase listeners for job updates
        val jobReference = db.
            child("subscribers/" + GeneralHelper.subscription.id +
                "/jobs/" + job!!.id)
        // Each child of the job node arrives as its own event, and the job is patched one child at
        // a time before the details are redrawn.
        val jobEventListener: ChildEventListener = object : ChildEventListener {
            // Added fields, including the initial events for existing fields, update the job the
            // same way as changes.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                onChildChanged(dataSnapshot, previousChildName)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Update the job with the notification event changes
                job!!.updateFromSnapshot(dataSnapshot)
                // Events can arrive after onDestroyView; without this check requireView would
                // throw.
                if (view != null) {
                    setupJobDetails(requireView())
                    // Read-only mode never shows the buttons, so their state is not refreshed
                    // here.
                    if (!readOnly) {
                        configureJobButtons()
                    }
                }
            }

            // Removing the last file removes the whole files child.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                job!!.removeFromSnapshot(dataSnapshot)
                if (view != null) {
                    setupJobDetails(requireView())
                }
            }
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        jobReference.addChildEventListener(jobEventListener)
        appendChildFirebaseObserver(jobReference, jobEventListener)

        // Set up Firebase listeners for job photo updates
        val photoReference = db.child("subscribers/" + GeneralHelper.subscription.id +
            "/photos/" + job!!.id)
        // The photo node is read as a whole. Any value builds a new JobImage and an empty node
        // clears it; both cases redraw the photo section if a view exists.
        val photoEventListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value != null) {
                    jobImage = JobImage(dataSnapshot)
                    if (view != null) {
                        setupPhotoDetails(requireView())
                    }
                }
                else {
                    jobImage = null
                    if (view != null) {
                        setupPhotoDetails(requireView())
                    }
                }
            }

            override fun onCancelled(dataSnapshot: DatabaseError) {}
        }
        photoReference.addValueEventListener(photoEventListener)
        appendValueFirebaseObserver(photoReference, photoEventListener)
    }

    /**
     * Clearing focus fires the focus listener, so an edit in progress is saved before the fragment
     * stops.
     */
    override fun onStop() {
        super.onStop()
        if (focusedEditText != null && focusedEditText!!.hasFocus()) {
            focusedEditText!!.clearFocus()
        }
    }

    /**
     * Mirrors the subscriber's paddock maps into paddockMaps. The child listener adds, replaces
     * and removes entries by id with linear scans. A separate value listener on the same node only
     * clears paddockMapsInitialLoad.
     */
    private fun setupPaddockMapObservers() {
        // Firstly, we'll observe when each new paddock map is added
        val paddockMapsReference = db.child(
            "subscribers/" + GeneralHelper.subscription.id +
                    "/paddockMaps")
        val paddockMapsEventListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val paddockMap = PaddockMap(dataSnapshot.key.toString(), dataSnapshot)

                // Check for duplicates before we add - this should work unless this view is reloaded
                // In which case we would end up with duplicates. To just avoid this, lets just verify
                // we don't already have the currently added activity
                var index = 0
                // index ends at -1 if the id is already present, otherwise at the list size; only
                // the second case adds. This keeps a restarted fragment from listing a map twice.
                for (map in paddockMaps) {
                    if (map.id == paddockMap.id) {
                        index = -1
                        break
                    }
                    index++
                }
                if (index > -1) {
                    paddockMaps.add(paddockMap)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val paddockMap = PaddockMap(dataSnapshot.key!!, dataSnapshot)
                var index = 0
                // A full scan without a match leaves index equal to the size, which is turned into
                // -1 so an unknown id changes nothing. With 3 maps and no match, index reaches 3
                // and becomes -1.
                for (map in paddockMaps) {
                    if (map.id == paddockMap.id) {
                        break
                    }
                    index++
                }
                if (index == paddockMaps.size) index = -1
                if (index > -1) {
                    paddockMaps[index] = paddockMap
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val paddockMap = PaddockMap(dataSnapshot.key!!, dataSnapshot)
                var index = 0
                // Same lookup as onChildChanged; a removed id that was never stored is ignored.
                for (map in paddockMaps) {
                    if (map.id == paddockMap.id) {
                        break
                    }
                    index++
                }
                if (index == paddockMaps.size) index = -1
                if (index > -1) {
                    paddockMaps.removeAt(index)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        paddockMapsReference.addChildEventListener(paddockMapsEventListener)
        appendChildFirebaseObserver(paddockMapsReference, paddockMapsEventListener)

        // We are now listening to when the initial load has been received.  We will set the flag directly for the
        // activity state
        val paddockMapsValueListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Only the first call changes anything; later updates to the node set the same
                // value again.
                paddockMapsInitialLoad = false
            }

            override fun onCancelled(dataSnapshot: DatabaseError) {}
        }
        paddockMapsReference.addValueEventListener(paddockMapsValueListener)
        appendValueFirebaseObserver(paddockMapsReference, paddockMapsValueListener)
    }

    // endregion Android Activity Override

    // region Job Data setup
    private fun setupJobDetails(view: View) {
        // Rewrites every detail field from job. It runs from onCreateView and after each job
        // event, so each field sets its own text, colour and enabled state from the current data
        // and editing rights.
        if (job != null) {
            // Clear the focus if we have it to ensure the top text views do not populate
            if (focusedEditText != null && focusedEditText!!.hasFocus()) {
                focusedEditText!!.clearFocus()
            }
            view.findViewById<TextView>(R.id.textViewCreator).text = job!!.creatorName
            val assignedTextView = view.findViewById<TextView>(R.id.textViewAssigned)
            // Editors see a link colour and 'select' when nobody is assigned; others see grey,
            // disabled text and 'none'. Both see the names when someone is assigned.
            if (GeneralHelper.userCanEditJob(job!!)) {
                if (job!!.assignedUsers.size == 0) {
                    assignedTextView.text = getString(R.string.select)
                } else {
                    assignedTextView.text = job!!.getAssignedUserNames()
                }
                assignedTextView.
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                assignedTextView.isEnabled = true
            } else {
                if (job!!.assignedUsers.size == 0) {
                    assignedTextView.text = getString(R.string.none)
                } else {
                    assignedTextView.text = job!!.getAssignedUserNames()
                }
                assignedTextView.setTextColor(Color.DKGRAY)
                assignedTextView.isEnabled = false
            }

            view.findViewById<TextView>(R.id.textViewCategoryType).text =
                job!!.categoryType().title()

            // Link to the category
            val categoryTextView = view.findViewById<TextView>(R.id.textViewCategory)
            categoryTextView.text = job!!.categoryDescriptionShort()
            // Only a completed job with no category gets a grey, disabled category. Otherwise it
            // stays a tappable link, even for users who cannot edit the job.
            if (job!!.status() == JobStatus.Completed) {
                if (job!!.categoryType() == JobCategoryType.None) {
                    categoryTextView.setTextColor(Color.DKGRAY)
                    categoryTextView.isEnabled = false
                }
                else {
                    categoryTextView.
                        setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    categoryTextView.isEnabled = true
                }
            }
            else {
                categoryTextView.
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                categoryTextView.isEnabled = true
            }

            // Job due date
            val dueTextView = view.findViewById<TextView>(R.id.textViewDue)
            dueTextView.text = job!!.dueDateString()
            if (GeneralHelper.userCanEditJob(job!!)) {
                dueTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                dueTextView.isEnabled = true
            }
            else {
                dueTextView.setTextColor(Color.DKGRAY)
                dueTextView.isEnabled = false
            }

            // Job priority
            val priorityImageView = view.findViewById<ImageView>(R.id.priority_image_view)
            priorityImageView.setImageResource(job!!.priority().image())
            val priorityTextView = view.findViewById<TextView>(R.id.textViewPriority)
            priorityTextView.text = job!!.priority().string()
            if (GeneralHelper.userCanEditJob(job!!)) {
                priorityTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                priorityTextView.isEnabled = true
            }
            else {
                priorityTextView.setTextColor(Color.DKGRAY)
                priorityTextView.isEnabled = false
            }

            // Job fields
            view.findViewById<TextView>(R.id.textViewStarted).text = job!!.startedDateString()
            val startedTimeTextView = view.findViewById<TextView>(R.id.job_started_time_text_view)
            // A started date of zero means never started, and the time line is hidden. Restart
            // writes completedDate 0, which hides the completed time in the same way.
            if (job!!.startedDate > 0) {
                startedTimeTextView.text = job!!.startedTimeString()
                startedTimeTextView.visibility = View.VISIBLE
            }
            else {
                startedTimeTextView.visibility = View.GONE
            }
            view.findViewById<TextView>(R.id.textViewCompleted).text = job!!.completedDateString()
            val completedTimeTextView = view.findViewById<TextView>(R.id.job_completed_time_text_view)
            if (job!!.completedDate > 0) {
                completedTimeTextView.text = job!!.completedTimeString()
                completedTimeTextView.visibility = View.VISIBLE
            }
            else {
                completedTimeTextView.visibility = View.GONE
            }

            // Status label
            val statusImageView = view.findViewById<ImageView>(R.id.job_status_image_view)
            // Tints the status icon with the status colour so icon and label match.
            ImageViewCompat.setImageTintList(statusImageView,
                ColorStateList.valueOf(
                    ContextCompat.getColor(statusImageView.context, job!!.status().colour())))
            statusImageView.setImageResource(job!!.status().image())
            val statusTextView = view.findViewById<TextView>(R.id.textViewStatus)
            statusTextView.text = job!!.status().string()
            statusTextView.setTextColor(resources.getColor(job!!.status().colour(), null))

            // Description and notes
            var editText = view.findViewById<EditText>(R.id.editTextDescription)
            // Four cases. Empty and editable shows a grey placeholder unless the field has focus.
            // Empty and not editable, or read-only, shows 'none' disabled. Filled and editable is
            // enabled. Filled otherwise is grey and disabled.
            if (job!!.description.isEmpty()) {
                if (!readOnly) {
                    if (GeneralHelper.userCanEditJob(job!!)) {
                        // Skipping the placeholder while focused keeps a refresh from putting
                        // placeholder text into a field the user is typing in.
                        if (!editText.hasFocus()) {
                            editText.setText(getString(R.string.description_empty_message))
                            editText.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    } else {
                        editText.setText(getString(R.string.none))
                        editText.setTextColor(Color.DKGRAY)
                        editText.isEnabled = false
                    }
                } else {
                    editText.setText(getString(R.string.none))
                    editText.setTextColor(Color.DKGRAY)
                    editText.isEnabled = false
                }
            } else {
                editText.setText(job!!.description)
                if (!readOnly) {
                    if (GeneralHelper.userCanEditJob(job!!)) {
                        editText.isEnabled = true
                    } else {
                        editText.setTextColor(Color.DKGRAY)
                        editText.isEnabled = false
                    }
                } else {
                    editText.setTextColor(Color.DKGRAY)
                    editText.isEnabled = false
                }
            }

            // Map detail
            val mapLayout = view.findViewById<LinearLayout>(R.id.job_map_layout)
            // The map section appears only when the job reports mapping as available; its title
            // and marker types come from the job.
            if (job!!.mappingAvailable()) {
                mapLayout.visibility = View.VISIBLE
                val mapTitleTextView = view.findViewById<TextView>(R.id.map_marker_title_text_view)
                mapTitleTextView.text = job!!.mapMarkerTitle()
                val mapSubTitleTextView = view.findViewById<TextView>(R.id.map_marker_subtitle_text_view)
                mapSubTitleTextView.text = job!!.mapMarkerTypes()
            }
            else {
                mapLayout.visibility = View.GONE
            }

            // Notes follow the same four-case rules as the description above.
            editText = view.findViewById(R.id.editTextNotes)
            if (job!!.notes.isEmpty()) {
                if (!readOnly) {
                    if (GeneralHelper.userCanEditJob(job!!)) {
                        if (!editText.hasFocus()) {
                            editText.setText(getString(R.string.notes_empty_message))
                            editText.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    } else {
                        editText.setText(getString(R.string.none))
                        editText.setTextColor(Color.DKGRAY)
                        editText.isEnabled = false
                    }
                } else {
                    editText.setText(getString(R.string.none))
                    editText.setTextColor(Color.DKGRAY)
                    editText.isEnabled = false
                }
            } else {
                editText.setText(job!!.notes)
                if (!readOnly) {
                    if (GeneralHelper.userCanEditJob(job!!)) {
                        editText.isEnabled = true
                    } else {
                        editText.setTextColor(Color.DKGRAY)
                        editText.isEnabled = false
                    }
                } else {
                    editText.setTextColor(Color.DKGRAY)
                    editText.isEnabled = false
                }
            }

            // File list
            if (job!!.files.isNotEmpty()) {
                // The adapter gets the job's file list on every refresh, and then the whole list
                // is redrawn.
                filesAdapter.setFileItems(job!!.files)
            } else {
                filesAdapter.clearFileItems()
            }
            filesAdapter.notifyDataSetChanged()

            // Configure Add files control
            val addFileTextView = view.findViewById<TextView>(R.id.addFile)
            // The Add link sets downloadingFile before opening the dialog, so a second tap while
            // the dialog or a transfer is running is ignored.
            if (GeneralHelper.userCanEditJob(job!!)) {
                addFileTextView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                addFileTextView.isEnabled = true
                addFileTextView.text = getString(R.string.add)
                addFileTextView.setOnClickListener {
                    if (!downloadingFile) {
                        downloadingFile = true
                        addFileClicked()
                    }
                }
            }
            else {
                addFileTextView.setTextColor(Color.DKGRAY)
                addFileTextView.isEnabled = false
                // Users who cannot edit see no Add text at all.
                addFileTextView.text = ""
            }
        }
    }

    private fun setupPhotoDetails(view: View) {
        // A photo exists if any of url, data or path is set; a JobImage with all three empty
        // counts as no photo.
        val hasPhoto = jobImage != null && (jobImage!!.url != null || jobImage!!.data != null || jobImage!!.path.isNotEmpty())
        // Toggle the layouts and setup the photo data if it exists
        val linearLayoutFiles = view.findViewById<LinearLayout>(R.id.job_files_linear_layout)
        val linearLayoutPhoto = view.findViewById<LinearLayout>(R.id.job_photo_linear_layout)

        // With a photo, the files section is hidden and picked images replace the photo. Without
        // one, the files section shows and picked images become PDF files.
        if (hasPhoto) {
            addingPdf = false
            linearLayoutFiles.visibility = View.GONE
            linearLayoutPhoto.visibility = View.VISIBLE

            // Configure the photo container
            val progressBar = view.findViewById<LinearLayout>(R.id.job_thumbnail_progress_bar)
            val imageView = view.findViewById<ImageView>(R.id.job_thumbnail_image_view)
            progressBar.visibility = View.VISIBLE
            imageView.visibility = View.GONE

            // Work out what type of photo to load
            if (jobImage!!.url != null) {
                // A remote URL is loaded asynchronously by Picasso. PhotoLoadCallback receives the
                // view, this fragment and the progress bar to finish the display.
                Picasso.get().load(jobImage!!.url.toString())
                    .into(imageView, PhotoLoadCallback(imageView, this, progressBar))
            }
            else {
                // Inline bitmap data is shown at once, and its bitmap is kept in jobBitmap for the
                // PDF.
                if (jobImage!!.data != null) {
                    imageView.setImageBitmap(jobImage!!.data)
                    if (imageView.drawable is BitmapDrawable) {
                        jobBitmap = (imageView.drawable as BitmapDrawable).bitmap
                    }
                    progressBar.visibility = View.GONE
                    imageView.visibility = View.VISIBLE
                }
            }

            if (GeneralHelper.userCanEditJob(job!!)) {
                val addChangePhotoButton = view.findViewById<Button>(R.id.job_add_change_photo_button)
                addChangePhotoButton.text = getString(R.string.title_change)
                addChangePhotoButton.setOnClickListener {
                    addChangePhoto()
                }
                view.findViewById<View>(R.id.job_add_change_photo_view).visibility = View.VISIBLE
                view.findViewById<View>(R.id.job_delete_photo_view).visibility = View.VISIBLE

                val deletePhotoButton = view.findViewById<Button>(R.id.job_delete_photo_button)
                deletePhotoButton.setOnClickListener {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Delete Photo")
                    builder.setMessage("Are you sure you wish to remove this photo?")
                    builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    // Delete only removes the photo node. The photo listener then gets an empty
                    // value and switches the screen back to the files layout.
                    builder.setPositiveButton("Delete") { dialog, _ ->
                        job!!.updateLastUpdatedDate()
                        val photoReference = db.child(
                            "subscribers/" + GeneralHelper.subscription.id +
                                "/photos/" + job!!.id)
                        photoReference.removeValue()
                        dialog.dismiss()
                    }
                    builder.create().show()
                }
            }
            else {
                view.findViewById<View>(R.id.job_add_change_photo_view).visibility = View.GONE
                view.findViewById<View>(R.id.job_delete_photo_view).visibility = View.GONE
            }
        } else {
            addingPdf = true
            linearLayoutFiles.visibility = View.VISIBLE
            linearLayoutPhoto.visibility = View.GONE
        }
    }
    // endregion Job Data setup

    private fun addChangePhoto() {
        // Open up the image picker to handle photos. Check permissions first
        val cameraPermission = ContextCompat.checkSelfPermission(requireContext(),
            Manifest.permission.CAMERA)
        val storagePermission = ContextCompat.checkSelfPermission(requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // If both permissions are granted, the chooser opens directly. Otherwise the camera is
        // handled first: if the system wants a rationale, a snackbar explains and offers the
        // gallery; if not, the missing permissions are requested, with currentRequest recording
        // which set for the launcher.
        if (cameraPermission == PackageManager.PERMISSION_GRANTED &&
            storagePermission == PackageManager.PERMISSION_GRANTED) {
            EasyImage.openChooserWithGallery(this, "Change Job Photo", 0)
        }
        else if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                val snackbar = Snackbar.make(requireView(),
                    "This app does not have permission to access the camera. Please change the permissions for this App in Settings if you wish to use the camera",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK") {
                        EasyImage.openGallery(this, 0)
                    }
                val textView: TextView = snackbar.view.findViewById(R.id.snackbar_text)
                textView.maxLines = 5
                val action: TextView = snackbar.view.findViewById(R.id.snackbar_action)
                action.setTextColor(Color.WHITE)
                snackbar.show()
            }
            else {
                // Storage is asked for together with the camera when both are missing; this is
                // case 2 in the launcher.
                if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                    currentRequest = 2
                    requestMultiplePermissions.launch(
                        arrayOf(Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
                }
                else {
                    currentRequest = 0
                    requestMultiplePermissions.launch(
                        arrayOf(Manifest.permission.CAMERA))
                }
            }
        }
        else {
            // Camera granted but storage missing. The rationale path explains through a snackbar
            // and still opens the chooser; otherwise storage alone is requested as case 1.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val snackbar = Snackbar.make(requireView(),
                    "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK") {
                        EasyImage.openChooserWithGallery(
                            this, "Change Job Photo", 0
                        )
                    }
                val textView: TextView = snackbar.view.findViewById(R.id.snackbar_text)
                textView.maxLines = 5
                val action: TextView = snackbar.view.findViewById(R.id.snackbar_action)
                action.setTextColor(Color.WHITE)
                snackbar.show()
            }
            else {
                currentRequest = 1
                requestMultiplePermissions.launch(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            }
        }
    }

    /**
     * Set just before each launch so the permission callback knows what was asked: 0 camera, 1
     * storage, 2 both.
     */
    private var currentRequest = 0

    // region Add File
    private fun addFileClicked() {
        // Index 0 opens the file picker dialog. Index 1 goes through addChangePhoto, which turns
        // the picked image into a PDF file while the job has no photo.
        val items = kotlin.arrayOf("Choose File", "Choose Photo")
        var selectedItem = 0
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Add File")
        builder.setSingleChoiceItems(items, selectedItem) { _, which ->
            selectedItem = which
        }
        builder.setPositiveButton("OK") { dialog, _ ->
            if (selectedItem == 0) {
                val eFragment = SelectFileDialogFragment(
                    AddFileSelectedListener(this))
                eFragment.show(requireActivity().supportFragmentManager, "dialog")
            }
            else if (selectedItem == 1) {
                // Choose image
                downloadingFile = false
                addChangePhoto()
            }
            dialog.dismiss()
        }
        // Cancel clears the guard set by the Add link so it can be tapped again.
        builder.setNeutralButton("Cancel") { dialog, _ ->
            downloadingFile = false
            dialog.dismiss() }
        builder.create().show()
    }
    // endregion Add File

    // region File List

    // When a file has been selected
    fun openFile(selectedFile: ActivityFileStorage, ) {
        // If the file is already in local storage then open it, otherwise
        // download it from Firebase
        val storageFile = File(requireContext().getExternalFilesDir(null),
            "${job!!.id}_${selectedFile.fileName}")
        // Local copies are named job id, underscore, file name in the app's external files dir.
        // onActivityResult writes the same name, so a file uploaded from this device opens without
        // a download.
        if (storageFile.exists()) {
            showFile(storageFile)
        }
        else {
            // Only one download runs at a time; a tap during a download does nothing.
            if (!downloadingFile) {
                downloadingFile = true
                // The row index is captured so progress is reported on the tapped row.
                val index = filesAdapter.getFileIndex(selectedFile)
                // fileRef is rebuilt for this job's id before use; if it is still null, the ?.
                // calls skip the download entirely.
                selectedFile.reloadFileReference(job!!.id)
                val task = selectedFile.fileRef?.getFile(storageFile)
                task?.addOnSuccessListener {
                    showFile(storageFile)
                    // Progress -1 goes to the row on both success and failure to end its progress
                    // display.
                    filesAdapter.setProgress(-1, index)
                    downloadingFile = false
                }?.addOnFailureListener {
                    println(it.message)
                    // A failed download may leave a partial file. Deleting it stops the exists
                    // check from opening a broken file next time, so the next tap downloads again.
                    storageFile.delete()
                    Toast.makeText(requireContext(), "The file could not be downloaded", Toast.LENGTH_LONG).show()
                    filesAdapter.setProgress(-1, index)
                    downloadingFile = false
                }?.addOnProgressListener {
                    // Whole percent in Long arithmetic: 512 of 2048 bytes gives 25. An unknown
                    // total of 0 reports 0 instead of dividing by zero.
                    val progress = if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0L
                    filesAdapter.setProgress(progress.toInt(), index)
                }
            }
        }
    }

    /**
     * Opens a local PDF in another app through a content URI from the app's FileProvider, whose
     * authority is the package name plus .fileprovider.
     */
    private fun showFile(storageFile: File) {
        // Get a meaningful URI to pass to the PDF viewer
        val uri: Uri = FileProvider.getUriForFile(requireContext(),
                            requireActivity().applicationContext.packageName +
                                ".fileprovider", storageFile)

        // Intent to open PDF file
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.clipData = ClipData.newRawUri("", uri)
        intent.setDataAndType(uri, "application/pdf")
        // Gives the receiving viewer temporary read and write access to this one URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Reached when no installed app handles application/pdf.
            Toast.makeText(requireContext(), "There is no app to load the PDF",
                Toast.LENGTH_LONG).show()
        }
    }
    // endregion File List

    // region Assign Users
    private fun assignedUsersClicked() {
        // Open the AssignedDialogFragment to assign users to the task
        AssignedDialogFragment.newInstance(job!!).show(requireActivity().supportFragmentManager, "dialog")
    }
    // endregion Assign Users

    // region Job Category
    private fun jobCategoryClicked() {
        // With no category, the user picks one. With a category, the details dialog opens,
        // read-only for users who cannot edit the job.
        if (job!!.categoryType() == JobCategoryType.None) {
            SelectJobCategoryFragment.newInstance(job!!).show(requireActivity().supportFragmentManager, "dialog")
        }
        else {
            // Open the JobCategoryDetailsFragment for the item
            JobCategoryDetailsFragment.newInstance(job!!, !GeneralHelper.userCanEditJob(job!!)).show(requireActivity().supportFragmentManager, "dialog")
        }
    }
    // endregion Job Category

    // region Job Map
    private fun jobMapClicked() {
        // Open the JobMapViewDialogFragment for the item
        val fragment = JobMapViewDialogFragment()
        // The map dialog gets the job and its category links by property assignment before show,
        // not through fragment arguments.
        fragment.job = job!!
        fragment.categoryLinks = job!!.categoryLinks
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }
    // endregion Job Map

    // region Job Details
    private fun dueDateClicked() {
        // Open the DueDateFragment for the item
        DueDateFragment.newInstance(job!!).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun startButtonClicked() {
        if (job != null) {
            if (focusedEditText != null && focusedEditText!!.hasFocus()) {
                focusedEditText!!.clearFocus()
            }
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Start Job")
            builder.setMessage("Please confirm you wish to start this job")
            // Times are stored as seconds with a fraction, milliseconds divided by 1000, so 12,345
            // ms becomes 12.345. Starting a Raised job also sets the current user as assignee,
            // keyed by user id with the display name as value.
            builder.setPositiveButton("OK") { dialog, _ ->
                // Update the firebase job status
                if (job!!.status() == JobStatus.Raised) {
                    val data = hashMapOf<String, Any>(
                        "status" to JobStatus.InProgress.ordinal,
                        "startedDate" to (Date().time.toDouble() / 1000))
                    val userData = hashMapOf(
                        GeneralHelper.user.id to GeneralHelper.user.name())
                    // Only an empty assignment is filled; existing assignees are kept.
                    if (job!!.assignedUsers.size == 0) {
                        data["users"] = userData
                    }
                    job!!.update(data)
                }
                else {
                    val data = hashMapOf<String, Any>(
                        "status" to JobStatus.InProgress.ordinal,
                        "startedDate" to (Date().time.toDouble() / 1000))
                    job!!.update(data)
                }
                dialog.dismiss()
            }
            builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        }
    }

    /**
     * No confirmation here. InProgress goes to OnHold and any other status goes back to
     * InProgress. configureJobButtons enables this button only in those two states.
     */
    private fun holdResumeButtonClicked() {
        if (job != null) {
            if (focusedEditText != null && focusedEditText!!.hasFocus()) {
                focusedEditText!!.clearFocus()
            }

            // Update the firebase job status
            if (job!!.status() == JobStatus.InProgress) {
                val data = hashMapOf<String, Any>(
                    "status" to JobStatus.OnHold.ordinal)
                job!!.update(data)
            }
            else {
                val data = hashMapOf<String, Any>(
                    "status" to JobStatus.InProgress.ordinal)
                job!!.update(data)
            }
        }
    }

    private fun finishButtonClicked() {
        if (job != null) {
            if (focusedEditText != null && focusedEditText!!.hasFocus()) {
                focusedEditText!!.clearFocus()
            }
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Finish Job")
            builder.setMessage("Please confirm you have finished this job")
            builder.setPositiveButton("OK") { dialog, _ ->
                // Update the firebase job status
                val data = hashMapOf<String, Any>(
                    "status" to JobStatus.Completed.ordinal,
                    "completedDate" to (Date().time.toDouble() / 1000))
                job!!.update(data)
                // Redraws the photo section at once instead of waiting for a listener event.
                setupPhotoDetails(requireView())
                dialog.dismiss()
            }
            builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        }
    }

    private fun restartButtonClicked() {
        // Restart is a feature that must be unlocked. Without it, the button is only disabled and
        // no dialog is shown.
        if (GeneralHelper.checkIfFeatureUnlocked(Feature.JobTracker, requireContext())) {
            if (job != null) {
                if (focusedEditText != null && focusedEditText!!.hasFocus()) {
                    focusedEditText!!.clearFocus()
                }
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Re-start Job")
                builder.setMessage("Are you sure you wish to re-start this completed this job")
                // Writes a fresh started time and completedDate 0.0, which setupJobDetails treats
                // as not completed.
                builder.setPositiveButton("OK") { dialog, _ ->
                    // Update the firebase job status
                    val data = hashMapOf<String, Any>(
                        "status" to JobStatus.InProgress.ordinal,
                        "startedDate" to (Date().time.toDouble() / 1000),
                        "completedDate" to 0.0)
                    job!!.update(data)
                    setupPhotoDetails(requireView())
                    dialog.dismiss()
                }
                builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                builder.create().show()
            }
        }
        else {
            // Disabling here keeps the button greyed after a failed feature check until
            // configureJobButtons runs again.
            setButtonEnabledState(restartButton!!, false)
        }
    }

    private fun priorityClicked() {
        // The dialog order Safety, High, Normal, Low maps to indexes 0 to 3 in both directions; a
        // Low job preselects 3.
        val items = arrayOf(JobPriority.Safety.string(), JobPriority.High.string(), JobPriority.Normal.string(), JobPriority.Low.string())
        var selectedItem = 0
        when (job!!.priority()) {
            JobPriority.Safety -> selectedItem = 0
            JobPriority.High -> selectedItem = 1
            JobPriority.Normal -> selectedItem = 2
            JobPriority.Low -> selectedItem = 3
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Priority")
        builder.setSingleChoiceItems(items, selectedItem) { _, which ->
            selectedItem = which
        }
        builder.setPositiveButton("OK") { dialog, _ ->
            val priority = when (selectedItem) {
                0 -> JobPriority.Safety
                1 -> JobPriority.High
                2 -> JobPriority.Normal
                3 -> JobPriority.Low
                // Default if something goes wrong
                else -> JobPriority.Normal
            }
            // Only a changed priority is written back to the job.
            if (priority != job!!.priority()) {
                // Update the firebase job
                val data = hashMapOf<String, Any>(
                    "priority" to priority.ordinal
                )
                job!!.update(data)
                dialog.dismiss()
            }
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }
    // endregion Job Details

    // region Edittext Processing
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        // Mutable copy captured by the Done listener closure. The focus listener also updates it
        // when it saves, so Done does not save the same text twice.
        var savedValue = currentValue
        // Add a listener to update the firebase values when the edit text changes
        editText.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // An empty field on Done returns false, so the IME default action runs and nothing
                // is written. savedValue is the value this listener last saved, starting from the
                // value captured when it was set up, not the live job field.
                if (view.text.isNotEmpty()) {
                    if (view.text.toString() != savedValue) {
                        val data = hashMapOf<String, Any>(key to view.text.toString())
                        job!!.update(data)
                        savedValue = view.text.toString()
                    }
                    true
                } else {
                    false
                }
            }
            else {
                false
            }
        }
        // Gaining focus removes the placeholder only when the job field is empty, so real text is
        // never wiped. Losing focus saves if the text differs from the live job value, including a
        // field the user emptied; otherwise it restores the placeholder when the field is empty.
        editText.setOnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            if (hasFocus) {
                // Remove the placeholder text
                focusedEditText = editText
                if (key == "description") {
                    if (job!!.description.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.BLACK)
                    }
                } else if (key == "notes") {
                    if (job!!.notes.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.BLACK)
                    }
                }
            } else {
                focusedEditText = null
                // Add the placeholder text if applicable
                if (key == "description") {
                    // Compared with the job's live value, not savedValue, so a value the job
                    // already holds is not written again.
                    if (editText.text.toString() != job!!.description) {
                        val data = hashMapOf<String, Any>(key to editText.text.toString())
                        job!!.update(data)
                        savedValue = editText.text.toString()
                    } else {
                        if (editText.text.isEmpty()) {
                            editText.setText(getString(R.string.description_empty_message))
                            editText.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                } else if (key == "notes") {
                    if (editText.text.toString() != job!!.notes) {
                        val data = hashMapOf<String, Any>(key to editText.text.toString())
                        job!!.update(data)
                        savedValue = editText.text.toString()
                    } else {
                        if (editText.text.isEmpty()) {
                            editText.setText(getString(R.string.notes_empty_message))
                            editText.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                }
            }
        }
    }
    // endregion Edittext Processing

    private fun thumbnailImageClicked() {
        // Open an activity to show full size photo
        val intent = Intent(context, ImageActivity::class.java)
        // ImageActivity receives only the job id, under the key job_id, and loads the photo
        // itself.
        intent.putExtra("job_id", job!!.id)
        startActivity(intent)
    }

    // This is called when the user is selects a photo
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // EasyImage uses the activity result path; its callback gets the picked or captured files.
        super.onActivityResult(requestCode, resultCode, data)
        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object: DefaultCallback() {
            override fun onImagesPicked(
                imageFiles: MutableList<File>,
                source: EasyImage.ImageSource,
                type: Int
            ) {
                // Only the first file is used; multiple picking is turned off in onCreate.
                val bitmap = BitmapFactory.decodeFile(imageFiles[0].absolutePath)
                // addingPdf is read when the callback runs, so it reflects whether the job had a
                // photo at that moment.
                if (addingPdf) {
                    // Create a single page PDF for the file
                    val pdfHelper = PdfHelper()
                    // Builds a one-page PDF holding the image, written to the cache dir under
                    // JobPhoto plus the current time in milliseconds, so each pick gets its own
                    // name.
                    pdfHelper.startNewPage()
                    pdfHelper.addImage(bitmap)
                    val filename = "JobPhoto-" +
                        GeneralHelper.doubleToString(Date().time.toDouble(), 0) +
                        ".pdf"
                    val file = File(requireActivity().cacheDir, filename)
                    pdfHelper.finishPage()
                    pdfHelper.writeToFile(file)

                    // Save to the machine
                    File(context!!.getExternalFilesDir(null),
                        "${job!!.id}_${file.name}").outputStream().use { fileOut ->
                        fileOut.write(file.readBytes())
                        fileOut.close()

                    // Show the upload progress
                    val progressBar = view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar)
                    // The bar runs 0 to 100 for the upload; the success and progress handlers get
                    // it to update and hide it.
                    progressBar.progress = 0
                    progressBar.max = 100
                    // The upload goes to subscription id, the Jobs origin string, job id and file
                    // name in Firebase Storage, read from the cache copy through the FileProvider.
                    progressBar.visibility = View.VISIBLE

                    // Sync with Firebase
                    FirebaseStorage.getInstance().reference
                        .child("/" + GeneralHelper.subscription.id + "/" +
                            FirebaseStorageOrigin.Jobs.databaseString() + "/" +
                            job!!.id)
                        .child(file.name)
                        .putFile(FileProvider.getUriForFile(context!!,
                            context!!.packageName + ".fileprovider", file))
                        .addOnFailureListener {
                            // Clearing the guard lets the Add link be used again after a failed
                            // upload, and the error text is shown in a dialog.
                            downloadingFile = false
                            progressBar.visibility = View.GONE
                                    val builder = AlertDialog.Builder(context)
                                    builder.setTitle("Error")
                                    builder.setMessage(it.localizedMessage)
                                    builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                                    builder.create().show()
                        }
                        .addOnSuccessListener(ImageUploadSuccessHandler(this@JobDetailFragment,
                            progressBar))
                        .addOnProgressListener(ImageUploadProgressHandler(
                            progressBar))
                    }
                } else {
                    // Handle a photo upload
                    val photoData: String = CameraHelper.compressImageData(bitmap)
                    // Logs the compressed photo size in characters.
                    Log.d("Job photo size", photoData.length.toString())

                    // Update the job photo data
                    job!!.updateLastUpdatedDate()

                    // Inline data with empty url and path, which setupPhotoDetails shows as a data
                    // photo.
                    val photo = hashMapOf(
                        "data" to photoData,
                        "url" to "",
                        "path" to ""
                    )
                    val childUpdates = HashMap<String, Any>()
                    childUpdates["subscribers/" + GeneralHelper.subscription.id +
                        "/photos/" + job!!.id] = photo
                    // Written with updateChildren at the full path; the photo listener then
                    // redraws the section.
                    db.updateChildren(childUpdates)
                }
            }

            // Picker errors are ignored and nothing is shown.
            override fun onImagePickerError(
                e: Exception,
                source: EasyImage.ImageSource,
                type: Int
            ) {
            }
        })
    }

    /**
     * Maps job status and user to button state. A user who is neither assigned nor owner sees only
     * the not-assigned info for assigned, in-progress or on-hold jobs. Otherwise Raised or
     * RaisedAndAssigned enables Start, InProgress enables Hold and Finish, OnHold relabels Hold as
     * Resume, and Completed hides the buttons and shows Restart.
     */
    fun configureJobButtons() {
        // Job not assigned to the user and the user is not the owner - show the info view only
        if (((job!!.status() == JobStatus.RaisedAndAssigned) ||
            (job!!.status() == JobStatus.InProgress) ||
            (job!!.status() == JobStatus.OnHold))
            && (!GeneralHelper.user.id.let { job!!.userIsAssigned(it) })) {
            // Owners skip the assignment restriction and fall through to the normal status
            // handling.
            if (GeneralHelper.user.permissions() !=
                FsUserPermissions.Owner) {
                configJobButtonsView(true, false)
                // Returning here keeps the status branches below from showing the buttons again.
                return
            }
        }
        // A plain Raised job is not covered by the assignment check above, so any user can start
        // it.
        if (((job!!.status() == JobStatus.Raised) ||
            (job!!.status() == JobStatus.RaisedAndAssigned))
        ) {
            // Start button enabled, hold and finish buttons disabled
            setButtonEnabledState(startButton!!, true)
            setButtonEnabledState(holdButton!!, false)
            setButtonEnabledState(finishButton!!, false)
            // Config the infoView to be hidden
            configJobButtonsView(true, true)
        }
        else {
            if (job!!.status() == JobStatus.InProgress) {
                // Start button disabled, hold button and finish buttons enabled
                holdButton!!.text = "Hold"
                setButtonEnabledState(startButton!!, false)
                setButtonEnabledState(holdButton!!, true)
                setButtonEnabledState(finishButton!!, true)
                // Config the infoView to be hidden
                configJobButtonsView(true, true)
            }
            else {
                if (job!!.status() == JobStatus.OnHold) {
                    // Start button disabled, hold button enabled and text "Resume" and finish buttons disabled
                    holdButton!!.text = "Resume"
                    setButtonEnabledState(startButton!!, false)
                    setButtonEnabledState(holdButton!!, true)
                    setButtonEnabledState(finishButton!!, false)
                    // Config the infoView to be hidden
                    configJobButtonsView(true, true)
                }
                else {
                    // Any status not matched above leaves the buttons as they were.
                    if (job!!.status() == JobStatus.Completed) {
                        // Both buttons disabled and restartbutton enabled if subscription allows
                        configJobButtonsView(false, true)
                        // If the subscription status has not been checked yet, Restart is enabled;
                        // restartButtonClicked checks the feature again when tapped.
                        if (GeneralHelper.subscriptionCheckedStatus()) {
                            if (!GeneralHelper.checkIfFeatureUnlocked(Feature.JobTracker, requireContext())) {
                                setButtonEnabledState(restartButton!!, false)
                            }
                            else {
                                // Config the restart button to be visible and enabled
                                setButtonEnabledState(restartButton!!, true)
                            }
                        }
                        else {
                            // Config the restart button to be visible and enabled
                            setButtonEnabledState(restartButton!!, true)
                        }
                    }
                }
            }
        }
    }

    /**
     * active false means completed: buttons hidden and a grey 'Job completed' shown. Active but
     * not editable hides the buttons, disables Restart and shows the not-assigned text. Active and
     * editable shows the buttons and hides the info.
     */
    private fun configJobButtonsView(active: Boolean, canEdit: Boolean) {
        if (active) {
            if (!canEdit) {
                setButtonEnabledState(restartButton!!, false)
                buttonsView!!.visibility = View.GONE
                infoView!!.visibility = View.VISIBLE
                infoTextView!!.text = "Job not assigned to you"
            }
            else {
                // buttonsView and infoView are themselves these ids, and a view's findViewById
                // returns the view itself when its own id matches.
                buttonsView!!.findViewById<LinearLayout>(R.id.job_buttons_view).visibility = View.VISIBLE
                infoView!!.findViewById<LinearLayout>(R.id.job_info_view).visibility = View.GONE
            }
        }
        else {
            buttonsView!!.findViewById<LinearLayout>(R.id.job_buttons_view).visibility = View.GONE
            infoView!!.findViewById<LinearLayout>(R.id.job_info_view).visibility = View.VISIBLE
            infoTextView!!.text = "Job completed"
            infoTextView!!.setTextColor(Color.argb(180, 128, 128, 128))
        }
    }

    /**
     * Enabled buttons get white text, disabled ones grey at alpha 180 of 255, besides the enabled
     * flag.
     */
    private fun setButtonEnabledState(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        if (enabled) {
            button.setTextColor(Color.WHITE)
        }
        else {
            button.setTextColor(Color.argb(180, 128, 128, 128))
        }
    }

    // region File List
    private val filesAdapter = FilesRecyclerViewAdapter(
        object : OnFilesListInteractionListener {
            // Every row tap goes to openFile, which opens a local copy or starts a download.
            override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
                openFile(selectedFile)
            }
        })
    /**
     * Set in onCreateView and used by initFilesSwipe.
     */
    private var filesRecyclerView: RecyclerView? = null

    /**
     * Left swipe only, with no drag reordering. A swipe asks for confirmation; Delete removes the
     * storage object and then the file from job.files and from the adapter.
     */
    private fun initFilesSwipe() {
        val simpleItemTouchCallback = object :
                ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            // Called when a file is swiped to delete it
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Redrawing first puts the swiped row back, so Cancel leaves the list as it was.
                filesAdapter.notifyDataSetChanged()
                val holder = viewHolder as FilesRecyclerViewAdapter.ViewHolder
                val item = holder.mItem
                if (item != null && direction == ItemTouchHelper.LEFT) {
                    // Confirm delete
                    val builder = AlertDialog.Builder(context,
                        R.style.SwipeDialogTheme)
                    builder.setTitle("Delete File")
                    builder.setMessage("Are you sure you wish to delete this file (${item.fileName})?\n\nThis action cannot be undone")
                    builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    builder.setPositiveButton("Delete") { dialog, _ ->
                        // Remove from Firebase storage
                        item.reloadFileReference(job!!.id)
                        // fileRef is rebuilt from the job id before deleting, the same way
                        // openFile does.
                        val fileRef = item.fileRef
                        fileRef!!.delete()
                        job!!.files.remove(item)

                        // Remove from view
                        filesAdapter.removeFile(item)
                        filesAdapter.notifyDataSetChanged()
                        dialog.dismiss()
                    }
                    builder.create().show()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView,
                                     viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                                     actionState: Int, isCurrentlyActive: Boolean) {

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    // The icon side is a third of the row height, set one icon width in from the
                    // right and centred vertically. A 90 px row gives a 30 px icon from 60 to 30
                    // px left of the right edge, 30 px from top and bottom.
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val width = height / 3

                    val p = Paint()
                    // Only leftward movement, a negative dX, draws the red background and delete
                    // icon.
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        // The background spans from the row's right edge inward by the swipe
                        // distance.
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(),
                            itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)

                        val icon_dest = RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width,
                            itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
                        c.drawBitmap(BitmapFactory.decodeResource(resources, R.drawable.ic_delete), null, icon_dest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }
    // endregion File List

    // region Pdf create
    fun createJobPdf() {
        // If paddocks have been assigned, we need to ask the user if they wish to include the map.
        if (!paddockMapsInitialLoad && job!!.categoryType() == JobCategoryType.Paddock) {
            // Offered only for paddock jobs after paddock maps have loaded. YES shows the map view
            // and waits for onMapReady; NO, and every other job, builds the PDF at once with no
            // map page.
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Include Map")
            builder.setMessage("Did you wish to include a " +
                    GeneralHelper.general.paddockNomenclature().string() + " map in the PDF?")
            builder.setPositiveButton("YES") { dialog, _ ->
                // Show the maps for them
                val mapView = requireActivity().findViewById<FsMapView>(R.id.map_view)
                mapView.visibility = View.VISIBLE
                // The map view is resumed before the map is requested so it can render for the
                // snapshot.
                mapView.onResume()
                mapView.getMapAsync(this)

                dialog.dismiss()
            }
            builder.setNegativeButton("NO") { dialog, _ ->
                mapBitmap = null
                createPdf()
                dialog.dismiss() }
            builder.create().show()
        }
        else {
            mapBitmap = null
            createPdf()
        }
    }

    /**
     * Draws each linked paddock as a polygon and each map item as a marker, fits the camera around
     * all points, and once the map has loaded stores a snapshot in mapBitmap and calls createPdf.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        // Any exception here hides the map and shows an error, in which case no PDF is produced.
        try {
            map = googleMap
            // Hybrid shows satellite imagery with labels in the snapshot.
            map!!.mapType = GoogleMap.MAP_TYPE_HYBRID
            val latLngs = ArrayList<LatLng>()

            // Populate the map
            map!!.clear()

            // Category links with no matching paddock map are skipped without notice.
            for (value in job!!.categoryLinks) {
                var paddockMap: PaddockMap? = null
                for (map in paddockMaps) {
                    if (map.id == value.id) {
                        paddockMap = map
                        break
                    }
                }
                if (paddockMap != null) {
                    val polygonOptions = PolygonOptions()
                    for (point in paddockMap.points) {
                        polygonOptions.add(LatLng(point.lat, point.lng))
                        // Every polygon vertex also goes into latLngs so the camera bounds cover
                        // the paddocks as well as the markers.
                        latLngs.add(LatLng(point.lat, point.lng))
                    }
                    polygonOptions.strokeWidth(4f)
                    polygonOptions.strokeColor(ContextCompat.getColor(requireContext(), R.color.job_map_stroke))
                    polygonOptions.fillColor(ContextCompat.getColor(requireContext(), R.color.job_map_fill))
                    val polygon = map!!.addPolygon(polygonOptions)
                    polygon.isClickable = false
                    polygon.tag = value.id
                }
            }
            // Now add the map items
            if (job!!.mapItems.isNotEmpty()) {
                for (item in job!!.mapItems) {
                    val latLng = LatLng(item.lat, item.lng)
                    latLngs.add(latLng)
                    // Marker colour comes from the item's status hue; the tag holds the item id.
                    val marker = map!!.addMarker(
                        MarkerOptions().position(latLng).draggable(false).
                        icon(BitmapDescriptorFactory.defaultMarker(item.status.hue()))
                    )
                    marker!!.tag = item.id
                }
            }

            if (latLngs.isNotEmpty()) {
                // These 2 lines of code are special. They'll move the camera to the bounded area
                // while leaving an additional 100 pixels on each side for padding as seen below.
                val bounds = getPolygonLatLngBounds(latLngs)
                map!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
                // The snapshot waits for the map-loaded callback so tiles and shapes are drawn
                // into the bitmap before the map view is hidden again.
                map!!.setOnMapLoadedCallback {
                    map!!.snapshot { map ->
                        requireActivity().findViewById<FsMapView>(R.id.map_view).
                            visibility = View.GONE
                        mapBitmap = map
                        createPdf()
                    }
                }
            }
            else {
                // No points to show, so the PDF is built without a map page.
                mapBitmap = null
                createPdf()
            }
        } catch (e: Throwable) {
            // Hide the map and tell the user the export failed
            activity?.findViewById<FsMapView>(R.id.map_view)?.visibility = View.GONE
            context?.let {
                val builder = AlertDialog.Builder(it)
                builder.setTitle("Error")
                builder.setMessage("Cannot create the PDF map")
                builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                builder.create().show()
            }
        }
    }

    /**
     * LatLngBounds.Builder.build throws when no point was included, so callers must pass at least
     * one; onMapReady checks latLngs first.
     */
    private fun getPolygonLatLngBounds(polygon: List<LatLng>): LatLngBounds {
        val builder = LatLngBounds.Builder()
        for (latLng in polygon) {
            builder.include(latLng)
        }
        return builder.build()
    }

    /**
     * Builds the job sheet: an 'Exported by' table, a job details table, description, notes, the
     * photo if jobBitmap is set, and a map page if mapBitmap is set. The result is written to
     * job.pdf in the cache dir and opened in a PDF viewer.
     */
    fun createPdf() {
        // Fires the focus listener so a field being edited is handed to Job.update before the
        // sheet is built.
        if (focusedEditText != null && focusedEditText!!.hasFocus()) {
            focusedEditText!!.clearFocus()
        }

        val pdfHelper = PdfHelper()
        val date = Date()
        val dateString = DateFormat.getDateInstance(DateFormat.LONG).format(date)

        pdfHelper.subscriberName = GeneralHelper.general.name
        pdfHelper.pageHeader = "Job Sheet"

        // Build the subscriber table - each row is a cell for row, column
        pdfHelper.startNewPage()
        pdfHelper.addLineSpacing(5)
        // matrix counts the creator row plus the assigned rows. The job table's row count is
        // matrix plus 6 for category, priority, due, started, completed and status; two assigned
        // users give matrix 3 and a 9-row table.
        var matrix = 0f
        pdfHelper.setFontSize(14)

        // One list is reused for both tables and cleared in between.
        val subscriberCells = ArrayList<ArrayList<String>>()
        subscriberCells
            .add(arrayListOf("Subscriber", GeneralHelper.general.name))
        subscriberCells
            .add(arrayListOf("User", GeneralHelper.user.name()))
        subscriberCells
            .add(arrayListOf("Date", dateString + ", " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date)))

        // Build the subscriber table
        pdfHelper.drawTable("Exported by",
            3,
            2,
            20f,
            arrayListOf(100f, 430f),
            1f,
            arrayListOf(BOLD, NORMAL),
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
            arrayListOf(Color.BLACK, Color.BLACK), false, subscriberCells
        )

        pdfHelper.addLineSpacing(20)

        // Now build the job table
        subscriberCells.clear()
        subscriberCells.add(arrayListOf("Creator", job!!.creatorName))
        matrix = 1f
        if (job!!.assignedUsers.size == 0) {
            subscriberCells.add(arrayListOf("Assigned", "None"))
            matrix++
        }
        else {
            // Each assigned user gets its own numbered row: Assigned 1, Assigned 2, and so on.
            var count = 1
            for (user in job!!.assignedUsers) {
                subscriberCells.add(arrayListOf("Assigned $count", user.name))
                count++
                matrix++
            }
        }
        if (job!!.categoryType() == JobCategoryType.None) {
            subscriberCells.add(arrayListOf("Category", "None"))
        }
        else {
            subscriberCells.add(arrayListOf(job!!.categoryType().string(), job!!.categoryDescriptionShort()))
        }
        subscriberCells.add(arrayListOf("Priority", job!!.priority().string()))
        subscriberCells.add(arrayListOf("Due", job!!.dueDateString()))
        if (job!!.startedDate > 0) {
            subscriberCells.add(arrayListOf("Started", job!!.startedDateString() +
                ", " + job!!.startedTimeString()))
        }
        else {
            subscriberCells.add(arrayListOf("Started", "None"))
        }
        if (job!!.completedDate > 0) {
            subscriberCells.add(arrayListOf("Completed", job!!.completedDateString() +
                ", " + job!!.completedTimeString()))
        }
        else {
            subscriberCells.add(arrayListOf("Completed", "None"))
        }
        subscriberCells.add(arrayListOf("Status", job!!.status().string()))
        // Two columns 100 and 430 wide, the first bold, both left aligned.
        pdfHelper.drawTable("Job Details", matrix.toInt() + 6, 2, 20f,
            arrayListOf(100f, 430f), 1f,
            arrayListOf(BOLD, NORMAL),
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
            arrayListOf(Color.BLACK, Color.BLACK), false, subscriberCells)

        pdfHelper.addLineSpacing(20)

        if (job!!.description.isEmpty()) {
            pdfHelper.addStandardTextWithHeader("Description", "None", 20)
        }
        else {
            pdfHelper.addStandardTextWithHeader("Description", job!!.description, 20)
        }

        if (job!!.notes.isEmpty()) {
            pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
        }
        else {
            pdfHelper.addStandardTextWithHeader("Notes", job!!.notes, 20)
        }

        // Now let's append the job photo if necessary
        if (jobBitmap != null) {
            pdfHelper.addImageWithHeader("Photo", jobBitmap!!, 20)
        }

        // Append the map if available
        if (mapBitmap != null) {
            // The map goes on a page of its own, centred.
            pdfHelper.finishPage()
            pdfHelper.startNewPage()
            pdfHelper.addImage(mapBitmap!!, Layout.Alignment.ALIGN_CENTER)
        }

        // A fixed name, so each export replaces the previous file.
        val file = File(requireActivity().cacheDir, "job.pdf")
        pdfHelper.finishPage()
        pdfHelper.writeToFile(file)

        // Any failure getting the URI or starting the viewer shows an error dialog asking about a
        // PDF viewer.
        try {
            val uri: Uri = FileProvider.getUriForFile(requireContext(),
                requireActivity().applicationContext.packageName +
                    ".fileprovider", file)

            // Open the file
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/pdf")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NO_HISTORY keeps the viewer activity off the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }
        catch (e: Throwable) {
            // The file cannot be opened, so show a helpful message
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Error")
            builder.setMessage("Cannot open the PDF, do you have a PDF viewer installed?")
            builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        }
    }
    // endregion Pdf create

    companion object {
        /**
         * The fragment argument representing the item ID that this fragment
         * represents.
         */
        const val ARG_ITEM_ID = "item_id"
        /**
         * Boolean argument; when present it sets readOnly, and true opens the screen as history.
         */
        const val ARG_READ_ONLY = "read_only"
    }
}
