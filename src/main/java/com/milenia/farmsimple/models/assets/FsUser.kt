/*
 * Holds one user's profile, role and access rights. It is built either from a Firebase Realtime
 * Database snapshot or from a Parcel, and changes are written back through the snapshot's
 * reference URL. update and incrementTicketCount change local fields first and then push the same
 * values to that URL, so they persist only when url is set. Permission checks combine a role value
 * with two BitSets indexed by enum ordinals, and Owner bypasses every bit check. Parcel writing
 * and reading must keep the same field order.
 */
package com.milenia.farmsimple.models.assets

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.milenia.farmsimple.R
import com.milenia.farmsimple.login.LoginActivity
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.settings.GrainSettings
import com.milenia.farmsimple.models.settings.TimesheetSettings
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.util.BitSet

class FsUser : Parcelable {
    var id = ""
    var firstName = ""
    var lastName = ""
    var email = ""
    var streetLine1 = ""
    var streetLine2 = ""
    var suburb = ""
    var postcode = ""
    var state = ""
    var country = ""
    var phoneNumber = ""
    var ticketCount = 0
    /**
     * Full database reference URL of the user's node, taken from the snapshot; when it is empty,
     * update and incrementTicketCount change only the local copy.
     */
    var url = ""
    /**
     * Raw role value; permissions() maps it to FsUserPermissions and falls back to User for a
     * value it does not recognise.
     */
    var permissions = FsUserPermissions.User.raw
    /**
     * Per-feature grant bits indexed by PermissionsMap ordinal; the count is only an initial size
     * hint, and reading a bit past the end yields false.
     */
    var permissionsMap = BitSet(PermissionsMap.count())
    /**
     * View grant bits indexed by ViewPermissionsMap ordinal, read by hasViewPermission.
     */
    var viewPermissionsMap = BitSet(ViewPermissionsMap.count())
    var archived = false
    /**
     * Farm ids this user is limited to; an empty list means no limit, and every access check below
     * treats it as access to all farms.
     */
    var assignedFarms = ArrayList<String>()

    /**
     * Field initialisers run before this body, so these lines restate the same defaults; the other
     * constructors delegate here first, so any field they do not read keeps these values.
     */
    constructor() {
        permissions = FsUserPermissions.User.raw
        permissionsMap.clear()
        // 127 sets bits 0 through 6, so a new user passes hasViewPermission for the
        // ViewPermissionsMap entries with ordinals 0 to 6 and no others.
        viewPermissionsMap = BitSet.valueOf(longArrayOf(127L))
        archived = false
        assignedFarms.clear()
        url = ""
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field on
     * one side only shifts every later read. Null strings become empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        firstName = parcel.readString() ?: ""
        lastName = parcel.readString() ?: ""
        email = parcel.readString() ?: ""
        streetLine1 = parcel.readString() ?: ""
        streetLine2 = parcel.readString() ?: ""
        suburb = parcel.readString() ?: ""
        postcode = parcel.readString() ?: ""
        state = parcel.readString() ?: ""
        country = parcel.readString() ?: ""
        phoneNumber = parcel.readString() ?: ""
        ticketCount = parcel.readInt()
        permissions = parcel.readInt()
        // Each BitSet travels as a single long, so only bits 0 to 63 survive a parcel round trip.
        permissionsMap = BitSet.valueOf(longArrayOf(parcel.readLong()))
        viewPermissionsMap = BitSet.valueOf(longArrayOf(parcel.readLong()))
        archived = parcel.readByte() != 0.toByte()
        // readStringList fills the list in place, and the delegated constructor has just cleared
        // it.
        parcel.readStringList(assignedFarms)
        url = parcel.readString() ?: ""
    }

