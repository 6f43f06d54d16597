/*
 * Shows one soil test and keeps it in step with the realtime database. The record arrives through
 * the argument bundle in onCreate. onStart then attaches a child listener and a value listener to
 * that record's node under the current subscription. Child events patch the in-memory SoilTest and
 * redraw through setupSoilTestDetails, while the first value event ends the initial-load phase
 * that suppresses child-added and child-removed events. createPdf renders the same record to a
 * cached PDF and opens it in an external viewer.
 */
package com.milenia.farmsimple.paddockActivities.soilTesting

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentSoilTestBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.activities.SoilTest
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.io.File
import java.text.DateFormat
import java.util.Date

class SoilTestDetailFragment : BaseFragment() {

    private var _binding: FragmentSoilTestBinding? = null
    /**
     * Non-null view of _binding, valid only between onCreateView and onDestroyView; it throws once
     * the view has been destroyed.
     */
    private val binding get() = _binding!!

    private var propertiesRecyclerView: RecyclerView? = null
    private var soilTest: SoilTest? = null
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * While true, setupSoilTestDetails keeps the notes field disabled whatever the user's
     * permissions.
     */
    private var readOnly = true
    /**
     * Stays true until the first value event, suppressing onChildAdded and onChildRemoved for data
     * already at the node.
     */
    var soilTestInitialLoad = true
    /**
     * Separates the first completed load from later refreshes in checkInitialLoadComplete.
     */
    var initialLoad = true
    /**
     * Created once per fragment instance, so the same adapter outlives view recreation and is
     * reattached in onCreateView.
     */
    private val propertiesAdapter = SoilTestPropertyRecyclerViewAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Without this key soilTest stays null, and setupSoilTestDetails and createPdf then do
            // nothing.
            if (it.containsKey(ARG_ITEM_ID)) {
                val parcel: SoilTest? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Typed lookup on API 33 and above, untyped on older versions; a null
                        // result leaves soilTest unchanged.
                        it.getParcelable(ARG_ITEM_ID, SoilTest::class.java)
                    } else {
                        it.getParcelable(ARG_ITEM_ID)
                    }
                parcel?.let { test ->
                    soilTest = test
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reuses a binding that is still held, otherwise inflates without attaching, since the
        // container attaches the returned root.
        if (_binding == null) {
            _binding = FragmentSoilTestBinding.inflate(inflater, container, false)
        }

        propertiesRecyclerView = binding.activityPropertyList
        propertiesRecyclerView?.layoutManager = LinearLayoutManager(activity)
        propertiesRecyclerView?.adapter = propertiesAdapter
        // Empties the list before the record is drawn so a recreated view shows no stale rows;
        // setupSoilTestDetails refills it right after.
        propertiesAdapter.clearSoilTestProperties()

        val rootView = binding.root
        setupSoilTestDetails(rootView)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the fragment does not hold on to a destroyed view
        // hierarchy.
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // Path is subscribers/<subscription id>/soilTests/<record id>; soilTest must be non-null
        // by now because of the assertion.
        val targetUpdateReference = db.child("subscribers/" + Factory.subscription.id + "/soilTests/" + soilTest!!.id)
        val soilTestListener: ChildEventListener = object : ChildEventListener {

            // Children already at the node arrive here on attach; while soilTestInitialLoad is
            // true they are skipped, so only children added later update the record.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if (!soilTestInitialLoad) {
                    soilTest!!.updateFromSnapshot(dataSnapshot)

                    // view is null before onCreateView and after onDestroyView, so the redraw runs
                    // only while a view exists.
                    view?.let { setupSoilTestDetails(requireView()) }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Not gated by the initial-load flag: every change is applied and redrawn at once.
                soilTest!!.updateFromSnapshot(dataSnapshot)

                view?.let { setupSoilTestDetails(requireView()) }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                if (!soilTestInitialLoad) {
                    soilTest!!.removeFromSnapshot(dataSnapshot)

                    view?.let { setupSoilTestDetails(requireView()) }
                }
            }

            // Moves and cancellations leave the record and the view as they are.
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        targetUpdateReference.addChildEventListener(soilTestListener)

        // Appending the reference / listener to our master list of listeners
        appendChildFirebaseObserver(targetUpdateReference, soilTestListener)

        // Registered after the child listener; the database delivers child events for existing
        // data before the value event, so the flag flips only after that initial batch.
        val soilTestValueListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // From here on onChildAdded and onChildRemoved apply their changes to the record.
                soilTestInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        targetUpdateReference.addValueEventListener(soilTestValueListener)

        // Appending the reference / listener to our master list of listeners
        appendValueFirebaseObserver(targetUpdateReference, soilTestValueListener)
    }

