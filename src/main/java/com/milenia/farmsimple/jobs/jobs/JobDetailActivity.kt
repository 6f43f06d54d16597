package com.milenia.farmsimple.jobs.jobs

import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityJobDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobCategoryType
import com.milenia.farmsimple.models.jobs.JobPriority
import com.milenia.farmsimple.models.jobs.JobStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

import java.util.Date

/**
 * An activity representing a single Job detail screen.
 */
class JobDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {
    private var db = FirebaseDatabase.getInstance().reference
    private lateinit var binding: ActivityJobDetailBinding
    var job: Job? = null
    private var jobFragment: JobDetailFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityJobDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.detailToolbar)
        activityTitle = "Job"

        // The typed getParcelableExtra overload only exists from API 33; older devices fall back
        // to the untyped call.
        job = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(ARG_JOB, Job::class.java)
        } else {
            intent.getParcelableExtra(ARG_JOB)
        }

        // On recreation the fragment is restored by the framework; reuse it and its job.
        if (savedInstanceState != null) {
            jobFragment = supportFragmentManager.findFragmentById(R.id.item_detail_container) as? JobDetailFragment
            if (job == null) {
                job = if (Build.VERSION.SDK_INT >= 33) {
                    jobFragment?.arguments?.getParcelable("item_id", Job::class.java)
                } else {
                    jobFragment?.arguments?.getParcelable("item_id")
                }
            }
        }

        // With no job passed in, a blank job is written to the database under a new push key
        // before the screen shows it, so each such open creates a record.
        if (job == null) {
            val jobRef = db.child("subscribers/${GeneralHelper.subscription.id}/jobs").push()
            val key = jobRef.key
            val values = hashMapOf<String, Any>(
                "categoryId" to "",
                "creatorId" to GeneralHelper.user.id,
                "creatorName" to GeneralHelper.user.name(),
                "dueDate" to 0.0,
                "farmId" to "",
                "category" to JobCategoryType.None.ordinal,
                "categoryId" to "",
                "categoryDescription" to "",
                "description" to "",
                "notes" to "",
                "status" to JobStatus.Raised.ordinal,
                "priority" to JobPriority.Normal.ordinal,
                "startedDate" to 0.0,
                "completedDate" to 0.0,
                "lastUpdatedDate" to Date().time.toDouble() / 1000
            )
            val childUpdates = HashMap<String, Any>()
            childUpdates["subscribers/${GeneralHelper.subscription.id}/jobs/$key"] = values
            db.updateChildren(childUpdates)
            // push() on a child path always generates a key, so key is non-null here.
            job = Job(key!!, jobRef.toString(), values)
        }

        binding.fab.setOnClickListener {
            jobFragment?.createJobPdf()
        }
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            val newFragment = JobDetailFragment().apply {
                arguments = Bundle().apply {
                    // The fragment receives the job, whether passed in or just created, under
                    // "item_id".
                    putParcelable("item_id", this@JobDetailActivity.job)
                    putBoolean("read_only",
                        intent.getBooleanExtra("read_only", false)
                    )
                }
            }
            jobFragment = newFragment
            supportFragmentManager.beginTransaction()
                .add(R.id.item_detail_container, newFragment)
                .commit()
        }

        setSubscriptionListener(this)
    }

    /**
     * Firebase observers are dropped whenever the screen stops, not only when it is destroyed.
     */
    override fun onStop() {
        super.onStop()

        removeAllFirebaseObservers()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown.
                finish()
            }
        }
        // The framework still handles the item after Up finishes the activity.
        return super.onOptionsItemSelected(item)
    }

    /**
     * A subscription change refreshes the fragment's job buttons.
     */
    override fun onSubscriptionListener() {
        jobFragment?.configureJobButtons()
    }

    companion object {
        /**
         * The intent extra holding the job to show.
         */
        const val ARG_JOB = "job"
    }
}
