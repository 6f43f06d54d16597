/*
 * Holds one subscription record read from a Firebase Realtime Database snapshot and decides
 * whether it is still active. The secondary constructor fills the fields from a map snapshot,
 * using defaults for missing or mistyped values. update merges a later snapshot, either the whole
 * map or a single child named by its key, and clears temporarilyUnlocked. checkSubscription
 * compares the stored expiry plus a one-day grace period against today, counted in whole days.
 * temporarilyUnlock moves expiry to now, which keeps the check passing for about one more day.
 */
package com.milenia.farmsimple.models

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class Subscription() {
    var id: String = ""
    var productId: String = ""
    var receipt: String = ""
    var provider: Int = SubscriptionProvider.Apple.raw
    /**
     * Seconds since the epoch; it is multiplied by 1000 wherever it becomes a Date.
     */
    var expiry: Long = 0
    var maxUsers: Long = 0
    var betaTester: Boolean = false
    var safetyAccess: Boolean = false
    var snapshotRef: DatabaseReference? = null

    var temporarilyUnlocked: Boolean = false

    constructor(id: String, snapshot: DataSnapshot): this() {
        this.id = id

        this.snapshotRef = snapshot.ref

        val dict = snapshot.value
        if (dict is HashMap<*, *>) {
            this.productId = (dict["productId"] as? String) ?: ""
            this.receipt = (dict["receipt"] as? String) ?: ""
            this.expiry = (dict["expiry"] as? Long) ?: 0
            this.maxUsers = (dict["maxUsers"] as? Long) ?: 0
            // The database holds numbers as Long, so the provider code is narrowed to Int; a
            // missing value falls back to Apple's code.
            this.provider = (dict["provider"] as? Long)?.toInt() ?: SubscriptionProvider.Apple.raw
            this.betaTester = (dict["betaTester"] as? Boolean) ?: false
            this.safetyAccess = (dict["safetyAccess"] as? Boolean) ?: false
        }

        this.temporarilyUnlocked = false
    }

    fun update(snapshot: DataSnapshot) {
        val dict = snapshot.value
        if (dict is HashMap<*, *>) {
            this.productId = dict["productId"] as? String ?: this.productId
            this.receipt = dict["receipt"] as? String ?: this.receipt
            this.expiry = dict["expiry"] as? Long ?: this.expiry
            this.maxUsers = dict["maxUsers"] as? Long ?: this.maxUsers
            this.provider = (dict["provider"] as? Long)?.toInt() ?: this.provider
        } else {
            // A single-child snapshot's key names the field to change. Unknown keys are ignored,
            // and a value of the wrong type throws ClassCastException.
            snapshot.key?.let {
                when (it) {
                    "productId" -> productId = snapshot.value as String
                    "receipt" -> receipt = snapshot.value as String
                    "expiry" -> expiry = snapshot.value as Long
                    "maxUsers" -> maxUsers = snapshot.value as Long
                    "provider" -> provider = (snapshot.value as Long).toInt()
                }
            }
        }

        this.temporarilyUnlocked = false
    }

    /**
     * A code that matches no provider falls back to Apple.
     */
    fun provider(): SubscriptionProvider = SubscriptionProvider.valueOf(provider) ?: SubscriptionProvider.Apple

    fun checkSubscription(): Boolean {
        return checkSubscriptionExpiry()
    }

    private fun checkSubscriptionExpiry(gracePeriod: Int = 1): Boolean {
        // An empty productId always counts as inactive, whatever the expiry.
        if (productId.isNotEmpty()) {
            var expiryDate = Date(expiry * 1000)

            if (gracePeriod > 0) {
                val calendar = Calendar.getInstance()
                calendar.time = expiryDate
                calendar.add(Calendar.DATE, gracePeriod)
                expiryDate = calendar.time
            }

            // Integer division by 86400000 ms turns both times into whole UTC day numbers. For
            // example, an expiry on day 100 plus one grace day gives 101: today 101 gives diff 0
            // and passes, while today 102 fails.
            val currentDate = Date().time / 86400000
            val expiryDateDays = expiryDate.time / 86400000
            val diff = currentDate - expiryDateDays
            return diff <= 0
        }
        return false
    }

    fun getSubscriptionExpiry(): String {
        return if (expiry > 0) {
            DateFormat.getDateInstance(DateFormat.LONG).format(Date(expiry * 1000))
        } else {
            "None"
        }
    }

    /**
     * Sets expiry to the current time in seconds. With the grace day, the check passes through the
     * following day.
     */
    fun temporarilyUnlock() {
        this.expiry = Date().time / 1000
        this.temporarilyUnlocked = true
    }
}
