package com.milenia.farmsimple.personnel.toolboxMeetings

import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityToolboxMeetingDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.jobs.BasicStatus
import com.milenia.farmsimple.models.personnel.ToolboxMeeting
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import java.util.Date

/**
 * An activity showing a single toolbox meeting. When no meeting is
 * passed in, a new one is created in the database.
 */
class ToolboxMeetingsDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {

    private lateinit var binding: ActivityToolboxMeetingDetailBinding
    /**
     * Assigned in onCreate, or looked up from the fragment manager after recreation. The null-safe
     * calls elsewhere do nothing while it is null.
     */
    private var toolboxMeetingFragment: ToolboxMeetingsDetailFragment? = null
    var record: ToolboxMeeting? = null

    // Database
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityToolboxMeetingDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.detailToolbar)
        setActivityTitle("Meeting")

        // API 33 added the typed getParcelableExtra; older versions only have the untyped form.
        val checkRecord = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ARG_TOOLBOX_MEETING_RECORD, ToolboxMeeting::class.java)
        } else {
            intent.getParcelableExtra(ARG_TOOLBOX_MEETING_RECORD)
        }

        // On recreation the meeting created earlier is restored rather than created again.
        record = checkRecord ?: savedInstanceState?.getParcelable<ToolboxMeeting>(ARG_TOOLBOX_MEETING_RECORD)
        // With no meeting passed in, push() makes a new unique key and the meeting is written
        // straight away with default values.
        if (record == null) {
            val toolboxItemRef = db.child("subscribers/${GeneralHelper.subscription.id}/toolboxMeetings")
            val itemNode = toolboxItemRef.push()
            val itemId = itemNode.key

            // Stored as seconds with a fraction: 1,234,567 ms becomes 1234.567.
            val unixTime = Date().time.toDouble()/1000
            val attributes = hashMapOf<String, Any>(
                "creatorId" to GeneralHelper.user.id,
                "creatorName" to GeneralHelper.user.name(),
                "farmId" to "",
                "farmName" to "",
                "description" to "",
                "notes" to "",
                "createdDate" to unixTime,
                "meetingDate" to unixTime,
                "startedDate" to 0.0,
                "completedDate" to 0.0,
                "status" to BasicStatus.Raised.ordinal
            )

            val childUpdates = HashMap<String, Any>()
            val createPath = "subscribers/${GeneralHelper.subscription.id}/toolboxMeetings/$itemId"
            childUpdates[createPath] = attributes
            // The write is not awaited. The local record is built from the same attributes, so the
            // screen does not wait on the server.
            db.updateChildren(childUpdates)

            val rawRef = itemNode.toString()
            // push() on a child path always yields a key, so itemId is non-null here.
            record = ToolboxMeeting(itemId!!, rawRef, attributes)
        }

        binding.fab.setOnClickListener {
            toolboxMeetingFragment?.createPdf()
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.

            toolboxMeetingFragment = ToolboxMeetingsDetailFragment().apply {

                arguments = Bundle().apply {
                    // The meeting travels under the "item_id" argument key, so reading it back
                    // needs that same key.
                    putParcelable("item_id", record)
                }
            }

            toolboxMeetingFragment?.let {
                supportFragmentManager.beginTransaction()
                    .add(R.id.item_detail_container, it)
                    .commit()
            }
        } else {
            toolboxMeetingFragment = supportFragmentManager
                .findFragmentById(R.id.item_detail_container) as? ToolboxMeetingsDetailFragment
        }
        // Registered after the fragment exists so a subscription change can refresh its status
        // buttons.
        setSubscriptionListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_TOOLBOX_MEETING_RECORD, record)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown.
                finish()
            }
        }
        // After finish() the event is still passed on to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onSubscriptionListener() {
        // Update buttons to match new subscription
        toolboxMeetingFragment?.configureStatusButtons()
    }

    companion object {
        const val ARG_TOOLBOX_MEETING_RECORD = "toolbox_meeting_record"
    }
}
