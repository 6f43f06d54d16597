/*
 * Shows the detail screen for one cultivar total. It reads the CultivarTotal and a read-only flag
 * from the launching intent and, on first creation only, adds a CultivarTotalDetailFragment that
 * carries both of them into item_detail_container. After the activity is recreated, the fragment
 * manager restores that fragment and the activity only looks it up again. The floating action
 * button asks the fragment to create a PDF, and Up navigation finishes the activity.
 */
package com.milenia.farmsimple.inventory.grain

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityGrainDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.CultivarTotal

class CultivarTotalDetailActivity : BaseActivity(),
    BaseActivity.OnSubscriptionListener {

    private lateinit var binding: ActivityGrainDetailBinding

    private var cultivarTotal : CultivarTotal? = null

    private var cultivarTotalFragment : CultivarTotalDetailFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGrainDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.detailToolbar)

        // On API 33 and above the typed overload is used, and older versions fall back to the
        // deprecated untyped one. Either way the result is null when the extra is missing.
        cultivarTotal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                ARG_CULTIVAR_TOTAL,
                CultivarTotal::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(ARG_CULTIVAR_TOTAL)
        }
        // Defaults to false, so the screen is editable unless the caller asks otherwise.
        val readOnly = intent.getBooleanExtra(ARG_READ_ONLY, false)

        this.setActivityTitle("Cultivar Total")

        // If the field is still null, the fragment is looked up in the container. If no detail
        // fragment is there, the click does nothing.
        binding.fab.setOnClickListener {
            cultivarTotalFragment = cultivarTotalFragment ?: supportFragmentManager
                .findFragmentById(R.id.item_detail_container) as? CultivarTotalDetailFragment
            cultivarTotalFragment?.createPdf()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Adding the fragment only on a fresh start stops a second copy being stacked over the
        // restored one.
        if (savedInstanceState == null) {
            cultivarTotalFragment = CultivarTotalDetailFragment()
            val bundle = Bundle()
            // The fragment receives the total and the flag under these keys, which differ from the
            // intent keys.
            bundle.putParcelable("item_id", cultivarTotal)
            bundle.putBoolean("read_only", readOnly)
            cultivarTotalFragment!!.arguments = bundle
            supportFragmentManager.beginTransaction()
                .add(R.id.item_detail_container, cultivarTotalFragment!!)
                .commit()
        } else {
            cultivarTotalFragment = supportFragmentManager
                .findFragmentById(R.id.item_detail_container) as? CultivarTotalDetailFragment
        }
        // The activity registers itself as the subscription listener, and its callback does
        // nothing.
        this.setSubscriptionListener(this)
    }



    override fun onSubscriptionListener() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Up finishes the activity, and the item is still passed to the superclass.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val ARG_CULTIVAR_TOTAL = "cultivar_total"
        const val ARG_READ_ONLY      = "read_only"
    }
}
