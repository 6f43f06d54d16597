/*
 * Hosts PurchaseDetailFragment for one purchase order. The order comes from the intent extra. If
 * no order is passed, a new order is written to the Realtime Database under a freshly pushed key
 * with default fields. The record is then given to the fragment as "item_id" in editable mode. The
 * FAB asks the fragment for a PDF, and subscription changes make the fragment reconfigure its
 * status buttons.
 */
package com.milenia.farmsimple.jobs.purchaseOrders

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityPurchaseOrderDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.jobs.BasicStatus
import com.milenia.farmsimple.models.jobs.PurchaseOrder
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.util.Date

class PurchaseDetailActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {
    private lateinit var binding: ActivityPurchaseOrderDetailBinding
    var record: PurchaseOrder? = null
    private var purchaseFragment: PurchaseDetailFragment? = null

    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPurchaseOrderDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.detailToolbar)
        setActivityTitle("Purchase Order")

        // API 33 added the typed getParcelableExtra overload. Older versions need the deprecated
        // untyped call.
        record = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ARG_PURCHASE_ORDER, PurchaseOrder::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(ARG_PURCHASE_ORDER)
        }

        // If empty create a new empty record and find its key
        if (record == null) {
            // push() creates a unique key on the client, so the id is known before anything is
            // written.
            val ref = db
                .child("subscribers/${GeneralHelper.subscription.id}/purchaseOrders")
                .push()
            val id = ref.key
            // Milliseconds become seconds as a Double, so 1500 ms is stored as 1.5.
            val date = Date().time.toDouble() / 1000
            val item = hashMapOf<String, Any>(
                    "creatorId" to GeneralHelper.user.id,
                    "creatorName" to GeneralHelper.user.name(),
                    "description" to "",
                    "notes" to "",
                    "completedDate" to 0.0,
                    "createdDate" to date,
                    "lastUpdatedDate" to date,
                    "startedDate" to 0.0,
                    "status" to BasicStatus.Raised.ordinal)
            // users maps each user id to a display name, starting with the creator.
            item["users"] = hashMapOf(GeneralHelper.user.id to GeneralHelper.user.name())
            val childUpdates = HashMap<String, Any>()
            // This path is the same node that push() created, so the update writes the item at the
            // new key.
            childUpdates["subscribers/${GeneralHelper.subscription.id}/purchaseOrders/$id"] = item
            // The write is not awaited, so the record below is built from the local map at once.
            db.updateChildren(childUpdates)
            record = PurchaseOrder(id!!, ref.toString(), item)
        }

        binding.fab.setOnClickListener {
            purchaseFragment?.createPdf()
        }

        (supportActionBar)?.setDisplayHomeAsUpEnabled(true)

        // On recreation the FragmentManager restores the fragment itself, so adding it again here
        // would give two copies.
        if (savedInstanceState == null) {
            purchaseFragment = PurchaseDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("item_id", this@PurchaseDetailActivity.record)
                    putBoolean("read_only", false)
                }
            }

            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.item_detail_container, purchaseFragment!!)
                    .commit()
        }
        // Registers this activity so onSubscriptionListener is called and the fragment can refresh
        // its status buttons.
        setSubscriptionListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up navigation simply finishes this activity instead of starting a parent.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSubscriptionListener() {
        purchaseFragment?.configureStatusButtons()
    }

    companion object {
        const val ARG_PURCHASE_ORDER = "purchase_order"
    }
}