    /**
     * Both branches redraw once soilTestInitialLoad is false, and the first such call also clears
     * initialLoad. Example: the first value event sets soilTestInitialLoad false, initialLoad
     * flips to false and the view is drawn; each later value event takes the else branch and
     * redraws again.
     */
    private fun checkInitialLoadComplete() {
        if (initialLoad) {
            if (!(soilTestInitialLoad)) {
                initialLoad = false
                view?.let { setupSoilTestDetails(requireView()) }
            }
        } else {
            view?.let { setupSoilTestDetails(requireView()) }
        }
    }

    /**
     * Fills every field from soilTest and does nothing when it is null; it runs on view creation
     * and after each database update, so it must stay safe to repeat.
     */
    private fun setupSoilTestDetails(rootView: View) {
        soilTest?.let { record ->
            rootView.findViewById<TextView>(R.id.textViewSource).apply {
                text = record.source.string()
                setTextColor(Color.DKGRAY)
                /**
                 * Detail fields are display-only; the single dark grey colour applies in every
                 * state, so disabling them does not fade the text further.
                 */
                isEnabled = false
            }

            rootView.findViewById<TextView>(R.id.textViewSampleId).apply {
                text = record.sampleId
                setTextColor(Color.DKGRAY)
                isEnabled = false
            }

            rootView.findViewById<TextView>(R.id.textViewPointName).apply {
                text = record.pointName
                setTextColor(Color.DKGRAY)
                isEnabled = false
            }

            rootView.findViewById<TextView>(R.id.textViewSampleDate).apply {
                text = record.sampleDateString()
                setTextColor(Color.DKGRAY)
                isEnabled = false
            }



            rootView.findViewById<TextView>(R.id.textViewSampleDepth).apply {
                text = record.sampleDepthRangeString()
                setTextColor(Color.DKGRAY)
                isEnabled = false
            }

            val imageView: ImageView = rootView.findViewById(R.id.status_image_view)
            val imageViewContext = imageView.context
            // The status colour resource tints the icon, and the same resource colours the status
            // label below.
            ImageViewCompat.setImageTintList(
                imageView,
                ColorStateList.valueOf(ContextCompat.getColor(imageViewContext, record.status.colour()))
            )
            imageView.setImageResource(record.status.image())

            rootView.findViewById<TextView>(R.id.textViewStatus).apply {
                text = record.status.string()
            }
            rootView.findViewById<TextView>(R.id.textViewStatus).apply {
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        record.status.colour()
                    )
                )
            }

            // Properties
            if (record.properties.isNotEmpty()) {
                propertiesAdapter.setSoilTestProperties(record.properties)
            } else {
                propertiesAdapter.clearSoilTestProperties()
            }
            // Full refresh of the list, since the adapter is given a whole new property set each
            // time.
            propertiesAdapter.notifyDataSetChanged()

            // Notes
            val activityNotesText = rootView.findViewById<EditText>(R.id.editTextNotes)
            // Four outcomes: empty and editable shows a grey placeholder; empty otherwise shows
            // None, disabled; filled and editable stays enabled; filled otherwise is disabled in
            // dark grey.
            if (record.notes.isEmpty()) {
                if (!readOnly && Factory.user.assetsEnabled()) {
                    // A focused field is left alone so a redraw from a database event does not
                    // replace what the user is typing.
                    if (!activityNotesText.hasFocus()) {
                        activityNotesText.setText(getString(R.string.notes_empty_message))
                        activityNotesText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else {
                    activityNotesText.setText(R.string.none)
                    activityNotesText.setTextColor(Color.DKGRAY)
                    activityNotesText.isEnabled = false
                }
            } else {
                activityNotesText.setText(record.notes)
                if (!readOnly && Factory.user.assetsEnabled()) {
                    activityNotesText.isEnabled = true
                } else {
                    activityNotesText.setTextColor(Color.DKGRAY)
                    activityNotesText.isEnabled = false
                }
            }
        }
    }