    /**
     * Fills fields from a snapshot whose value should be a map from field name to value. Each
     * field is copied only when its type matches, so missing or mistyped entries keep the
     * defaults. A value that is not a map leaves everything except id and url at defaults.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id
        // A database reference's toString is its full URL, which update and incrementTicketCount
        // later pass to getReferenceFromUrl.
        this.url = snapshot.ref.toString()
        val value = snapshot.value

        if (value is HashMap<*, *>) {
            val dataMap = value as Map<String, Any>

            val theFirstName: Any? = dataMap["firstName"]
            if (theFirstName is String) this.firstName = theFirstName

            val theLastName: Any? = dataMap["lastName"]
            if (theLastName is String) this.lastName = theLastName

            val theEmail: Any? = dataMap["email"]
            if (theEmail is String) this.email = theEmail

            val theStreetLine1: Any? = dataMap["streetLine1"]
            if (theStreetLine1 is String) this.streetLine1 = theStreetLine1

            val theStreetLine2: Any? = dataMap["streetLine2"]
            if (theStreetLine2 is String) this.streetLine2 = theStreetLine2

            val theSuburb: Any? = dataMap["suburb"]
            if (theSuburb is String) this.suburb = theSuburb

            val thePostcode: Any? = dataMap["postcode"]
            if (thePostcode is String) this.postcode = thePostcode

            val theState: Any? = dataMap["state"]
            if (theState is String) this.state = theState

            val theCountry: Any? = dataMap["country"]
            if (theCountry is String) this.country = theCountry

            val thePhoneNumber: Any? = dataMap["phoneNumber"]
            if (thePhoneNumber is String) this.phoneNumber = thePhoneNumber

            val theTicketCount: Any? = dataMap["ticketCount"]
            // The database delivers whole numbers as Long, so that branch is the usual one; toInt
            // keeps only the low 32 bits of a larger value.
            if (theTicketCount is Int) this.ticketCount = theTicketCount
            else if (theTicketCount is Long) this.ticketCount = theTicketCount.toInt()

            val thePermissions: Any? = dataMap["permissions"]
            // Only Long is accepted here, while update accepts permissions only as Int.
            if (thePermissions is Long) this.permissions = thePermissions.toInt()

            val thePermissionsMap: Any? = dataMap["permissionsMap"]
            // The whole map is stored as one number; for example 5 sets bits 0 and 2, granting the
            // PermissionsMap entries with ordinals 0 and 2.
            if (thePermissionsMap is Long) this.permissionsMap = BitSet.valueOf(longArrayOf(thePermissionsMap))

            val theViewPermissionsMap: Any? = dataMap["viewPermissionsMap"]
            if (theViewPermissionsMap is Long) this.viewPermissionsMap = BitSet.valueOf(longArrayOf(theViewPermissionsMap))

            val theArchived: Any? = dataMap["archived"]
            if (theArchived is Boolean) this.archived = theArchived

            val theAssignedFarms: Any? = dataMap["assignedFarms"]
            // Assigned farms are stored as a map keyed by farm id; only the keys are used, empty
            // keys are dropped, and the order follows the map's iteration.
            if (theAssignedFarms is HashMap<*, *>) {
                assignedFarms.clear()
                theAssignedFarms.forEach {
                    val farmId = it.key
                    if (farmId is String && farmId.isNotEmpty()) assignedFarms.add(farmId)
                }
            }
        }
    }

    /**
     * Applies the keys the snapshot constructor reads to the local fields, then sends the map
     * unchanged to the user's node with updateChildren, so keys must be database field names. The
     * type rules differ from the snapshot constructor: ticketCount and permissions are taken only
     * as Int, and the bit maps only as Long.
     */
    fun update(updates: HashMap<String, Any>) {
        if (updates.isNotEmpty()) {
            val firstNameUpdate: Any? = updates["firstName"]
            if (firstNameUpdate is String) firstName = firstNameUpdate
            val lastNameUpdate: Any? = updates["lastName"]
            if (lastNameUpdate is String) lastName = lastNameUpdate
            val emailUpdate: Any? = updates["email"]
            if (emailUpdate is String) email = emailUpdate
            val phoneNumberUpdate: Any? = updates["phoneNumber"]
            if (phoneNumberUpdate is String) phoneNumber = phoneNumberUpdate
            val streetLine1Update: Any? = updates["streetLine1"]
            if (streetLine1Update is String) streetLine1 = streetLine1Update
            val streetLine2Update: Any? = updates["streetLine2"]
            if (streetLine2Update is String) streetLine2 = streetLine2Update
            val suburbUpdate: Any? = updates["suburb"]
            if (suburbUpdate is String) suburb = suburbUpdate
            val postcodeUpdate: Any? = updates["postcode"]
            if (postcodeUpdate is String) postcode = postcodeUpdate
            val stateUpdate: Any? = updates["state"]
            if (stateUpdate is String) state = stateUpdate
            val countryUpdate: Any? = updates["country"]
            if (countryUpdate is String) country = countryUpdate
            val ticketCountUpdate: Any? = updates["ticketCount"]
            if (ticketCountUpdate is Int) ticketCount = ticketCountUpdate
            val permissionsUpdate: Any? = updates["permissions"]
            if (permissionsUpdate is Int) permissions = permissionsUpdate
            val permissionsMapUpdate: Any? = updates["permissionsMap"]
            if (permissionsMapUpdate is Long) permissionsMap = BitSet.valueOf(longArrayOf(permissionsMapUpdate))
            val viewPermissionsMapUpdate: Any? = updates["viewPermissionsMap"]
            if (viewPermissionsMapUpdate is Long) viewPermissionsMap = BitSet.valueOf(longArrayOf(viewPermissionsMapUpdate))
            val archivedUpdated: Any? = updates["archived"]
            if (archivedUpdated is Boolean) archived = archivedUpdated
            val assignedFarmsUpdate: Any? = updates["assignedFarms"]
            // The list is replaced, not merged, so a farm left out of the map is removed locally.
            if (assignedFarmsUpdate is HashMap<*, *>) {
                assignedFarms.clear()
                assignedFarmsUpdate.forEach {
                    val farmId = it.key
                    if (farmId is String && farmId.isNotEmpty()) assignedFarms.add(farmId)
                }
            }
        }

        // Runs even when updates is empty.
        if (this.url.isNotEmpty()) FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
    }

