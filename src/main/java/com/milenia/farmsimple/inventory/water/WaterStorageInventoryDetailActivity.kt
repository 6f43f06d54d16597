package com.milenia.farmsimple.inventory.water

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityWaterDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.WaterStorage

/**
 * An activity representing a single [WaterStorage] detail screen.
 */
class WaterStorageInventoryDetailActivity : BaseActivity(),
    BaseActivity.OnSubscriptionListener {

    var waterStorage: WaterStorage? = null
    var farmId: String? = ""
    var farmName: String? = ""
    private var fragment: WaterStorageInventoryDetailFragment? = null
    private lateinit var binding: ActivityWaterDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWaterDetailBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        
        setSupportActionBar(binding.detailToolbar)
        setActivityTitle("Water Storage")

        // From API 33 the class-typed overload is used because the untyped one is deprecated
        // there. Either way the result is null when the extra is absent.
        waterStorage =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(ARG_WATER_STORAGE_INVENTORY, WaterStorage::class.java)
            } else {
                intent.getParcelableExtra(ARG_WATER_STORAGE_INVENTORY)
            }
        // getStringExtra returns null when the extra is missing, which replaces the "" defaults
        // above.
        farmId = intent.getStringExtra(ARG_FARM_ID)
        farmName = intent.getStringExtra(ARG_FARM_NAME)

        binding.fab.setOnClickListener { fragment!!.exportButtonClicked() }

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
            fragment = WaterStorageInventoryDetailFragment()
            // These argument keys differ from the ARG_ intent keys in the companion. Whatever
            // reads the fragment arguments must use these names.
            val arguments = Bundle()
            arguments.putParcelable("water_storage", waterStorage)
            arguments.putString("farm_id", farmId)
            arguments.putString("farm_name", farmName)
            // read_only is forwarded as is from the intent and is false when the caller did not
            // set it.
            arguments.putBoolean(
                "read_only",
                intent.getBooleanExtra("read_only", false)
            )
            fragment?.arguments = arguments
            supportFragmentManager.beginTransaction()
                .add(R.id.item_detail_container, fragment!!)
                .commit()
        } else {
            fragment = supportFragmentManager.findFragmentById(R.id.item_detail_container) as? WaterStorageInventoryDetailFragment
        }

        setSubscriptionListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // This ID represents the Home or Up button.
                finish()
            }
        }
        // The result still comes from the base class, even after finish() for Up.
        return super.onOptionsItemSelected(item)
    }

    override fun onSubscriptionListener() {

    }

    /**
     * Callers starting this activity must put the storage, farm id and farm name under these keys.
     */
    companion object {
        const val ARG_WATER_STORAGE_INVENTORY = "water_storage_inv"
        const val ARG_FARM_ID = "farm_id_inv"
        const val ARG_FARM_NAME = "farm_name_inv"
    }
}
