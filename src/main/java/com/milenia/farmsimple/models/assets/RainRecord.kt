/*
 * Models one rainfall reading linked to a gauge by gaugeID, loaded from a Firebase Realtime
 * Database snapshot, refreshed from later snapshots and parcelled between Android components. Its
 * database url lets update push changed fields back to the record's node. The amount is read as
 * millimetres: rainUnits holds a RainUnits ordinal that decides only whether rainAmount converts
 * it to inches, while rainAmountIcon buckets the raw amount. The date text is handed to
 * GeneralHelper for both its display and numeric forms.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import kotlin.math.roundToInt

class RainRecord : Parcelable {

    constructor()

    constructor(parcel: Parcel) {
        // Field order must match writeToParcel: id, date, gaugeID, amount, rainUnits, url.
        id = parcel.readString() ?: ""
        date = parcel.readString() ?: ""
        gaugeID = parcel.readString() ?: ""
        amount = parcel.readDouble()
        rainUnits = parcel.readInt()
        url = parcel.readString() ?: ""
    }

    constructor(id: String, snapshot: DataSnapshot) {
        this.id = id
        url = snapshot.ref.toString()
        when (snapshot.value) {
            is HashMap<*, *> -> {
                val data = snapshot.value as HashMap<String, Any>
                date = if (data["date"] is String) data["date"] as String else ""
                // The database key is gaugeId while the field is gaugeID, and the constructor and
                // both update paths all use the gaugeId key.
                gaugeID = if (data["gaugeId"] is String) data["gaugeId"] as String else ""
                amount = when (data["amount"]) {
                    is Double -> data["amount"] as Double
                    is Long -> (data["amount"] as Long).toDouble()
                    else -> 0.0
                }
                // The database hands integers back as Long, so a stored 1 arrives as a Long and
                // becomes the Int ordinal of Inches, while a missing value defaults to
                // millimetres.
                rainUnits = when (data["rainUnits"]) {
                    is Long -> (data["rainUnits"] as Long).toInt()
                    is Int -> data["rainUnits"] as Int
                    else -> RainUnits.Millimetres.ordinal
                }
            }
        }
    }

    var id = ""
    var date = ""
    var gaugeID = ""
    /**
     * Holds the RainUnits ordinal as a plain integer; rainUnits() maps it back to the enum,
     * falling back to Millimetres for unknown numbers.
     */
    var rainUnits = RainUnits.Millimetres.ordinal
    var url = ""
    var amount: Double = 0.0


    // Parcelable ------------------------------------------------------------------------------------------------------
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(date)
        parcel.writeString(gaugeID)
        parcel.writeDouble(amount)
        parcel.writeInt(rainUnits)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Companion -------------------------------------------------------------------------------------------------------
    companion object CREATOR : Parcelable.Creator<RainRecord> {
        override fun createFromParcel(parcel: Parcel): RainRecord {
            return RainRecord(parcel)
        }

        override fun newArray(size: Int): Array<RainRecord?> {
            return arrayOfNulls(size)
        }
    }
    // Mutators --------------------------------------------------------------------------------------------------------
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        // Missing or mistyped fields keep their current values, so a partial map changes only the
        // fields it carries.
        when (snapshot.value) {
            is HashMap<*, *> -> {
                val data = snapshot.value as HashMap<String, Any>
                date = if (data["date"] is String) data["date"] as String else date
                gaugeID = if (data["gaugeId"] is String) data["gaugeId"] as String else gaugeID
                amount = when (data["amount"]) {
                    is Double -> data["amount"] as Double
                    is Long -> (data["amount"] as Long).toDouble()
                    else -> amount
                }
                rainUnits = when (data["rainUnits"]) {
                    is Long -> (data["rainUnits"] as Long).toInt()
                    is Int -> data["rainUnits"] as Int
                    else -> rainUnits
                }
            }
            else -> {
                // A non-map snapshot is read as one field named by its key, and a key outside
                // these four changes nothing.
                if(snapshot.key ==  "date" && snapshot.value is String)
                    date = snapshot.value as String
                if(snapshot.key ==  "gaugeId" && snapshot.value is String)
                    gaugeID = snapshot.value as String
                if(snapshot.key == "amount")
                    amount = when (snapshot.value) {
                        is Double -> snapshot.value as Double
                        is Long -> (snapshot.value as Long).toDouble()
                        else -> amount
                    }
                if(snapshot.key == "rainUnits")
                    rainUnits = when (snapshot.value) {
                        is Long -> (snapshot.value as Long).toInt()
                        is Int -> snapshot.value as Int
                        else -> rainUnits
                    }
            }
        }
    }

    fun update(updates: HashMap<String, Any>) {
        // Only exact types are applied locally: amount must be a Double and rainUnits an Int, so
        // an amount of Long 5 is skipped here, though the whole map is still written to the
        // database when url is set.
        if(updates.isNotEmpty()) {
            if (updates["date"] is String) date = updates["date"] as String
            if (updates["gaugeId"] is String) gaugeID = updates["gaugeId"] as String
            if (updates["amount"] is Double) amount = updates["amount"] as Double
            if (updates["rainUnits"] is Int) rainUnits = updates["rainUnits"] as Int
        }
        if(url.isNotEmpty()){
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates as Map<String, Any>)
        }
    }

    // Accessors -------------------------------------------------------------------------------------------------------
    fun icon(): Int {
        return R.drawable.ic_rain_record
    }

    fun rainUnits(): RainUnits {
        // An out-of-range ordinal such as 7 makes valueOf return null, which falls back to
        // Millimetres.
        return RainUnits.valueOf(rainUnits) ?: RainUnits.Millimetres
    }

    fun rainAmountIcon(): Int {
        // Buckets use the stored amount without unit conversion, and each bound is exclusive: 16.0
        // gives the light icon while 16.1 gives the moderate one.
        return when {
            amount > 128.0 -> R.drawable.ic_rain_torrential
            amount > 64.0 -> R.drawable.ic_rain_heavy
            amount > 32.0 -> R.drawable.ic_rain_mod_heavy
            amount > 16.0 -> R.drawable.ic_rain_moderate
            amount > 4.0 -> R.drawable.ic_rain_light
            else -> R.drawable.ic_rain_min
        }
    }

    fun rainAmount(): Double {
        // Inches come from dividing by 25.4 and rounding to two decimals: 10.0 gives 0.3937, times
        // 100 is 39.37, which rounds to 39, and 39 / 100.0 is 0.39.
        return if (rainUnits() == RainUnits.Millimetres)
            amount
        else {
            ((amount / 25.4)*100).roundToInt()/100.0
        }
    }



    fun rainUnitsString(): String {
        return rainUnits().string()
    }

    fun dateString(): String {
        return GeneralHelper.stringDateToString(date)
    }

    fun dateDouble(): Double {
        return GeneralHelper.stringDateToDouble(date)
    }


}
