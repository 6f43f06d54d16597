package com.milenia.farmsimple.inventory.chemicals

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityChemicalInventoryDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.Chemical

/**
 * An activity representing a single Chemical detail screen.
 */
class ChemicalInventoryDetailActivity: BaseActivity(), BaseActivity.OnSubscriptionListener {

    companion object {
        /**
         * The intent extra key for the [Chemical] shown by this activity.
         */
        const val ARG_CHEMICAL_INVENTORY = "chemical_inv"
    }

    var chemical: Chemical? = null
    private var chemicalFragment: ChemicalInventoryDetailFragment? = null
    private lateinit var binding: ActivityChemicalInventoryDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.binding = ActivityChemicalInventoryDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.detailToolbar)

        setActivityTitle("Chemical")

        // pass in parcelable for chemical detail fragment
        this.chemical = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // getParcelableExtra with a class argument exists only from API 33 (TIRAMISU); older
            // releases must use the untyped, deprecated overload. Either way chemical is null when
            // the extra is absent.
            intent.getParcelableExtra(ARG_CHEMICAL_INVENTORY, Chemical::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(ARG_CHEMICAL_INVENTORY)
        }

        binding.fab.setOnClickListener {
            chemicalFragment = chemicalFragment ?: supportFragmentManager
                    .findFragmentById(R.id.item_detail_container) as? ChemicalInventoryDetailFragment
            chemicalFragment?.exportButtonClicked()
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Only on a first launch. After recreation the fragment manager restores the fragment it
        // already added, so adding again would stack a second copy in the container.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            chemicalFragment = ChemicalInventoryDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("chemical_details", chemical)
                    // A caller that omits "read_only" gets false here.
                    putBoolean("read_only", intent.getBooleanExtra("read_only", false))
                }
            }
            supportFragmentManager.beginTransaction()
                    .add(R.id.item_detail_container, chemicalFragment!!)
                    .commit()
        }

        setSubscriptionListener(this)
    }

    override fun onSubscriptionListener() {
        // Nothing to handle here
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up button closes this activity
        if (item.itemId == android.R.id.home) {
            // Closes this screen rather than navigating to a parent; the event is still passed on
            // to super.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