    /**
     * Builds the PDF in page order: header, exported-by table, record details, properties, notes.
     * It then finishes the page, writes it to the cache directory and opens it. Called from the
     * activity's floating action button; does nothing when soilTest is null.
     */
    fun createPdf() {
        soilTest?.let { record ->
            val pdf = PdfHelper()
            val dateTime = Date()

            pdf.subscriberName = Factory.general.name

            // Header with sample ID
            val header = if (record.sampleId.isNotEmpty()) {
                "Soil Test - ${record.sampleId}"
            } else {
                "Soil Test"
            }
            pdf.pageHeader = header

            // Records info
            pdf.startNewPage()
            pdf.addLineSpacing(5)
            pdf.setFontSize(14)

            val tableData = ArrayList<ArrayList<String>>()
            tableData.add(arrayListOf("Subscriber", Factory.general.name))
            tableData.add(arrayListOf("User", Factory.user.name()))
            tableData.add(
                arrayListOf(
                    "Date",
                    DateFormat.getDateInstance(DateFormat.LONG).format(dateTime) + " at " +
                            DateFormat.getTimeInstance(
                                DateFormat.SHORT
                            ).format(dateTime)
                )
            )
            // The row count 3 is a literal matching the three rows added above, so it must change
            // if rows are added or removed.
            pdf.drawTable(
                "Exported by",
                3,
                2,
                20F,
                arrayListOf(100F, 430F),
                1F,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK),
                false,
                tableData
            )
            pdf.addLineSpacing(20)

            // tableData is reused for each table and cleared before it is refilled.
            tableData.clear()
            tableData.add(arrayListOf("Source", record.source.string()))
            tableData.add(arrayListOf("Sample ID", record.sampleId))
            tableData.add(arrayListOf("Sample Date", record.sampleDateString()))
            tableData.add(arrayListOf("Status", record.status.string()))
            tableData.add(arrayListOf("Farm Name", record.farmName))
            tableData.add(arrayListOf("Point Name", record.pointName))
            tableData.add(arrayListOf("Sample Depth", record.sampleDepthRangeString()))
            // Same layout arguments as the first table, with the row count taken from
            // tableData.size.
            pdf.drawTable(
                "Soil Test Details",
                tableData.size,
                2,
                20F,
                arrayListOf(100F, 430F),
                1F,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK),
                false,
                tableData
            )
            pdf.addLineSpacing(20)

            if (record.properties.size == 0) {
                pdf.addStandardTextWithHeader("Properties", "None", 20)
            } else {
                tableData.clear()
                for (property in record.properties) {
                    tableData.add(arrayListOf(property.name, property.valueText()))
                }
                // The two-value float list is 300 and 230 here instead of 100 and 430; both pairs
                // add up to 530.
                pdf.drawTable(
                    "Properties",
                    tableData.size,
                    2,
                    20F,
                    arrayListOf(300F, 230F),
                    1F,
                    arrayListOf(1, 0),
                    arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                    arrayListOf(Color.BLACK, Color.BLACK),
                    false,
                    tableData
                )
                pdf.addLineSpacing(20)
            }

            // Notes
            if (record.notes.isEmpty()) {
                pdf.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                pdf.addStandardTextWithHeader("Notes", record.notes, 20)
            }

            // Open a new PDF doc in the caching directory
            val path = requireActivity().cacheDir
            // Fixed file name, so each export uses the same path in the app cache.
            val file = File(path, "SoilTest.pdf")

            // Finish the page
            pdf.finishPage()

            // Once the file is written, a content URI is built for it; the authority packageName +
            // ".fileprovider" must match a FileProvider declared in the manifest, or getUriForFile
            // throws.
            pdf.writeToFile(file)

            // Content URI for the file
            val pdfURI: Uri = FileProvider.getUriForFile(
                requireContext(),
                requireActivity().applicationContext.packageName + ".fileprovider",
                file
            )

            // Open the file in a PDF viewer
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(pdfURI, "application/pdf")

            // Temp permission for receiving app to read this file
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            // Shows a message when no installed app handles application/pdf.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(requireContext(), "No app available to open PDF files", Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        /**
         * Argument key the activity uses when building this fragment's bundle.
         */
        const val ARG_ITEM_ID = "item_id"
    }
}
