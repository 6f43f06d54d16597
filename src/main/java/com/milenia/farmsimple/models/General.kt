/*
 * Holds a farm's general settings as read from a Firebase Realtime Database node: names and
 * contact numbers, credentials and availability flags for three remote APIs, display toggles, unit
 * and enum choices stored as ordinals, agreement dates and an activity-approval bit mask. The
 * snapshot constructor resets every field to defaults and then overwrites each field whose key is
 * present with a matching type, remembering the node's reference. Typed accessors turn the stored
 * ordinals back into enums and read the mask for approval checks. update applies a map of changes
 * to the fields and then writes the same map to the remembered reference, so it needs an instance
 * built from a snapshot.
 */
package com.milenia.farmsimple.models

import com.milenia.farmsimple.models.assets.DefaultWeatherProvider
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.models.personnel.Day
import com.milenia.farmsimple.models.personnel.TimesheetDuration
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import java.util.BitSet
import java.util.Date

/**
 * Mutable settings holder with no primary constructor, so every instance comes from one of the two
 * secondary constructors, and both start from the same defaults.
 */
class General {
    var privacyAgreedId: String = ""
    var termsAgreedId: String = ""
    var payrollEmail: String = ""
    var emergencyContact1Name: String = ""
    var emergencyContact1PhoneNumber: String = ""
    var emergencyContact2Name: String = ""
    var emergencyContact2PhoneNumber: String = ""
    var emergencyContact3Name: String = ""
    var emergencyContact3PhoneNumber: String = ""
    var identifierPrefix: String = ""
    var davisApiKey: String = ""
    var davisApiSecret: String = ""
    var metosApiPublicKey: String = ""
    var metosApiPrivateKey: String = ""
    var porosityApiUserName: String = ""
    var porosityApiPassword: String = ""
    /**
     * These display and behaviour toggles default to true, so a stored false is needed to turn
     * each one off.
     */
    var remoteWeatherInSprayLogs: Boolean = true
    var showArchivedChemicals: Boolean = true
    var showArchivedEquipment: Boolean = true
    var showArchivedFertilisers: Boolean = true
    var showMapLabels: Boolean = true
    /**
     * Enum choices are kept as Int ordinals so they read and write directly as numbers in the
     * database; the functions of the same name below turn them back into enums. For example,
     * paddockUnits holds PaddockUnits.Hectares.ordinal until a stored number replaces it.
     */
    var paddockNomenclature = PaddockNomenclature.Paddock.ordinal
    var paddockUnits = PaddockUnits.Hectares.ordinal
    var fuelUnits = FuelUnits.Litres.ordinal
    var siloUnits = SiloUnits.CubicMetres.ordinal
    var waterUnits = WaterUnits.Megalitres.ordinal
    var units = Units.Metric.ordinal
    var chemicalDepotUsage = ChemicalDepotUsage.Enabled.ordinal
    var defaultWeatherProvider = DefaultWeatherProvider.IbmWeather.ordinal
    var timesheetStartDay = Day.Monday.ordinal
    var timesheetDuration = TimesheetDuration.OneWeek.ordinal
    /**
     * Bit i is set when the activity whose ActivityApprovalMap ordinal is i needs approval; the
     * constructor argument is only a capacity hint, and the set starts with no bits set.
     */
    var activityApprovalMap: BitSet = BitSet(ActivityApprovalMap.count())
    var name: String = ""
    var companyAbn: String = ""
    /**
     * Availability flags are kept apart from the credential strings above and default to false;
     * nothing in this class derives one from the other.
     */
    var davisApiAvailable = false
    var metosApiAvailable = false
    var porosityApiAvailable = false
    var locationInTimesheets = false
    /**
     * Kept as Double; the snapshot constructor accepts either a whole or a fractional stored
     * number, and 0.0 means no value was read.
     */
    var privacyAgreedDate: Double = 0.0
    var termsAgreedDate: Double = 0.0
    /**
     * Read as seconds by timesheetWeekStartDateRef(), which truncates it and multiplies by 1000 to
     * build a Date.
     */
    var timesheetWeekStartDateRef: Double = 0.0
    /**
     * Database location this object was read from; it has no initializer, so each constructor must
     * assign it, and update relies on it being non-null.
     */
    var snapshotRef: DatabaseReference?