    /**
     * Writes the new absolute count to the ticketCount child of the user's node rather than asking
     * the database to add one.
     */
    fun incrementTicketCount() {
        ticketCount += 1
        if (this.url.isNotEmpty()) FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("ticketCount").setValue(ticketCount)
    }

    fun name(): String {
        return if (firstName.isNotEmpty()) firstName + " " + lastName
        else if (lastName.isNotEmpty()) lastName
        else email.substringBefore("@")
    }

    /**
     * True when any raw part is non-empty; suburb, state and postcode together count as one part.
     */
    fun addressSpecified() : Boolean{
        return rawAddressLine1().isNotEmpty() || rawAddressLine2().isNotEmpty() || rawAddressLine3().isNotEmpty() || rawAddressLine4().isNotEmpty()
    }

    /**
     * The four address getters return the non-empty raw parts in order, moved up past empty ones,
     * with later lines empty. For example, no streetLine1, streetLine2 "Unit 4", suburb "Dubbo",
     * state "NSW", postcode "2830" and country "Australia" give lines "Unit 4", "Dubbo, NSW,
     * 2830", "Australia" and "".
     */
    fun getAddressLine1(): String {
        return when {
            rawAddressLine1().isNotEmpty() -> rawAddressLine1()
            rawAddressLine2().isNotEmpty() -> rawAddressLine2()
            rawAddressLine3().isNotEmpty() -> rawAddressLine3()
            else -> rawAddressLine4()
        }
    }

    fun getAddressLine2(): String {
        return when {
            rawAddressLine1().isNotEmpty() -> {
                when {
                    rawAddressLine2().isNotEmpty() -> rawAddressLine2()
                    rawAddressLine3().isNotEmpty() -> rawAddressLine3()
                    else -> rawAddressLine4()
                }
            }
            rawAddressLine2().isNotEmpty() -> {
                when {
                    rawAddressLine3().isNotEmpty() -> rawAddressLine3()
                    else -> rawAddressLine4()
                }
            }
            rawAddressLine3().isNotEmpty() -> rawAddressLine4()
            else -> ""
        }
    }

    /**
     * Same scheme one level deeper: the first two non-empty parts are skipped and the third, if
     * any, is returned.
     */
    fun getAddressLine3(): String {
        return when {
            rawAddressLine1().isNotEmpty() -> {
                when {
                    rawAddressLine2().isNotEmpty() -> {
                        when {
                            rawAddressLine3().isNotEmpty() -> rawAddressLine3()
                            else -> rawAddressLine4()
                        }
                    }
                    rawAddressLine3().isNotEmpty() -> rawAddressLine4()
                    else -> ""
                }
            }
            rawAddressLine2().isNotEmpty() -> {
                when {
                    rawAddressLine3().isNotEmpty() -> rawAddressLine4()
                    else -> ""
                }
            }
            else -> ""
        }
    }

