/*
 * Shows the details of one Fertiliser passed in the launching intent by hosting
 * FertiliserInventoryDetailFragment in item_detail_container. On first creation it builds the
 * fragment with the fertiliser and the intent's read_only flag as arguments. After recreation it
 * recovers the fragment the system restored. Either way, the floating action button can forward to
 * the fragment's export action.
 */
package com.milenia.farmsimple.inventory.fertilisers

import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import androidx.fragment.app.Fragment

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityChemicalInventoryDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.Fertiliser

/**
 * An activity representing a single Inventory detail screen.
 */

class FertiliserInventoryDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {
    var fertiliser: Fertiliser? = null
    private lateinit var binding: ActivityChemicalInventoryDetailBinding
    private var fertiliserFragment: FertiliserInventoryDetailFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChemicalInventoryDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.detailToolbar)
        setActivityTitle("Fertiliser")

        // Android 13 and later use the typed getParcelableExtra overload, and older versions use
        // the untyped one; both give null when the extra is absent.
        fertiliser = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ARG_FERTILISER_INVENTORY, Fertiliser::class.java)
        }else {
            intent.getParcelableExtra(ARG_FERTILISER_INVENTORY)
        }

        // Relies on fertiliserFragment having been assigned further down in onCreate before the
        // button can be tapped.
        binding.fab.setOnClickListener {
            fertiliserFragment!!.exportButtonClicked()
        }
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // savedInstanceState is non-null when there is fragment state
        if (savedInstanceState == null) {
            fertiliserFragment = FertiliserInventoryDetailFragment()
            var args = Bundle().apply {
                putParcelable(
                    "fertiliser_details",
                    fertiliser
                )
                putBoolean(
                    "read_only",
                    intent.getBooleanExtra("read_only", false)
                )
            }
            fertiliserFragment!!.arguments = args

            // Add the fragment
            supportFragmentManager.beginTransaction()
                .add(R.id.item_detail_container, fertiliserFragment!! as Fragment)
                .commit()
        } else {
            // The as? cast leaves the field null if the container holds no fragment of this type.
            fertiliserFragment = supportFragmentManager
                .findFragmentById(R.id.item_detail_container) as? FertiliserInventoryDetailFragment
        }
        // Registers this activity with BaseActivity for subscription callbacks, though the
        // callback below does nothing.
        subscriptionListener = this
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up closes this activity and returns to the screen that launched it.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSubscriptionListener() {
    }

    companion object {
        const val ARG_FERTILISER_INVENTORY = "fertiliser_inv"
    }
}