    constructor() {
        // The first block of assignments repeats the property initializers; the second block then
        // sets the values that actually stand, including the three emergency contact labels.
        privacyAgreedId = ""
        termsAgreedId = ""
        payrollEmail = ""
        emergencyContact1Name = ""
        emergencyContact1PhoneNumber = ""
        emergencyContact2Name = ""
        emergencyContact2PhoneNumber = ""
        emergencyContact3Name = ""
        emergencyContact3PhoneNumber = ""
        identifierPrefix = ""
        davisApiKey = ""
        davisApiSecret = ""
        metosApiPublicKey = ""
        metosApiPrivateKey = ""
        porosityApiUserName = ""
        porosityApiPassword = ""
        remoteWeatherInSprayLogs = true
        showArchivedChemicals = true
        showArchivedEquipment = true
        showArchivedFertilisers = true
        showMapLabels = true
        paddockNomenclature = PaddockNomenclature.Paddock.ordinal
        paddockUnits = PaddockUnits.Hectares.ordinal
        fuelUnits = FuelUnits.Litres.ordinal
        siloUnits = SiloUnits.CubicMetres.ordinal
        waterUnits = WaterUnits.Megalitres.ordinal
        units = Units.Metric.ordinal
        chemicalDepotUsage = ChemicalDepotUsage.Enabled.ordinal
        defaultWeatherProvider = DefaultWeatherProvider.IbmWeather.ordinal
        timesheetStartDay = Day.Monday.ordinal
        timesheetDuration = TimesheetDuration.OneWeek.ordinal
        activityApprovalMap = BitSet(ActivityApprovalMap.count())

        name = ""
        companyAbn = ""
        privacyAgreedId = ""
        termsAgreedId = ""
        payrollEmail = ""
        // Contact names get readable default labels while their numbers stay empty; a snapshot
        // without these keys keeps the labels.
        emergencyContact1Name = "Farm Manager"
        emergencyContact1PhoneNumber = ""
        emergencyContact2Name = "Local Police"
        emergencyContact2PhoneNumber = ""
        emergencyContact3Name = "Local Fire Brigade"
        emergencyContact3PhoneNumber = ""
        identifierPrefix = ""
        davisApiKey = ""
        davisApiSecret = ""
        metosApiPublicKey = ""
        metosApiPrivateKey = ""
        porosityApiUserName = ""
        porosityApiPassword = ""
        davisApiAvailable = false
        metosApiAvailable = false
        porosityApiAvailable = false
        remoteWeatherInSprayLogs = true
        locationInTimesheets = false
        showArchivedEquipment = true
        showArchivedChemicals = true
        showArchivedFertilisers = true
        showMapLabels = true
        privacyAgreedDate = 0.0
        termsAgreedDate = 0.0
        timesheetWeekStartDateRef = 0.0
        paddockNomenclature = PaddockNomenclature.Paddock.ordinal
        paddockUnits = PaddockUnits.Hectares.ordinal
        fuelUnits = FuelUnits.Litres.ordinal
        siloUnits = SiloUnits.CubicMetres.ordinal
        waterUnits = WaterUnits.Megalitres.ordinal
        units = Units.Metric.ordinal
        chemicalDepotUsage = ChemicalDepotUsage.Enabled.ordinal
        defaultWeatherProvider = DefaultWeatherProvider.IbmWeather.ordinal
        timesheetStartDay = Day.Monday.ordinal
        timesheetDuration = TimesheetDuration.OneWeek.ordinal
        // Clearing leaves the approval mask empty, so sprayLogApprovalRequired() returns false
        // until a mask is loaded or applied.
        activityApprovalMap.clear()
        // Left null here, so an instance built this way has no database location, and calling
        // update() on it fails at the non-null assertion.
        snapshotRef = null
    }