    /**
     * Non-empty only when the first three raw parts are all filled, in which case it is the
     * country.
     */
    fun getAddressLine4(): String {
        return when {
            rawAddressLine1().isNotEmpty() -> {
                when {
                    rawAddressLine2().isNotEmpty() -> {
                        when {
                            rawAddressLine3().isNotEmpty() -> {
                                rawAddressLine4()
                            }
                            else -> ""
                        }
                    }
                    else -> ""
                }
            }
            else -> ""
        }
    }

    private fun rawAddressLine1(): String {
        return this.streetLine1
    }

    private fun rawAddressLine2(): String {
        return this.streetLine2
    }

    /**
     * Joins the non-empty parts with the default ", " separator in suburb, state, postcode order;
     * suburb "Dubbo" and postcode "2830" with no state give "Dubbo, 2830".
     */
    private fun rawAddressLine3(): String {
        val list = ArrayList<String>()

        if (this.suburb.isNotEmpty()) list.add(this.suburb)
        if (this.state.isNotEmpty()) list.add(this.state)
        if (this.postcode.isNotEmpty()) list.add(this.postcode)

        return list.joinToString()
    }

    private fun rawAddressLine4(): String {
        return this.country
    }

    fun permissions(): FsUserPermissions {
        return (FsUserPermissions.valueOf(this.permissions) ?: FsUserPermissions.User)
    }

