/*
 * Shows the user's subscription state. onCreate shows one tier panel, chosen from the product
 * identifier in GeneralHelper.subscription, and then branches on the user's permissions. Owners go
 * through showSubscriptionDetails, which fills the header texts, shows either one provider note or
 * the not-subscribed panel, and wires the two legal-page buttons. The activity registers itself as
 * subscription listener only from inside showSubscriptionDetails. After that, each
 * onSubscriptionListener call rebuilds the owner panel from the current subscription values.
 */
package com.milenia.farmsimple.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.SubscriptionProvider
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.ProductType

class SubscriptionActivity : BaseActivity(), BaseActivity.OnSubscriptionListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        setupActionBar()
        setActivityTitle("Subscription")

        // All five tier panels are hidden first, so the when below leaves exactly one visible
        // whatever the layout's defaults are.
        findViewById<View>(R.id.no_active_sub_view).visibility = View.GONE
        findViewById<View>(R.id.basic_active_sub_view).visibility = View.GONE
        findViewById<View>(R.id.cropping_active_sub_view).visibility = View.GONE
        findViewById<View>(R.id.standard_active_sub_view).visibility = View.GONE
        findViewById<View>(R.id.enterprise_active_sub_view).visibility = View.GONE

        // Any product type other than the four listed, such as ProductType.None, falls through to
        // the no-active-subscription panel.
        when(ProductType.fromProductIdentifier(GeneralHelper.subscription.productId)) {
            ProductType.StandardSub -> { findViewById<View>(R.id.standard_active_sub_view).visibility = View.VISIBLE }
            ProductType.EnterpriseSub -> { findViewById<View>(R.id.enterprise_active_sub_view).visibility = View.VISIBLE }
            ProductType.BasicMonthly -> { findViewById<View>(R.id.basic_active_sub_view).visibility = View.VISIBLE }
            ProductType.CroppingMonthly -> { findViewById<View>(R.id.cropping_active_sub_view).visibility = View.VISIBLE }
            else -> { findViewById<View>(R.id.no_active_sub_view).visibility = View.VISIBLE }
        }

        if (GeneralHelper.user.permissions() == FsUserPermissions.Owner) {
            // The owner panel is hidden here and then made visible again by
            // showSubscriptionDetails, which fills its content.
            findViewById<View>(R.id.subs_admin_standard_user_view).visibility = View.GONE
            findViewById<View>(R.id.subs_owner_view).visibility = View.GONE
            showSubscriptionDetails()
        } else {
            // Non owners cannot do anything except see their subscription level
            findViewById<View>(R.id.subs_admin_standard_user_view).visibility = View.VISIBLE
            findViewById<View>(R.id.subs_owner_view).visibility = View.GONE
        }
    }

    /**
     * supportActionBar is null when the activity's theme has no action bar, and in that case no up
     * arrow is shown.
     */
    private fun setupActionBar() {
        val supportActionBar = this.supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the activity, but the item is still passed to super, whose return
        // value becomes the result.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the owner panel from GeneralHelper.subscription. When checkSubscription() passes, the
     * header shows the product name, user limit and renewal text, and exactly one of the three
     * provider notes is shown. Otherwise the header reads as ProductType.None, the detail lines
     * and notes are hidden, and the not-subscribed panel is shown. It runs again on every
     * onSubscriptionListener call, so both branches set each view they touch instead of relying on
     * earlier state.
     */
    fun showSubscriptionDetails() {
        findViewById<View>(R.id.subs_owner_view).visibility = View.VISIBLE
        if (GeneralHelper.subscription.checkSubscription()) {
            findViewById<TextView>(R.id.subs_type_header_text_view).text = ProductType.fromProductIdentifier(GeneralHelper.subscription.productId).string()
            findViewById<TextView>(R.id.subs_max_users_header_text_view).also {
                // A negative limit means no cap: maxUsers -1 shows "Unlimited Users", while 0
                // still shows "Max Users: 0".
                if (GeneralHelper.subscription.maxUsers >= 0L) it.text = "Max Users: ${GeneralHelper.subscription.maxUsers}" else it.text = "Unlimited Users"
                it.visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.subs_expiry_header_text_view).also {
                // A temporarily unlocked subscription has no renewal line, so the text is blanked
                // but the view stays visible.
                if (GeneralHelper.subscription.temporarilyUnlocked) it.text = ""
                else it.text = "Renews: ${GeneralHelper.subscription.getSubscriptionExpiry()}"
                it.visibility = View.VISIBLE
            }
            findViewById<LinearLayout>(R.id.subs_not_subscribed_view).visibility = View.GONE
            // Apple and MileNia each have their own note. Every other provider gets the Google
            // note.
            when (GeneralHelper.subscription.provider()) {
                SubscriptionProvider.Apple -> {
                    findViewById<LinearLayout>(R.id.subs_handled_by_apple_view).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.subs_handled_by_google_view).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.subs_handled_by_milenia_view).visibility = View.GONE
                }
                SubscriptionProvider.MileNia -> {
                    findViewById<LinearLayout>(R.id.subs_handled_by_apple_view).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.subs_handled_by_google_view).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.subs_handled_by_milenia_view).visibility = View.VISIBLE
                }
                else -> {
                    findViewById<LinearLayout>(R.id.subs_handled_by_apple_view).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.subs_handled_by_google_view).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.subs_handled_by_milenia_view).visibility = View.GONE
                }
            }
        } else {
            findViewById<TextView>(R.id.subs_type_header_text_view).text = ProductType.None.string()
            findViewById<TextView>(R.id.subs_max_users_header_text_view).visibility = View.GONE
            findViewById<TextView>(R.id.subs_expiry_header_text_view).visibility = View.GONE
            findViewById<LinearLayout>(R.id.subs_handled_by_apple_view).visibility = View.GONE
            findViewById<LinearLayout>(R.id.subs_handled_by_google_view).visibility = View.GONE
            findViewById<LinearLayout>(R.id.subs_handled_by_milenia_view).visibility = View.GONE
            findViewById<LinearLayout>(R.id.subs_not_subscribed_view).visibility = View.VISIBLE
        }

        // setOnClickListener replaces any earlier listener, so repeated calls leave one handler
        // per button. Each button opens its page with ACTION_VIEW in whatever app handles web
        // links.
        findViewById<Button>(R.id.terms_of_use_button).setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/terms-of-use"))
            this@SubscriptionActivity.startActivity(browserIntent)
        }

        findViewById<Button>(R.id.privacy_policy_button).setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/privacy-policy"))
            this@SubscriptionActivity.startActivity(browserIntent)
        }

        // Registration happens only here, so only screens that reached the owner branch are
        // refreshed through onSubscriptionListener.
        setSubscriptionListener(this)
    }

    /**
     * Rebuilds only the owner panel for a change reported by the base activity; the tier panel
     * chosen in onCreate is not recomputed.
     */
    override fun onSubscriptionListener() {
        showSubscriptionDetails()
    }
}