    /**
     * Builds settings from a database snapshot: all fields are first reset to the same defaults as
     * the no-argument constructor, then the stored values are layered on top.
     */
    constructor(snapshot: DataSnapshot) {
        privacyAgreedId = ""
        termsAgreedId = ""
        payrollEmail = ""
        emergencyContact1Name = ""
        emergencyContact1PhoneNumber = ""
        emergencyContact2Name = ""
        emergencyContact2PhoneNumber = ""
        emergencyContact3Name = ""
        emergencyContact3PhoneNumber = ""
        identifierPrefix = ""
        davisApiKey = ""
        davisApiSecret = ""
        metosApiPublicKey = ""
        metosApiPrivateKey = ""
        porosityApiUserName = ""
        porosityApiPassword = ""
        remoteWeatherInSprayLogs = true
        showArchivedChemicals = true
        showArchivedEquipment = true
        showArchivedFertilisers = true
        showMapLabels = true
        paddockNomenclature = PaddockNomenclature.Paddock.ordinal
        paddockUnits = PaddockUnits.Hectares.ordinal
        fuelUnits = FuelUnits.Litres.ordinal
        siloUnits = SiloUnits.CubicMetres.ordinal
        waterUnits = WaterUnits.Megalitres.ordinal
        units = Units.Metric.ordinal
        chemicalDepotUsage = ChemicalDepotUsage.Enabled.ordinal
        defaultWeatherProvider = DefaultWeatherProvider.IbmWeather.ordinal
        timesheetStartDay = Day.Monday.ordinal
        timesheetDuration = TimesheetDuration.OneWeek.ordinal
        activityApprovalMap = BitSet(ActivityApprovalMap.count())

        name = ""
        companyAbn = ""
        privacyAgreedId = ""
        termsAgreedId = ""
        payrollEmail = ""
        emergencyContact1Name = "Farm Manager"
        emergencyContact1PhoneNumber = ""
        emergencyContact2Name = "Local Police"
        emergencyContact2PhoneNumber = ""
        emergencyContact3Name = "Local Fire Brigade"
        emergencyContact3PhoneNumber = ""
        identifierPrefix = ""
        davisApiKey = ""
        davisApiSecret = ""
        metosApiPublicKey = ""
        metosApiPrivateKey = ""
        porosityApiUserName = ""
        porosityApiPassword = ""
        davisApiAvailable = false
        metosApiAvailable = false
        porosityApiAvailable = false
        remoteWeatherInSprayLogs = true
        locationInTimesheets = false
        showArchivedEquipment = true
        showArchivedChemicals = true
        showArchivedFertilisers = true
        showMapLabels = true
        privacyAgreedDate = 0.0
        termsAgreedDate = 0.0
        timesheetWeekStartDateRef = 0.0
        paddockNomenclature = PaddockNomenclature.Paddock.ordinal
        paddockUnits = PaddockUnits.Hectares.ordinal
        fuelUnits = FuelUnits.Litres.ordinal
        siloUnits = SiloUnits.CubicMetres.ordinal
        waterUnits = WaterUnits.Megalitres.ordinal
        units = Units.Metric.ordinal
        chemicalDepotUsage = ChemicalDepotUsage.Enabled.ordinal
        defaultWeatherProvider = DefaultWeatherProvider.IbmWeather.ordinal
        timesheetStartDay = Day.Monday.ordinal
        timesheetDuration = TimesheetDuration.OneWeek.ordinal
        activityApprovalMap.clear()
        snapshotRef = null

        // The reference is kept even when the value below is not a map, so update() can still
        // write to this node.
        snapshotRef = snapshot.ref

        // Only a map value is read; a null or any other value keeps every default. Each key is
        // read with a safe cast, so a missing key or one of the wrong type leaves the default in
        // place. Database integers arrive as Long and fractional numbers as Double, so the dates
        // accept both (Long 1700 becomes 1700.0), and the ordinals try Long first, narrowed with
        // toInt, then Int, then the enum default. The mask key must be a Long; for example, 5 sets
        // bits 0 and 2.
        when (val value: Any? = snapshot.value) {
            is HashMap<*, *> -> {
                (value["name"] as? String)?.let { name = it } ?: run { name = ""}
                (value["companyAbn"] as? String)?.let { companyAbn = it }
                (value["privacyAgreedId"] as? String)?.let { privacyAgreedId = it } ?: run { privacyAgreedId = ""}
                (value["termsAgreedId"] as? String)?.let { termsAgreedId = it } ?: run { termsAgreedId = ""}
                (value["payrollEmail"] as? String)?.let { payrollEmail = it }
                (value["emergencyContact1Name"] as? String)?.let { emergencyContact1Name = it }
                (value["emergencyContact1PhoneNumber"] as? String)?.let { emergencyContact1PhoneNumber = it }
                (value["emergencyContact2Name"] as? String)?.let { emergencyContact2Name = it }
                (value["emergencyContact2PhoneNumber"] as? String)?.let { emergencyContact2PhoneNumber = it }
                (value["emergencyContact3Name"] as? String)?.let { emergencyContact3Name = it }
                (value["emergencyContact3PhoneNumber"] as? String)?.let { emergencyContact3PhoneNumber = it }
                (value["identifierPrefix"] as? String)?.let { identifierPrefix = it }
                (value["davisApiKey"] as? String)?.let { davisApiKey = it }
                (value["davisApiSecret"] as? String)?.let { davisApiSecret = it }
                (value["metosApiPublicKey"] as? String)?.let { metosApiPublicKey = it }
                (value["metosApiPrivateKey"] as? String)?.let { metosApiPrivateKey = it }
                (value["porosityApiUserName"] as? String)?.let { porosityApiUserName = it }
                (value["porosityApiPassword"] as? String)?.let { porosityApiPassword = it }
                (value["davisApiAvailable"] as? Boolean)?.let { davisApiAvailable = it }
                (value["metosApiAvailable"] as? Boolean)?.let { metosApiAvailable = it }
                (value["porosityApiAvailable"] as? Boolean)?.let { porosityApiAvailable = it }
                (value["remoteWeatherInSprayLogs"] as? Boolean)?.let { remoteWeatherInSprayLogs = it }
                (value["locationInTimesheets"] as? Boolean)?.let { locationInTimesheets = it }
                (value["showArchivedEquipment"] as? Boolean)?.let { showArchivedEquipment = it }
                (value["showArchivedChemicals"] as? Boolean)?.let { showArchivedChemicals = it }
                (value["showArchivedFertilisers"] as? Boolean)?.let { showArchivedFertilisers = it }
                (value["showMapLabels"] as? Boolean)?.let { showMapLabels = it }
                (value["privacyAgreedDate"] as? Long)?.let { privacyAgreedDate = it.toDouble() } ?: run { (value["privacyAgreedDate"] as? Double)?.let { privacyAgreedDate = it } ?: run { privacyAgreedDate = 0.0 } }
                (value["termsAgreedDate"] as? Long)?.let { termsAgreedDate = it.toDouble() } ?: run { (value["termsAgreedDate"] as? Double)?.let { termsAgreedDate = it } ?: run { termsAgreedDate = 0.0 } }
                (value["timesheetWeekStartDateRef"] as? Long)?.let { timesheetWeekStartDateRef = it.toDouble() } ?: run { (value["timesheetWeekStartDateRef"] as? Double)?.let { timesheetWeekStartDateRef = it } ?: run { timesheetWeekStartDateRef = 0.0 } }
                (value["paddockNomenclature"] as? Long)?.let { paddockNomenclature = it.toInt() } ?: run { paddockNomenclature = (value["paddockNomenclature"] as? Int)?.toInt() ?: PaddockNomenclature.Paddock.ordinal }
                (value["paddockUnits"] as? Long)?.let { paddockUnits = it.toInt() } ?: run { paddockUnits = (value["paddockUnits"] as? Int)?.toInt() ?: PaddockUnits.Hectares.ordinal }
                (value["fuelUnits"] as? Long)?.let { fuelUnits = it.toInt() } ?: run { fuelUnits = (value["fuelUnits"] as? Int)?.toInt() ?: FuelUnits.Litres.ordinal }
                (value["siloUnits"] as? Long)?.let { siloUnits = it.toInt() } ?: run { siloUnits = (value["siloUnits"] as? Int)?.toInt() ?: SiloUnits.CubicMetres.ordinal }
                (value["waterUnits"] as? Long)?.let { waterUnits = it.toInt() } ?: run { waterUnits = (value["waterUnits"] as? Int)?.toInt() ?: WaterUnits.Megalitres.ordinal }
                (value["units"] as? Long)?.let { units = it.toInt() } ?: run { units = (value["units"] as? Int)?.toInt() ?: Units.Metric.ordinal }
                (value["chemicalDepotUsage"] as? Long)?.let { chemicalDepotUsage = it.toInt() } ?: run { chemicalDepotUsage = (value["chemicalDepotUsage"] as? Int)?.toInt() ?: ChemicalDepotUsage.Enabled.ordinal }
                (value["defaultWeatherProvider"] as? Long)?.let { defaultWeatherProvider = it.toInt() } ?: run { defaultWeatherProvider = (value["defaultWeatherProvider"] as? Int)?.toInt() ?: DefaultWeatherProvider.IbmWeather.ordinal }
                (value["timesheetStartDay"] as? Long)?.let { timesheetStartDay = it.toInt() } ?: run { timesheetStartDay = (value["timesheetStartDay"] as? Int)?.toInt() ?: Day.Monday.ordinal }
                (value["timesheetDuration"] as? Long)?.let { timesheetDuration = it.toInt() } ?: run { timesheetDuration = (value["timesheetDuration"] as? Int)?.toInt() ?: TimesheetDuration.OneWeek.ordinal }
                // The approval map is stored as a bit mask in a single long
                (value["activityApprovalMap"] as? Long)?.let { activityApprovalMap = BitSet.valueOf(longArrayOf(it)) }
            }
            else -> {}
        }
    }

