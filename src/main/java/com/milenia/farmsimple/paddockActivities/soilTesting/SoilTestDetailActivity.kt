/*
 * Hosts a single soil test record passed in through the launching intent and shows it inside a
 * SoilTestDetailFragment placed in item_detail_container. The record is read from the intent extra
 * and forwarded to the fragment as its argument, so both hold the same SoilTest. The floating
 * action button hands PDF export to that fragment, which is why the activity keeps a reference to
 * it after both fresh starts and recreations.
 */
package com.milenia.farmsimple.paddockActivities.soilTesting

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivitySoilTestDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.activities.SoilTest
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class SoilTestDetailActivity : BaseActivity() {

    private lateinit var binding: ActivitySoilTestDetailBinding
    var record: SoilTest? = null
    private var soilTestFragment: SoilTestDetailFragment? = null
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySoilTestDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.detailToolbar)

        setActivityTitle("Soil Test")

        // Get parcels
        record = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the typed overload is used; older versions use the untyped call
            // and a safe cast, so a missing or mismatched extra leaves record null.
            intent.getParcelableExtra(ARG_SOIL_TEST, SoilTest::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(ARG_SOIL_TEST) as? SoilTest
        }

        binding.fab.setOnClickListener {
            soilTestFragment?.createPdf()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A fresh start adds the fragment; after recreation the FragmentManager restores it
        // itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            val fragment = SoilTestDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(SoilTestDetailFragment.ARG_ITEM_ID, record)
                }
            }
            soilTestFragment = fragment

            supportFragmentManager.beginTransaction()
                .add(R.id.item_detail_container, fragment)
                .commit()
        } else {
            // Looks the restored fragment up by its container so the button still reaches it; if
            // none is found, the button does nothing.
            soilTestFragment = supportFragmentManager
                .findFragmentById(R.id.item_detail_container) as? SoilTestDetailFragment
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                // finish() closes the screen, and the superclass result is still returned as the
                // handled flag.
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }

    companion object {
        const val ARG_SOIL_TEST = "soil_test_record"
    }
}
