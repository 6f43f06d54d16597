/*
 * Hosts the inspection detail screen: it reads an EquipmentInspection parcel from the launching
 * intent and passes it to a new EquipmentInspectionDetailFragment under the same argument key. The
 * fragment is added only on first creation, the up button closes the activity, and each stop
 * removes the base activity's Firebase observers.
 */
package com.milenia.farmsimple.jobs.equipmentInspections

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityEquipmentInspectionDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.jobs.EquipmentInspection

class EquipmentInspectionDetailActivity : BaseActivity() {
    private lateinit var binding: ActivityEquipmentInspectionDetailBinding

    private var equipmentInspection: EquipmentInspection? = null
    private var equipmentInspectionFragment: EquipmentInspectionDetailFragment? = null

    companion object {
        /**
         * The same key is used for the intent extra read here and for the fragment's argument
         * bundle.
         */
        const val ARG_EQUIPMENT_INSPECTION_ID = "equipment_inspection_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEquipmentInspectionDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.detailToolbar)

        setActivityTitle("Inspection")

        // API 33 and later use the type-checked getParcelableExtra; older versions use the
        // deprecated untyped call, and both give null if the extra is missing.
        equipmentInspection = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(ARG_EQUIPMENT_INSPECTION_ID, EquipmentInspection::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(ARG_EQUIPMENT_INSPECTION_ID)
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After recreation the fragment manager restores the fragment itself, so adding another
        // would stack a duplicate; the fragment field stays null in that case.
        if (savedInstanceState == null) {
            equipmentInspectionFragment = EquipmentInspectionDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(
                            ARG_EQUIPMENT_INSPECTION_ID,
                            equipmentInspection
                    )
                }
            }

            supportFragmentManager.beginTransaction()
                    .add(R.id.item_detail_container, equipmentInspectionFragment!!)
                    .commit()
        }
    }

    override fun onStop() {
        super.onStop()
        // Runs on every stop, not only on finish, so listeners the fragment needs again must be
        // attached again when it is shown.
        removeAllFirebaseObservers()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes this activity rather than going to a parent activity.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
