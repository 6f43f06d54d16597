/*
 * Models a grain cultivar: its name, grain weight, display colour, a fixed list of quality traits
 * with per-trait visibility flags, and its varieties. A cultivar is usually built from a Firebase
 * snapshot, which also records the node's reference URL. update then applies a change map locally
 * and writes the same map back to that URL. Parcelable support carries the whole object through a
 * Parcel, and the companion builds selection lists that can lead with Empty and Fallow placeholder
 * entries.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

class Cultivar() : Parcelable {
    var id          = ""
    var name        = ""
    /**
     * Fallback weight; the snapshot constructor also uses -1.0 when the stored value is missing or
     * is neither a Long nor a Double.
     */
    var grainWeight = -1.0
    var colourRgb   = 0xB15928

    /**
     * Every new cultivar starts with one trait per listed type, all hidden. The snapshot and
     * update code address this list by position, so a numeric key such as "4" refers to the fifth
     * entry here, and reordering the list changes which trait each stored key controls.
     */
    var traits      = arrayListOf(
        CultivarTrait(CultivarTraitType.DefectiveGrains),
        CultivarTrait(CultivarTraitType.ForeignMaterial),
        CultivarTrait(CultivarTraitType.HeatDamage),
        CultivarTrait(CultivarTraitType.Impurities),

        CultivarTrait(CultivarTraitType.Moisture),
        CultivarTrait(CultivarTraitType.Oil),
        CultivarTrait(CultivarTraitType.Protein),
        CultivarTrait(CultivarTraitType.Purity),

        CultivarTrait(CultivarTraitType.Screenings),
        CultivarTrait(CultivarTraitType.TestWeight),
        CultivarTrait(CultivarTraitType.TotalDamage),
        CultivarTrait(CultivarTraitType.UnmillableMaterial),

        CultivarTrait(CultivarTraitType.VitreousKernels),
        CultivarTrait(CultivarTraitType.Grade),
        CultivarTrait(CultivarTraitType.Retention),
        CultivarTrait(CultivarTraitType.ScaleReading),
        CultivarTrait(CultivarTraitType.FallingNumbers)
    )

    var varieties = arrayListOf<CultivarVariety>()
    /**
     * Firebase reference URL of this cultivar's node; it is set only by the snapshot constructor,
     * and update writes to the database only when it is non-empty.
     */
    var url = ""

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one must be
     * mirrored in the other.
     */
    constructor(parcel: Parcel) : this() {
        id          = parcel.readString() ?: ""
        name        = parcel.readString() ?: ""
        grainWeight = parcel.readDouble()
        colourRgb   = parcel.readInt()
        traits      = parcel.readArrayList(CultivarTrait::class.java.classLoader) as ArrayList<CultivarTrait>
        varieties   = parcel.readArrayList(CultivarVariety::class.java.classLoader) as ArrayList<CultivarVariety>
        url         = parcel.readString() ?: ""
    }

    /**
     * Named fields are read with type checks and fall back to their defaults, and every Boolean
     * entry keyed by a trait index sets that trait's visibility. If the snapshot value is not a
     * map, every field except id and url keeps its default.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id

        // Save the Firebase reference path for future updates
        url = snapshot.ref.toString()

        // Load the stored values
        val values = snapshot.value
        if (values is HashMap<*, *>) {
            // Load the name
            name = when (values["name"]) {
                is String   -> values["name"] as String
                else        -> ""
            }

            // Load the grain weight
            grainWeight = when (values["grainWeight"]) {
                is Long   -> (values["grainWeight"] as Long).toDouble()
                is Double -> (values["grainWeight"] as Double)
                else      -> -1.0
            }

            // Load the colour
            colourRgb = when (values["colourRgb"]) {
                is Long   -> (values["colourRgb"] as Long).toInt()
                is Int    -> (values["colourRgb"] as Int)
                else      -> 0xB15928
            }

            // Load the varieties
            when (values["varieties"]) {
                is HashMap<*, *> -> {
                    val varieties = values["varieties"] as HashMap<*, *>
                    // Stored varieties replace the current list; entries whose key or value is not
                    // a String are skipped.
                    this.varieties.clear()
                    varieties.forEach {
                        if (it.key is String && it.value is String)
                            this.varieties.add(
                                CultivarVariety(it.key.toString(), it.value as String)
                            )
                    }
                }
            }

            // Load the show values for all traits
            traits.forEach {
                // All traits are hidden first, so only traits with a stored true flag end up
                // shown, and a trait absent from the node stays hidden.
                it.show = false
            }

            values.forEach { trait ->
                if (trait.key is String && trait.value is Boolean) {
                    // Boolean entries sit beside the named fields and use the trait index as key;
                    // for example "3" mapped to true shows traits[3], while an index at or past
                    // numTraits is ignored.
                    val traitId = trait.key.toString().toInt()
                    if (traitId < CultivarTraitType.numTraits()) traits[traitId].show =
                        trait.value as Boolean
                }
            }
        }
    }

    /**
     * Applies only recognised keys with matching value types to the local fields, then passes the
     * whole map unchanged to updateChildren at the stored URL, so local and stored values receive
     * the same changes.
     */
    fun update(updates: HashMap<String, Any>) {
        if (updates.isNotEmpty()) {
            // Update the name
            when (updates["name"]) {
                is String -> name = updates["name"] as String
            }

            // Update the grain weight
            when (updates["grainWeight"]) {
                is Long   -> grainWeight = (updates["grainWeight"] as Long).toDouble()
                is Double -> grainWeight = (updates["grainWeight"] as Double)
            }

            // Update the colour
            when (updates["colourRgb"]) {
                is Long -> colourRgb = (updates["colourRgb"] as Long).toInt()
                is Int  -> colourRgb =  updates["colourRgb"] as Int
            }

            // Update the Traits
            updates.forEach { trait ->
                if (trait.value is Boolean) {
                    // Any Boolean value is treated as a trait flag keyed by its index, as in the
                    // snapshot constructor.
                    val traitId = trait.key.toInt()
                    if (traitId < CultivarTraitType.numTraits()) traits[traitId].show =
                        trait.value as Boolean
                }
            }
        }

        // Without a URL, as with the Empty and Fallow placeholders, only the local fields change.
        if (url.isNotEmpty())
            FirebaseDatabase
                .getInstance()
                .getReferenceFromUrl(url)
                .updateChildren(
                    updates as Map<String, Any>
                )
    }

    /**
     * Joins variety names with the default ", " separator; for example, varieties named A and B
     * give "A, B".
     */
    fun getVarietyNames(): String {
        val result = arrayListOf<String>()
        varieties.forEach {
            result.add(it.name)
        }
        return result.joinToString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here defines the parcel layout; traits and varieties are written as lists of
     * their own Parcelable elements.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeDouble(grainWeight)
        parcel.writeInt(colourRgb)
        parcel.writeList(traits)
        parcel.writeList(varieties)
        parcel.writeString(url)
    }

    companion object CREATOR : Parcelable.Creator<Cultivar> {
        override fun createFromParcel(parcel: Parcel): Cultivar {
            return Cultivar(parcel)
        }

        override fun newArray(size: Int): Array<Cultivar?> {
            return arrayOfNulls(size)
        }

        /**
         * Fixed id given to the Fallow placeholder built by getCultivars.
         */
        fun getFallowId() : String {
            return "fallowCultivar"
        }

        fun getEmptyId() : String {
            return "emptyCultivar"
        }

        /**
         * Returns a new list that starts with the Empty placeholder and then Fallow, each only
         * when its flag is set, followed by the cultivars held in GeneralHelper. For example, both
         * flags true with three stored cultivars gives five entries. The placeholders keep their
         * default fields and an empty URL.
         */
        fun getCultivars(withEmpty: Boolean, withFallow: Boolean) : ArrayList<Cultivar> {
            val result = arrayListOf<Cultivar>()

            if (withEmpty) {
                result.add(
                    Cultivar().apply {
                        id = getEmptyId()
                        name = "Empty"
                    }
                )
            }

            if (withFallow) {
                result.add(
                    Cultivar().apply {
                        id = getFallowId()
                        name = "Fallow"
                    }
                )
            }

            result.addAll(
                GeneralHelper.cultivars
            )

            return result
        }
    }
}
