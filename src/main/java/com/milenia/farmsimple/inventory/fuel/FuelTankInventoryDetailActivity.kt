package com.milenia.farmsimple.inventory.fuel

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityFuelDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.FuelTank

class FuelTankInventoryDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {

    private lateinit var binding: ActivityFuelDetailBinding // View Binding
    private var fuelTankFragment: FuelTankInventoryDetailFragment? = null
    var fuelTank: FuelTank? = null
    var farmId : String? = ""
    var farmName : String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFuelDetailBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        setSupportActionBar(binding.detailToolbar)
        setActivityTitle("Fuel Tank")
        // API 33 adds a typed overload; older releases only have the deprecated untyped one, which
        // is why the call is split by SDK level.
        fuelTank = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ARG_FUEL_TANK_INVENTORY, FuelTank::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(ARG_FUEL_TANK_INVENTORY)
        }
        // getStringExtra returns null when the extra is absent, replacing the "" defaults.
        farmId = intent.getStringExtra(ARG_FUEL_TANK_FARM_ID)
        farmName = intent.getStringExtra(ARG_FUEL_TANK_FARM_NAME)

        binding.fab.setOnClickListener {
            fuelTankFragment!!.exportButtonClicked()
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {

            fuelTankFragment = FuelTankInventoryDetailFragment().apply {
                arguments = Bundle().apply {
                    // The fragment reads its own keys, not the ARG_ constants used on the intent.
                    putParcelable("fuel_tank", this@FuelTankInventoryDetailActivity.fuelTank)
                    putString("farm_id", farmId)
                    putString("farm_name", farmName)
                    // Without a "read_only" extra on the intent, the fragment is editable.
                    putBoolean("read_only",
                        this@FuelTankInventoryDetailActivity.intent.getBooleanExtra("read_only", false))
                }
            }

            // Add the fragment.
            supportFragmentManager.beginTransaction()
                .add(R.id.item_detail_container, fuelTankFragment!!)
                .commit()
        } else {
            // Keep a reference to the fragment that was re-added automatically.
            fuelTankFragment = supportFragmentManager
                .findFragmentById(R.id.item_detail_container) as? FuelTankInventoryDetailFragment
        }

        setSubscriptionListener(this)
    }

    override fun onSubscriptionListener() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // This ID represents the Home or Up button; close this activity.
                finish()
            }
        }
        // Home still falls through to super after finish(), so the menu item is never consumed
        // here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Callers must put their extras under these keys; fuelTank, farmId and farmName stay null
     * otherwise.
     */
    companion object {
        const val ARG_FUEL_TANK_INVENTORY = "fuel_tank_inv"
        const val ARG_FUEL_TANK_FARM_ID = "fuel_tank_farm_id_inv"
        const val ARG_FUEL_TANK_FARM_NAME = "fuel_tank_farm_name_inv"
    }

}
