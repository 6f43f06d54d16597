/*
 * Hosts the silo detail fragment, creating it on a first start and finding the restored one after
 * recreation. The action button asks that fragment to build a PDF, and the read-only flag from the
 * launching intent is forwarded in the fragment's arguments.
 */
package com.milenia.farmsimple.inventory.grain

import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityGrainDetailBinding
import com.milenia.farmsimple.general.BaseActivity

class GrainUnassignedDetailActivity: BaseActivity(), BaseActivity.OnSubscriptionListener {

    lateinit private var binding: ActivityGrainDetailBinding
    /**
     * Set in onCreate on both paths; the button's click depends on it being non-null.
     */
    private var fragment: GrainUnassignedDetailFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGrainDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.detailToolbar)

        setActivityTitle("Silo")

        binding.fab.setOnClickListener {
            fragment!!.createPdf()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            fragment = GrainUnassignedDetailFragment()
            val args =  Bundle()
            // Defaults to false when the intent lacks the extra.
            args.putBoolean("read_only", intent.getBooleanExtra("read_only", false))
            fragment!!.setArguments(args)

            supportFragmentManager.beginTransaction()
                .add(R.id.item_detail_container, fragment!!)
                .commit()
        } else {
            // The fragment manager restores the detail fragment on recreation
            fragment = supportFragmentManager.findFragmentById(R.id.item_detail_container) as? GrainUnassignedDetailFragment
        }

        // Registers this activity with BaseActivity; its callback here does nothing.
        setSubscriptionListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // Home finishes the activity but still falls through to the superclass handler.
        return super.onOptionsItemSelected(item)
    }

    override fun onSubscriptionListener() {

    }

    companion object
}
