/*
 * Shows one qualification for viewing or editing. It takes the qualification from saved state
 * first, then from the launching intent. If neither has one, it writes a new record under the
 * current subscriber's qualifications in Firebase and builds the local Qualification from that
 * same map. It then hosts QualificationsDetailFragment, passing the qualification and the
 * read-only flag as arguments. Because the qualification is saved in onSaveInstanceState, a
 * recreated activity reuses it instead of creating a second record.
 */
package com.milenia.farmsimple.personnel.qualifications

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityQualificationsDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.personnel.Qualification
import com.milenia.farmsimple.models.personnel.QualificationType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase
import java.util.Calendar

/**
 * An activity representing a single Qualification detail screen.
 * If no qualification is passed in, a new one is created in the database.
 */
class QualificationsDetailActivity : BaseActivity() {
    /**
     * Non-null once onCreate has run, because every path either finds a qualification or creates
     * one.
     */
    var qualification: Qualification? = null
    private lateinit var binding: ActivityQualificationsDetailBinding

    /**
     * Set on both the first-launch and the recreated path; it stays null if the container holds
     * some other fragment type.
     */
    private var qualificationsDetailFragment: QualificationsDetailFragment? = null

    /**
     * Read only from the intent, never from saved state, so a recreated activity picks up the same
     * value again.
     */
    var readOnly = false
    private var db = FirebaseDatabase.getInstance().reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQualificationsDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.detailToolbar)
        this.setActivityTitle("Qualification")

        // On API 33 and above the typed overload is used. In both branches saved state takes
        // priority over the intent extra.
        qualification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            savedInstanceState?.getParcelable(ARG_QUALIFICATION_ID, Qualification::class.java)
                ?: intent.getParcelableExtra(ARG_QUALIFICATION_ID, Qualification::class.java)
        } else {
            @Suppress("DEPRECATION")
            savedInstanceState?.getParcelable(ARG_QUALIFICATION_ID)
                ?: intent.getParcelableExtra(ARG_QUALIFICATION_ID)
        }
        // Defaults to false, so the screen is editable unless the caller asks otherwise.
        readOnly = intent.getBooleanExtra(ARG_QUALIFICATION_READONLY, false)

        if (qualification == null) {
            // push() generates a unique child key on the client; nothing is written until
            // updateChildren below.
            val newQualificationRef =
                db.child("subscribers/${GeneralHelper.Factory.subscription.id}/qualifications")
                    .push()
            val newId = newQualificationRef.key
            val cal = Calendar.getInstance()
            // Dates are stored as whole seconds since the epoch, as a Double. Expiry is one
            // calendar year later via Calendar, so the gap is 365 or 366 days, e.g. 31,536,000
            // seconds.
            val issuedDate = (cal.timeInMillis / 1000).toDouble()
            cal.add(Calendar.YEAR, 1)
            val expiryDate = (cal.timeInMillis / 1000).toDouble()
            // The type is stored as the enum ordinal, so reordering QualificationType would change
            // what stored records mean.
            val newQualification: HashMap<String, Any> = hashMapOf(
                "expires" to true,
                "issuedDate" to issuedDate,
                "expiryDate" to expiryDate,
                "operatorId" to GeneralHelper.Factory.user.id,
                "operatorName" to GeneralHelper.Factory.user.name(),
                "name" to "",
                "provider" to "",
                "referenceNo" to "",
                "notes" to "",
                "type" to QualificationType.Generic.ordinal,
            )

            // The map key is a full path from the database root, so updateChildren writes the
            // record at that location.
            val qualificationValues: HashMap<String, Any> = HashMap()
            qualificationValues["subscribers/${GeneralHelper.Factory.subscription.id}/qualifications/$newId"] = newQualification
            // The write is not awaited, and the local object is built from the same map rather
            // than read back.
            db.updateChildren(qualificationValues)
            qualification = Qualification(newId!!, newQualificationRef.toString(), newQualification)
        }

        // This uses a safe call because the field is null until the fragment is added or found.
        binding.fab.setOnClickListener { qualificationsDetailFragment?.createPdf() }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // The fragment receives the same argument keys the activity reads from its intent.
            qualificationsDetailFragment = QualificationsDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_QUALIFICATION_ID, qualification)
                    putBoolean(ARG_QUALIFICATION_READONLY, readOnly)
                }
                supportFragmentManager.beginTransaction()
                    .add(R.id.item_detail_container, this)
                    .commit()
            }
        } else {
            // The safe cast leaves the field null rather than throwing if the container holds
            // another fragment.
            qualificationsDetailFragment = supportFragmentManager
                .findFragmentById(R.id.item_detail_container) as? QualificationsDetailFragment
        }
    }

    /**
     * Keeping the qualification here stops onCreate from pushing a new record on rotation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_QUALIFICATION_ID, qualification)
    }

    override fun onStop() {
        super.onStop()
        removeAllFirebaseObservers()
    }

    /**
     * The Up arrow finishes this activity, then still passes the event to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Despite the key's name, it carries the whole Parcelable qualification, not just an id.
         */
        const val ARG_QUALIFICATION_ID = "qualification_id"
        const val ARG_QUALIFICATION_READONLY = "qualification_readonly"
    }
}
