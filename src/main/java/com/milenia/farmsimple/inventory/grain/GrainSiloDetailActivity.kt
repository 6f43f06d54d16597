package com.milenia.farmsimple.inventory.grain

import android.os.Bundle
import android.view.MenuItem

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityGrainDetailBinding
import com.milenia.farmsimple.general.BaseActivity

class GrainSiloDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {
    private lateinit var binding: ActivityGrainDetailBinding
    private var siloFragment: GrainSiloDetailFragment? = null

    var siloId: String? = ""
    var farmId: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGrainDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.detailToolbar)
        setActivityTitle("Silo")

        // Either extra may be missing, in which case null is passed on to the fragment.
        siloId = intent.getStringExtra(ARG_GRAIN_SILO)
        farmId = intent.getStringExtra(ARG_SILO_FARM)

        binding.fab.setOnClickListener {
            siloFragment = siloFragment ?: supportFragmentManager
                    .findFragmentById(R.id.item_detail_container) as? GrainSiloDetailFragment
            siloFragment?.createPdf()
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
            val arguments = Bundle()
            // The fragment reads its own keys ("silo", "farm", "read_only"), which differ from
            // this activity's intent keys.
            arguments.putString("silo", siloId)
            arguments.putString("farm", farmId)
            // Read-only defaults to false when the extra is absent.
            arguments.putBoolean("read_only", intent.getBooleanExtra("read_only", false))

            siloFragment = GrainSiloDetailFragment()
            siloFragment!!.arguments = arguments

            supportFragmentManager.beginTransaction()
                    .add(R.id.item_detail_container, siloFragment!!)
                    .commit()
        } else {
            siloFragment = supportFragmentManager.findFragmentById(R.id.item_detail_container) as? GrainSiloDetailFragment
        }

        setSubscriptionListener(this)
    }

    override fun onSubscriptionListener() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes this screen rather than rebuilding the parent. The event is still handed to
        // super.
        if (item.itemId == android.R.id.home) {
            // This ID represents the Home or Up button.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Intent extra keys that callers use to pass the silo and its farm.
     */
    companion object {
        const val ARG_GRAIN_SILO = "grain_silo"
        const val ARG_SILO_FARM = "silo_farm"
    }
}