    /**
     * Decided by role alone; the permissionsMap bits play no part.
     */
    fun assetsEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || permissions() == FsUserPermissions.Admin
    }

    /**
     * Each feature check from here on follows this pattern: Owner passes regardless, otherwise the
     * bit at that PermissionsMap ordinal decides. Admin gets no bypass in these checks.
     */
    fun payrollEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.Payroll.ordinal]
    }

    fun addEditUsersEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.AddEditUsers.ordinal]
    }

    fun grainInventoryEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.GrainInventory.ordinal]
    }

    fun grainContractsEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.GrainContracts.ordinal]
    }

    fun chemicalInventoryEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.ChemicalInventory.ordinal]
    }

    fun fertiliserInventoryEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.FertiliserInventory.ordinal]
    }

    fun fuelInventoryEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.FuelInventory.ordinal]
    }

    fun waterInventoryEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.WaterInventory.ordinal]
    }

    fun sprayLogEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.SprayLogs.ordinal]
    }

    fun plantingEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.Plantings.ordinal]
    }

    fun spreadingEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.Spreadings.ordinal]
    }

    fun harvestEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.Harvests.ordinal]
    }

    fun paddockMaintenanceEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.PaddockMaintenance.ordinal]
    }

    fun irrigationEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.Irrigation.ordinal]
    }

    fun sprayLogApprovalEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.SprayLogApproval.ordinal]
    }

    fun grazingEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.Grazing.ordinal]
    }

    fun vetTreatmentsEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.Treatments.ordinal]
    }

    fun purchaseOrdersEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.PurchaseOrders.ordinal]
    }

    fun purchaseOrderChargeOutEnabled(): Boolean {
        return permissions() == FsUserPermissions.Owner || this.permissionsMap[PermissionsMap.PurchaseOrderChargeOut.ordinal]
    }

    /**
     * Bits beyond the set's length read as false, so a view entry never granted is denied for
     * non-Owners.
     */
    fun hasViewPermission(vp : ViewPermissionsMap): Boolean {
        if (permissions() == FsUserPermissions.Owner) return true
        return this.viewPermissionsMap[vp.ordinal]
    }

    /**
     * Joins names of assigned farms found in farms, in assignedFarms order, separated by ", ".
     * "All Farms" comes back when nothing matched, which covers both an empty assignedFarms and
     * assigned ids that are absent from farms.
     */
    fun getFarmNames(farms: ArrayList<Farm>): String {
        var farmNames = ""
        assignedFarms.forEach { farmId ->
            val farm = farms.firstOrNull { it.id == farmId }
            if (null != farm) {
                if (farmNames.isEmpty()) farmNames = farm.name
                else farmNames += ", ${farm.name}"
            }
        }

        return if (farmNames.isEmpty()) "All Farms" else farmNames
    }

    /**
     * Owners and users with no assigned farms pass for any id.
     */
    fun hasAccessToFarm(farmId: String): Boolean {
        return if (permissions() == FsUserPermissions.Owner || assignedFarms.isEmpty()) true else assignedFarms.contains(farmId)
    }

    /**
     * Also passes for an empty list or when any one listed farm is assigned; the return inside
     * forEach exits the whole method.
     */
    fun hasAccessToFarms(farms: ArrayList<SprayLogFarm>): Boolean {
        return if (permissions() == FsUserPermissions.Owner || assignedFarms.isEmpty()) true
        else {
            if (farms.isEmpty()) true
            else {
                farms.forEach { farm ->
                    if (assignedFarms.contains(farm.id)) return true
                }
                false
            }
        }
    }

    /**
     * A ticket passes when it lists no silos, or when at least one of its silo ids belongs to an
     * assigned farm in farms; unassigned farms holding the silo do not count. The loops visit
     * every silo and farm without stopping early.
     */
    fun hasAccessToSilos(ticket: Ticket, farms: ArrayList<Farm>): Boolean {
        return if (permissions() == FsUserPermissions.Owner || assignedFarms.isEmpty()) true
        else {
            val silosList = ticket.getSilosList()
            if (silosList.isEmpty()) true
            else {
                var found = false
                silosList.forEach { silo ->
                    farms.forEach { farm ->
                        if (assignedFarms.contains(farm.id)) {

                            var foundSilo = false
                            farm.silos.forEach { theSilo ->
                                if (theSilo.id == silo) foundSilo = true
                            }

                            if (foundSilo && !found) found = true
                        }
                    }
                }
                return found
            }
        }
    }

    /**
     * Does nothing when no Firebase user is signed in. Otherwise it resets the shared grain and
     * timesheet settings in GeneralHelper to fresh defaults before signing out, and it starts the
     * login screen even if signOut threw.
     */
    fun signOut(context: Context) {
        val theAuth = FirebaseAuth.getInstance()
        if (theAuth.currentUser != null) {
            GeneralHelper.grainSettings = GrainSettings()
            GeneralHelper.timesheetSettings = TimesheetSettings()
            try {
                theAuth.signOut()
            } catch (e: Throwable) {
                System.out.print(e.localizedMessage)
            }

            context.startActivity(Intent(context, LoginActivity::class.java))
        }
    }

    /**
     * An archived user always shows the generic users icon, whatever the role.
     */
    @DrawableRes
    fun icon() : Int {
        return if (this.archived) R.drawable.ic_users else permissions().icon()
    }

    /**
     * An archived user is always grey, whatever the role.
     */
    @ColorRes
    fun colour() : Int {
        return if (this.archived) R.color.grey else permissions().colour()
    }

    /**
     * This field order is the layout the Parcel constructor reads back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.id)
        parcel.writeString(this.firstName)
        parcel.writeString(this.lastName)
        parcel.writeString(this.email)
        parcel.writeString(this.streetLine1)
        parcel.writeString(this.streetLine2)
        parcel.writeString(this.suburb)
        parcel.writeString(this.postcode)
        parcel.writeString(this.state)
        parcel.writeString(this.country)
        parcel.writeString(this.phoneNumber)
        parcel.writeInt(this.ticketCount)
        parcel.writeInt(this.permissions)
        // Only the first long of the BitSet is written; an all-clear set gives an empty array, so
        // 0 is written instead.
        if (this.permissionsMap.toLongArray().isEmpty()) parcel.writeLong(0)
        else parcel.writeLong(this.permissionsMap.toLongArray()[0])
        // An all-clear BitSet gives an empty long array, so a view map with every bit cleared is
        // written as 0 and reads back that way.
        if (this.viewPermissionsMap.toLongArray().isEmpty()) parcel.writeLong(0L)
        else parcel.writeLong(this.viewPermissionsMap.toLongArray()[0])
        // Written as 1 or 0 and read back as true for any non-zero byte.
        parcel.writeByte(if (this.archived) 1 else 0)
        parcel.writeStringList(this.assignedFarms)
        parcel.writeString(this.url)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds a Parcelable's factory through a static field named CREATOR, which naming the
     * companion object supplies.
     */
    companion object CREATOR : Parcelable.Creator<FsUser> {
        override fun createFromParcel(parcel: Parcel): FsUser {
            return FsUser(parcel)
        }

        /**
         * Only allocates the array; its elements stay null until the caller fills them.
         */
        override fun newArray(size: Int): Array<FsUser?> {
            return arrayOfNulls(size)
        }
    }
}