    /**
     * Each accessor turns its stored ordinal back into the enum through that enum's valueOf lookup
     * and returns the listed default whenever the lookup yields null, so callers always get an
     * enum value.
     */
    fun paddockNomenclature(): PaddockNomenclature = PaddockNomenclature.valueOf(paddockNomenclature) ?: PaddockNomenclature.Paddock
    fun paddockUnits(): PaddockUnits = PaddockUnits.valueOf(paddockUnits) ?: PaddockUnits.Hectares
    fun fuelUnits(): FuelUnits = FuelUnits.valueOf(fuelUnits) ?: FuelUnits.Litres
    fun siloUnits(): SiloUnits = SiloUnits.valueOf(siloUnits) ?: SiloUnits.CubicMetres
    fun waterUnits(): WaterUnits = WaterUnits.valueOf(waterUnits) ?: WaterUnits.Megalitres
    fun units(): Units = Units.valueOf(units) ?: Units.Metric
    fun chemicalDepotUsage(): ChemicalDepotUsage = ChemicalDepotUsage.valueOf(chemicalDepotUsage) ?: ChemicalDepotUsage.Enabled
    fun defaultWeatherProvider(): DefaultWeatherProvider = DefaultWeatherProvider.valueOf(defaultWeatherProvider) ?: DefaultWeatherProvider.IbmWeather
    fun timesheetStartDay(): Day = Day.valueOf(timesheetStartDay) ?: Day.Monday
    fun timesheetDuration(): TimesheetDuration = TimesheetDuration.valueOf(timesheetDuration) ?: TimesheetDuration.OneWeek
    /**
     * Treats the stored number as seconds: toLong drops any fraction before scaling to
     * milliseconds, so 90.7 becomes 90000 ms after the epoch and the default 0.0 gives the epoch
     * itself.
     */
    fun timesheetWeekStartDateRef(): Date = Date(timesheetWeekStartDateRef.toLong() * 1000)
    /**
     * True only when the bit at the SprayLog ordinal is set; bits beyond the mask's length read as
     * false.
     */
    fun sprayLogApprovalRequired(): Boolean = activityApprovalMap.get(ActivityApprovalMap.SprayLog.ordinal)

