/*
 * Models a farm record built either from a Realtime Database snapshot or from an Android Parcel.
 * It holds the farm's address fields and in-memory lists of its assets, and it pushes field edits
 * back to the database node stored in url. The snapshot constructor reads only the scalar fields
 * and the child counts of paddocks, fuel tanks and silos, leaving every asset list empty. The add
 * methods then fill those lists one entry at a time, replacing any entry with the same id. The
 * address getters compact the four raw address lines so that blank lines are skipped and later
 * lines move up.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

@Suppress("unused")
class Farm() : Parcelable {
    var id: String = ""
    var name: String = ""
    var streetLine1: String = ""
    var streetLine2: String = ""
    var suburb: String = ""
    var postcode: String = ""
    var state: String = ""
    var country: String = ""
    var paddocks: ArrayList<Paddock> = ArrayList()
    var fuelTanks: ArrayList<FuelTank> = ArrayList()
    var silos: ArrayList<Silo> = ArrayList()
    var chemicalDepots: ArrayList<ChemicalDepot> = ArrayList()
    var waterStorageSites: ArrayList<WaterStorage> = ArrayList()
    var weatherStations: ArrayList<WeatherStation> = ArrayList()
    /**
     * Both constructors set these flags to true, and nothing in this class reads or clears them.
     */
    var paddocksInitialLoad = true
    var silosInitialLoad = true
    var fuelTanksInitialLoad = true
    private var chemicalDepotsInitialLoad = true
    private var waterStorageSitesInitialLoad = true
    private var weatherStationsInitialLoad = true
    var url: String = ""
    var archived = false
    /**
     * These counts come from the number of database children and can differ from the size of the
     * matching list, which starts empty and is filled separately.
     */
    var numPaddocks = 0
    var numFuelTanks = 0
    var numSilos = 0

    /**
     * Fields are read in exactly the order writeToParcel writes them: id, the archived byte, the
     * address strings, the three counts, the six lists, then url. A change on one side must be
     * mirrored on the other, or values land in the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        archived = parcel.readByte().toInt() != 0
        name = parcel.readString() ?: ""
        streetLine1 = parcel.readString() ?: ""
        streetLine2 = parcel.readString() ?: ""
        suburb = parcel.readString() ?: ""
        postcode = parcel.readString() ?: ""
        state = parcel.readString() ?: ""
        country = parcel.readString() ?: ""
        numPaddocks = parcel.readInt()
        numFuelTanks = parcel.readInt()
        numSilos = parcel.readInt()
        // readArrayList needs each element class's loader to rebuild the asset objects, and the
        // unchecked cast assumes the list holds only that asset type.
        paddocks = parcel.readArrayList(Paddock::class.java.classLoader) as ArrayList<Paddock>
        fuelTanks = parcel.readArrayList(FuelTank::class.java.classLoader) as ArrayList<FuelTank>
        silos = parcel.readArrayList(Silo::class.java.classLoader) as ArrayList<Silo>
        chemicalDepots = parcel.readArrayList(ChemicalDepot::class.java.classLoader) as ArrayList<ChemicalDepot>
        waterStorageSites = parcel.readArrayList(WaterStorage::class.java.classLoader) as ArrayList<WaterStorage>
        weatherStations = parcel.readArrayList(WeatherStation::class.java.classLoader) as ArrayList<WeatherStation>
        // The flags are not parceled, so a restored farm always starts with every flag set to
        // true.
        paddocksInitialLoad = true
        silosInitialLoad = true
        fuelTanksInitialLoad = true
        chemicalDepotsInitialLoad = true
        waterStorageSitesInitialLoad = true
        weatherStationsInitialLoad = true
        url = parcel.readString() ?: ""
    }

    /**
     * The id is passed in separately rather than taken from the snapshot key. url is the string
     * form of the snapshot's reference, and update later uses it to find this node.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {

        this.id = id
        url = snapshot.ref.toString()

        // use the data snapshot to initialise the Farm instance
        if (snapshot.value is HashMap<*, *>) {
            // get farm info
            val data = snapshot.value as HashMap<*, *>
            // Missing or wrongly typed values fall back to false or an empty string instead of
            // throwing. If the snapshot value is not a map at all, every field keeps its default
            // and the counts stay 0.
            archived = (data["archived"] as? Boolean) ?: false
            name = (data["name"] as? String) ?: ""
            streetLine1 = (data["streetLine1"] as? String) ?: ""
            streetLine2 = (data["streetLine2"] as? String) ?: ""
            suburb = (data["suburb"] as? String) ?: ""
            postcode = (data["postcode"] as? String) ?: ""
            state = (data["state"] as? String) ?: ""
            country = (data["country"] as? String) ?: ""
            // get the number of paddocks, fuel tanks and silos
            if (snapshot.hasChild("paddocks")) {
                // Only the number of direct children is taken here, and the asset data itself is
                // not parsed. The lists cleared below therefore stay empty until the add methods
                // run.
                numPaddocks = snapshot.child("paddocks").childrenCount.toInt()
            }
            if (snapshot.hasChild("fuelTanks")) {
                numFuelTanks = snapshot.child("fuelTanks").childrenCount.toInt()
            }
            if (snapshot.hasChild("silos")) {
                numSilos = snapshot.child("silos").childrenCount.toInt()
            }
        }
        // ensure lists are empty
        paddocks.clear()
        fuelTanks.clear()
        silos.clear()
        chemicalDepots.clear()
        waterStorageSites.clear()
        weatherStations.clear()
        paddocksInitialLoad = true
        silosInitialLoad = true
        fuelTanksInitialLoad = true
        chemicalDepotsInitialLoad = true
        waterStorageSitesInitialLoad = true
        weatherStationsInitialLoad = true
    }

    /**
     * Each recognised key whose value has the expected type is applied to the local field; unknown
     * keys and wrong types are skipped. The whole map is then sent unchanged to the database. For
     * example, {"name": "North", "archived": "yes"} sets name locally and leaves archived alone,
     * but both keys are still written remotely. When url is empty, only the local fields change.
     */
    fun update(updates: HashMap<String, Any>) {
        // update the model
        if (updates.isNotEmpty()) {
            updates["archived"]?.let {
                if (it is Boolean) {
                    archived = it
                }
            }
            updates["name"]?.let {
                if (it is String) {
                    name = it
                }
            }
            updates["streetLine1"]?.let {
                if (it is String) {
                    streetLine1 = it
                }
            }
            updates["streetLine2"]?.let {
                if (it is String) {
                    streetLine2 = it
                }
            }
            updates["suburb"]?.let {
                if (it is String) {
                    suburb = it
                }
            }
            updates["postcode"]?.let {
                if (it is String) {
                    postcode = it
                }
            }
            updates["state"]?.let {
                if (it is String) {
                    state = it
                }
            }
            updates["country"]?.let {
                if (it is String) {
                    country = it
                }
            }
        }
        // update database
        if (url.isNotEmpty()) {
            val database = FirebaseDatabase.getInstance()
            // No completion listener is attached, so this returns before the write finishes.
            database.getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * Snapshots whose value is not a map are ignored. Otherwise a Paddock is built from the
     * snapshot and either appended or swapped in for the existing entry with the same id, so
     * repeated events for one key never create duplicates.
     */
    fun addPaddock(snapshot: DataSnapshot) {
        // add a paddock to the list; uses the same id as the asset in the database
        if (snapshot.value is HashMap<*, *>) {
            // A snapshot key is null only for the database root, and !! throws in that case.
            val key = snapshot.key!!
            val index = paddocks.indexOfFirst { it.id == key }
            if (index == -1) {
                paddocks.add(Paddock(key, snapshot))
            }
            else {
                paddocks[index] = Paddock(key, snapshot)
            }
        }
    }

    /**
     * Uses the same by-id insert-or-replace as addPaddock, for silos.
     */
    fun addSilo(snapshot: DataSnapshot) {
        // add a silo to the list; uses the same id as the asset in the database
        if (snapshot.value is HashMap<*, *>) {
            val key = snapshot.key!!
            val index = silos.indexOfFirst { it.id == key }
            if (index == -1) {
                silos.add(Silo(key, snapshot))
            }
            else {
                silos[index] = Silo(key, snapshot)
            }
        }
    }

    /**
     * Uses the same by-id insert-or-replace as addPaddock, for fuel tanks.
     */
    fun addFuelTank(snapshot: DataSnapshot) {
        // add a fuel tank to the list; uses the same id as the asset in the database
        if (snapshot.value is HashMap<*, *>) {
            val key = snapshot.key!!
            val index = fuelTanks.indexOfFirst { it.id == key }
            if (index == -1) {
                fuelTanks.add(FuelTank(key, snapshot))
            }
            else {
                fuelTanks[index] = FuelTank(key, snapshot)
            }
        }
    }

    /**
     * Inserts or replaces by id using an object the caller has already built. No type check on a
     * snapshot happens here, and the caller's own instance is stored, so later changes to it show
     * up in this list.
     */
    fun addChemicalDepot(chemicalDepot: ChemicalDepot) {
        // add a chemical depot to the list
        val index = chemicalDepots.indexOfFirst { it.id == chemicalDepot.id }
        if (index == -1) {
            chemicalDepots.add(chemicalDepot)
        }
        else {
            chemicalDepots[index] = chemicalDepot
        }
    }

    /**
     * Uses the same by-id insert-or-replace as addChemicalDepot, with the branches in the opposite
     * order.
     */
    fun addWaterStorageSite(waterStorage: WaterStorage) {
        // add a water storage site to the list
        val index = waterStorageSites.indexOfFirst { it.id == waterStorage.id }
        if (index > -1) {
            waterStorageSites[index] = waterStorage
        }
        else {
            waterStorageSites.add(waterStorage)
        }
    }

    fun addWeatherStation(weatherStation: WeatherStation) {
        // add a weather station to the list
        val index = weatherStations.indexOfFirst { it.id == weatherStation.id }
        if (index > -1) {
            weatherStations[index] = weatherStation
        }
        else {
            weatherStations.add(weatherStation)
        }
    }

    /**
     * Returns true when any of the four raw lines has text. When it returns false, all four
     * getAddressLine methods return empty strings.
     */
    fun addressSpecified(): Boolean {
        return (rawAddressLine1().isNotEmpty() || rawAddressLine2().isNotEmpty() ||
                rawAddressLine3().isNotEmpty() || rawAddressLine4().isNotEmpty())
    }

    /**
     * Returns the first non-empty raw line, falling through to country even when country is blank.
     */
    fun getAddressLine1(): String {
        return when {
            rawAddressLine1().isNotEmpty() -> { rawAddressLine1() }
            rawAddressLine2().isNotEmpty() -> { rawAddressLine2() }
            rawAddressLine3().isNotEmpty() -> { rawAddressLine3() }
            else -> { rawAddressLine4() }
        }
    }

    fun getAddressLine2(): String {
        return when {
            rawAddressLine1().isNotEmpty() -> {
                when {
                    rawAddressLine2().isNotEmpty() -> { rawAddressLine2() }
                    rawAddressLine3().isNotEmpty() -> { rawAddressLine3() }
                    else -> { rawAddressLine4() }
                }
            }
            rawAddressLine2().isNotEmpty() -> {
                when {
                    rawAddressLine3().isNotEmpty() -> { rawAddressLine3() }
                    else -> { rawAddressLine4() }
                }
            }
            rawAddressLine3().isNotEmpty() -> { rawAddressLine4() }
            else -> { "" }
        }
    }

    fun getAddressLine3(): String {
        if (rawAddressLine1().isNotEmpty()) {
            if (rawAddressLine2().isNotEmpty()) {
                return when {
                    rawAddressLine3().isNotEmpty() -> { rawAddressLine3() }
                    else -> { rawAddressLine4() }
                }
            }
            else {
                if (rawAddressLine3().isNotEmpty()) {
                    return rawAddressLine4()
                }
            }
        }
        else {
            if (rawAddressLine2().isNotEmpty()) {
                if (rawAddressLine3().isNotEmpty()) {
                    return rawAddressLine4()
                }
            }
        }
        return ""
    }

    /**
     * Returns country only when all three earlier raw lines are non-empty, that is, for a full
     * four-line address.
     */
    fun getAddressLine4(): String {
        if (rawAddressLine1().isNotEmpty()) {
            if (rawAddressLine2().isNotEmpty()) {
                if (rawAddressLine3().isNotEmpty()) {
                    return rawAddressLine4()
                }
            }
        }
        return ""
    }

    private fun rawAddressLine1(): String {
        return streetLine1
    }

    private fun rawAddressLine2(): String {
        return streetLine2
    }

    /**
     * Joins suburb, state and postcode in that order, skipping blanks, with joinToString's default
     * ", " separator. For example, "Dubbo", "" and "2830" give "Dubbo, 2830", and three blanks
     * give "".
     */
    private fun rawAddressLine3(): String {
        val elements = ArrayList<String>()
        if (suburb.isNotEmpty()) {
            elements.add(suburb)
        }
        if (state.isNotEmpty()) {
            elements.add(state)
        }
        if (postcode.isNotEmpty()) {
            elements.add(postcode)
        }
        return elements.joinToString()
    }

    private fun rawAddressLine4(): String {
        return country
    }

    /**
     * Copies the scalar fields and counts, but not url or the non-paddock lists. The copy's url
     * stays empty, so update on it changes only the copy. When withPaddocks is true, paddocks are
     * copied shallowly.
     */
    fun copy(withPaddocks: Boolean = true): Farm {
        val farm = Farm()
        farm.id = id
        farm.archived = archived
        farm.name = name
        farm.streetLine1 = streetLine1
        farm.streetLine2 = streetLine2
        farm.suburb = suburb
        farm.postcode = postcode
        farm.state = state
        farm.country = country
        farm.numPaddocks = numPaddocks
        farm.numFuelTanks = numFuelTanks
        farm.numSilos = numSilos
        if (withPaddocks && paddocks.size > 0) {
            // copies will reference the same paddock objects
            for (paddock in paddocks) {
                farm.paddocks.add(paddock)
            }
        }
        return farm
    }

    fun displayName(): String {
        return when {
            archived -> "$name (Archived)"
            else -> name
        }
    }

    /**
     * Returns a colour resource id, not a resolved colour value.
     */
    fun iconColour(): Int {
        return when {
            archived -> R.color.med_grey
            else -> R.color.farm_asset_colour
        }
    }

    /**
     * The write order must match the parcel constructor's read order. The InitialLoad flags are
     * not written.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeByte(if (archived) 1 else 0)
        parcel.writeString(name)
        parcel.writeString(streetLine1)
        parcel.writeString(streetLine2)
        parcel.writeString(suburb)
        parcel.writeString(postcode)
        parcel.writeString(state)
        parcel.writeString(country)
        parcel.writeInt(numPaddocks)
        parcel.writeInt(numFuelTanks)
        parcel.writeInt(numSilos)
        parcel.writeList(paddocks)
        parcel.writeList(fuelTanks)
        parcel.writeList(silos)
        parcel.writeList(chemicalDepots)
        parcel.writeList(waterStorageSites)
        parcel.writeList(weatherStations)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Android framework looks up this CREATOR object to rebuild Farm instances, and newArray
     * returns a null-filled array.
     */
    companion object CREATOR : Parcelable.Creator<Farm> {
        override fun createFromParcel(parcel: Parcel): Farm {
            return Farm(parcel)
        }

        override fun newArray(size: Int): Array<Farm?> {
            return arrayOfNulls(size)
        }
    }
}
