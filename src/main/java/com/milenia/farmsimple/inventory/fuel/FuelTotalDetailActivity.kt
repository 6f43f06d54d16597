/*
 * Hosts FuelTotalDetailFragment for a FuelTotal passed in the launching intent, forwarding a
 * read-only flag as a fragment argument. On first creation it builds and adds the fragment; after
 * recreation it looks up the restored one, so the floating action button can call createPdf on it.
 * Up in the action bar finishes the activity.
 */
package com.milenia.farmsimple.inventory.fuel

import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityFuelDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.FuelTotal

class FuelTotalDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {

    companion object {
        const val ARG_FUEL_TOTAL = "fuel_total"
        /**
         * The value read under this key is passed on to the fragment under the same name,
         * "read_only".
         */
        const val ARG_READ_ONLY = "read_only"
    }

    private var fuelTotal: FuelTotal? = null
    private lateinit var binding: ActivityFuelDetailBinding

    private var fuelTotalFragment: FuelTotalDetailFragment? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFuelDetailBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        setSupportActionBar(binding.detailToolbar)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Either branch yields null when the extra is absent, and that null is placed into the
            // fragment arguments unchecked.
            fuelTotal = intent.getParcelableExtra(ARG_FUEL_TOTAL, FuelTotal::class.java)
        }
        else {
            fuelTotal = intent.getParcelableExtra<FuelTotal>(ARG_FUEL_TOTAL)
        }

        val readOnly = intent.getBooleanExtra(ARG_READ_ONLY, false)

        setActivityTitle("Fuel Total")

        // Throws if the restore lookup found no FuelTotalDetailFragment, because the reference
        // stays null.
        binding.fab.setOnClickListener { _ ->
            fuelTotalFragment!!.createPdf()
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Only a fresh creation adds the fragment; on recreation the FragmentManager has already
        // restored it.
        if (savedInstanceState == null) {
            fuelTotalFragment = FuelTotalDetailFragment()
            val bnd = Bundle()
            bnd.putParcelable("item_id", fuelTotal)
            bnd.putBoolean("read_only", readOnly)
            fuelTotalFragment!!.arguments = bnd
            supportFragmentManager.beginTransaction().add(R.id.item_detail_container, fuelTotalFragment!!).commit()
        }
        else {
            // The safe cast gives null when the container is empty or holds another fragment type.
            fuelTotalFragment = supportFragmentManager.findFragmentById(R.id.item_detail_container) as? FuelTotalDetailFragment
        }

        setSubscriptionListener(this)
    }

    override fun onSubscriptionListener() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // This ID represents the Home or Up button.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