    /**
     * Applies a partial change set: each recognised key holding the expected type is copied into
     * its field, anything else is skipped locally, and then the whole map is sent unchanged to
     * updateChildren on snapshotRef. The local fields therefore change before the database write
     * is requested, and an empty map changes nothing anywhere.
     */
    fun update(updates: HashMap<String, Any>) {
        if (updates.isNotEmpty()) {
            // Strings are taken as they are, including empty strings, which clear the field.
            when (val value: Any? = updates["name"]) {
                is String -> name = value
                else -> {}
            }
            when (val value: Any? = updates["companyAbn"]) {
                is String -> companyAbn = value
                else -> {}
            }
            when (val value: Any? = updates["privacyAgreedId"]) {
                is String -> privacyAgreedId = value
                else -> {}
            }
            when (val value: Any? = updates["termsAgreedId"]) {
                is String -> termsAgreedId = value
                else -> {}
            }
            when (val value: Any? = updates["payrollEmail"]) {
                is String -> payrollEmail = value
                else -> {}
            }
            when (val value: Any? = updates["emergencyContact1Name"]) {
                is String -> emergencyContact1Name = value
                else -> {}
            }
            when (val value: Any? = updates["emergencyContact1PhoneNumber"]) {
                is String -> emergencyContact1PhoneNumber = value
                else -> {}
            }
            when (val value: Any? = updates["emergencyContact2Name"]) {
                is String -> emergencyContact2Name = value
                else -> {}
            }
            when (val value: Any? = updates["emergencyContact2PhoneNumber"]) {
                is String -> emergencyContact2PhoneNumber = value
                else -> {}
            }
            when (val value: Any? = updates["emergencyContact3Name"]) {
                is String -> emergencyContact3Name = value
                else -> {}
            }
            when (val value: Any? = updates["emergencyContact3PhoneNumber"]) {
                is String -> emergencyContact3PhoneNumber = value
                else -> {}
            }
            when (val value: Any? = updates["identifierPrefix"]) {
                is String -> identifierPrefix = value
                else -> {}
            }
            when (val value: Any? = updates["davisApiKey"]) {
                is String -> davisApiKey = value
                else -> {}
            }
            when (val value: Any? = updates["davisApiSecret"]) {
                is String -> davisApiSecret = value
                else -> {}
            }
            when (val value: Any? = updates["metosApiPublicKey"]) {
                is String -> metosApiPublicKey = value
                else -> {}
            }
            when (val value: Any? = updates["metosApiPrivateKey"]) {
                is String -> metosApiPrivateKey = value
                else -> {}
            }
            // Flags need a real Boolean; a string such as "true" is ignored locally.
            when (val value: Any? = updates["davisApiAvailable"]) {
                is Boolean -> davisApiAvailable = value
                else -> {}
            }
            when (val value: Any? = updates["metosApiAvailable"]) {
                is Boolean -> metosApiAvailable = value
                else -> {}
            }
            when (val value: Any? = updates["porosityApiAvailable"]) {
                is Boolean -> porosityApiAvailable = value
                else -> {}
            }
            when (val value: Any? = updates["remoteWeatherInSprayLogs"]) {
                is Boolean -> remoteWeatherInSprayLogs = value
                else -> {}
            }
            when (val value: Any? = updates["locationInTimesheets"]) {
                is Boolean -> locationInTimesheets = value
                else -> {}
            }
            when (val value: Any? = updates["showArchivedEquipment"]) {
                is Boolean -> showArchivedEquipment = value
                else -> {}
            }
            when (val value: Any? = updates["showArchivedChemicals"]) {
                is Boolean -> showArchivedChemicals = value
                else -> {}
            }
            when (val value: Any? = updates["showArchivedFertilisers"]) {
                is Boolean -> showArchivedFertilisers = value
                else -> {}
            }
            when (val value: Any? = updates["showMapLabels"]) {
                is Boolean -> showMapLabels = value
                else -> {}
            }
            // Only a Double is accepted here, unlike the snapshot constructor, which also takes
            // Long; a Long under this key leaves the field unchanged locally but still reaches the
            // database through updateChildren.
            when (val value: Any? = updates["privacyAgreedDate"]) {
                is Double -> privacyAgreedDate = value
                else -> {}
            }
            when (val value: Any? = updates["termsAgreedDate"]) {
                is Double -> termsAgreedDate = value
                else -> {}
            }
            when (val value: Any? = updates["timesheetWeekStartDateRef"]) {
                is Double -> timesheetWeekStartDateRef = value
                else -> {}
            }
            // Ordinals must be passed as Int; the number is stored without a range check, and the
            // matching accessor decides what it maps to.
            when (val value: Any? = updates["paddockNomenclature"]) {
                is Int -> paddockNomenclature = value
                else -> {}
            }
            when (val value: Any? = updates["paddockUnits"]) {
                is Int -> paddockUnits = value
                else -> {}
            }
            when (val value: Any? = updates["fuelUnits"]) {
                is Int -> fuelUnits = value
                else -> {}
            }
            when (val value: Any? = updates["siloUnits"]) {
                is Int -> siloUnits = value
                else -> {}
            }
            when (val value: Any? = updates["waterUnits"]) {
                is Int -> waterUnits = value
                else -> {}
            }
            when (val value: Any? = updates["units"]) {
                is Int -> units = value
                else -> {}
            }
            when (val value: Any? = updates["chemicalDepotUsage"]) {
                is Int -> chemicalDepotUsage = value
                else -> {}
            }
            when (val value: Any? = updates["defaultWeatherProvider"]) {
                is Int -> defaultWeatherProvider = value
                else -> {}
            }
            when (val value: Any? = updates["timesheetStartDay"]) {
                is Int -> timesheetStartDay = value
                else -> {}
            }
            when (val value: Any? = updates["timesheetDuration"]) {
                is Int -> timesheetDuration = value
                else -> {}
            }
            // A Long mask replaces the whole BitSet rather than merging bits; for example, 1
            // leaves only bit 0 set, whatever was set before.
            when (val value: Any? = updates["activityApprovalMap"]) {
                is Long -> activityApprovalMap = BitSet.valueOf(longArrayOf(value))
                else -> {}
            }
            // The non-null assertion throws when this object came from the no-argument
            // constructor. The map is sent as given, so keys this method did not recognise are
            // written too.
            snapshotRef!!.updateChildren(updates)
        }
    }
}
