/*
 * Models a contractor stored as a Firebase Realtime Database node, built blank, from a snapshot,
 * or from a parcel, and able to be parcelled again. The snapshot constructor records the node's
 * reference as url, and update later uses that url to write changed fields back to the same node.
 * The address getters turn the four raw address parts into up to four display lines, with empty
 * parts skipped. writeToParcel and the parcel constructor must handle fields in the same order.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

class Contractor : Parcelable {
    /**
     * Supplied by the caller rather than read from the snapshot value, so it is never overwritten
     * by update.
     */
    var id: String
    var firstName: String
    var lastName: String
    var company: String
    var companyAbn: String
    var email: String
    var phoneNumber: String
    var emergencyContact: String
    var emergencyPhoneNumber: String
    var streetLine1: String
    var streetLine2: String
    var suburb: String
    var postcode: String
    var state: String
    var country: String
    var notes: String
    var archived: Boolean
    /**
     * String form of the database reference; while empty, update changes only the local fields and
     * writes nothing remotely.
     */
    var url: String

    /**
     * Sets every string to empty and archived to false, so the other constructors only overwrite
     * what they can read.
     */
    constructor() {
        id = ""
        firstName = ""
        lastName = ""
        company = ""
        companyAbn = ""
        email = ""
        phoneNumber = ""
        emergencyContact = ""
        emergencyPhoneNumber = ""
        streetLine1 = ""
        streetLine2 = ""
        suburb = ""
        postcode = ""
        state = ""
        country = ""
        notes = ""
        archived = false
        url = ""
    }

    /**
     * Only a HashMap value is read; otherwise only id and url are set. A key that is missing or
     * holds another type leaves that field empty or false.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id
        this.url = snapshot.ref.toString()
        val value = snapshot.value
        if (value is HashMap<*, *>) {
            this.firstName = if (value["firstName"] is String) value["firstName"] as String else ""
            this.lastName = if (value["lastName"] is String) value["lastName"] as String else ""
            this.company = if (value["company"] is String) value["company"] as String else ""
            this.companyAbn = if (value["companyAbn"] is String) value["companyAbn"] as String else ""
            this.email = if (value["email"] is String) value["email"] as String else ""
            this.phoneNumber = if (value["phoneNumber"] is String) value["phoneNumber"] as String else ""
            this.emergencyContact = if (value["emergencyContact"] is String) value["emergencyContact"] as String else ""
            this.emergencyPhoneNumber = if (value["emergencyPhoneNumber"] is String) value["emergencyPhoneNumber"] as String else ""
            this.streetLine1 = if (value["streetLine1"] is String) value["streetLine1"] as String else ""
            this.streetLine2 = if (value["streetLine2"] is String) value["streetLine2"] as String else ""
            this.suburb = if (value["suburb"] is String) value["suburb"] as String else ""
            this.postcode = if (value["postcode"] is String) value["postcode"] as String else ""
            this.state = if (value["state"] is String) value["state"] as String else ""
            this.country = if (value["country"] is String) value["country"] as String else ""
            this.notes = if (value["notes"] is String) value["notes"] as String else ""
            this.archived = if (value["archived"] is Boolean) value["archived"] as Boolean else false
        }
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; a null string becomes empty.
     */
    constructor(parcel: Parcel) : this() {
        this.id = parcel.readString() ?: ""
        this.firstName = parcel.readString() ?: ""
        this.lastName = parcel.readString() ?: ""
        this.company = parcel.readString() ?: ""
        this.companyAbn = parcel.readString() ?: ""
        this.email = parcel.readString() ?: ""
        this.phoneNumber = parcel.readString() ?: ""
        this.emergencyContact = parcel.readString() ?: ""
        this.emergencyPhoneNumber = parcel.readString() ?: ""
        this.streetLine1 = parcel.readString() ?: ""
        this.streetLine2 = parcel.readString() ?: ""
        this.suburb = parcel.readString() ?: ""
        this.postcode = parcel.readString() ?: ""
        this.state = parcel.readString() ?: ""
        this.country = parcel.readString() ?: ""
        this.notes = parcel.readString() ?: ""
        // Any nonzero byte counts as archived, matching the 1 or 0 written by writeToParcel.
        this.archived = parcel.readByte().toInt() != 0
        this.url = parcel.readString() ?: ""
    }

    /**
     * Local fields change only for known keys whose values have the expected type, but the whole
     * map, including unknown or wrongly typed keys, is still sent to the database. The remote
     * write is started but not awaited, so local state can differ from the database if it fails.
     */
    fun update(updates: HashMap<String, Any>) {
        if (updates.isNotEmpty()) {
            if (updates["firstName"] is String) this.firstName = updates["firstName"] as String
            if (updates["lastName"] is String) this.lastName = updates["lastName"] as String
            if (updates["company"] is String) this.company = updates["company"] as String
            if (updates["companyAbn"] is String) this.companyAbn = updates["companyAbn"] as String
            if (updates["email"] is String) this.email = updates["email"] as String
            if (updates["phoneNumber"] is String) this.phoneNumber = updates["phoneNumber"] as String
            if (updates["emergencyContact"] is String) this.emergencyContact = updates["emergencyContact"] as String
            if (updates["emergencyPhoneNumber"] is String) this.emergencyPhoneNumber = updates["emergencyPhoneNumber"] as String
            if (updates["streetLine1"] is String) this.streetLine1 = updates["streetLine1"] as String
            if (updates["streetLine2"] is String) this.streetLine2 = updates["streetLine2"] as String
            if (updates["suburb"] is String) this.suburb = updates["suburb"] as String
            if (updates["postcode"] is String) this.postcode = updates["postcode"] as String
            if (updates["state"] is String) this.state = updates["state"] as String
            if (updates["country"] is String) this.country = updates["country"] as String
            if (updates["notes"] is String) this.notes = updates["notes"] as String
            if (updates["archived"] is Boolean) this.archived = updates["archived"] as Boolean
        }

        // An empty map skips the local step above but still reaches this call when url is set.
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance()
                .getReferenceFromUrl(url)
                .updateChildren(updates as Map<String, Any>)
        }
    }

    /**
     * First name present gives "first last", so "Ann" with an empty last name yields "Ann " with a
     * trailing space. Otherwise the last name is used, then the email text before "@"; "sam@host"
     * gives "sam", and an email with no "@" is returned whole.
     */
    fun name(): String {
        return when {
            this.firstName.isNotEmpty() -> "$firstName $lastName"
            this.lastName.isNotEmpty() -> this.lastName
            else -> this.email.substringBefore("@")
        }
    }

    /**
     * True when any of street lines, the joined suburb, state and postcode, or country is
     * non-empty.
     */
    fun addressSpecified(): Boolean {
        return this.rawAddressLine1().isNotEmpty() || this.rawAddressLine2().isNotEmpty() || this.rawAddressLine3().isNotEmpty() || this.rawAddressLine4().isNotEmpty()
    }

    /**
     * The four getters return the first, second, third and fourth non-empty raw lines. With
     * streetLine1 empty, streetLine2 "12 Main St", suburb "Oakdale", state "NSW", postcode "2830"
     * and country "Land", the lines are "12 Main St", "Oakdale, NSW, 2830", "Land" and "".
     */
    fun getAddressLine1(): String {
        return when {
            this.rawAddressLine1().isNotEmpty() -> this.rawAddressLine1()
            this.rawAddressLine2().isNotEmpty() -> this.rawAddressLine2()
            this.rawAddressLine3().isNotEmpty() -> this.rawAddressLine3()
            else -> this.rawAddressLine4()
        }
    }

    fun getAddressLine2(): String {
        return when {
            this.rawAddressLine1().isNotEmpty() -> when {
                this.rawAddressLine2().isNotEmpty() -> this.rawAddressLine2()
                this.rawAddressLine3().isNotEmpty() -> this.rawAddressLine3()
                else -> this.rawAddressLine4()
            }
            this.rawAddressLine2().isNotEmpty() -> when {
                this.rawAddressLine3().isNotEmpty() -> this.rawAddressLine3()
                else -> this.rawAddressLine4()
            }
            this.rawAddressLine3().isNotEmpty() -> this.rawAddressLine4()
            else -> ""
        }
    }

    fun getAddressLine3(): String {
        return when {
            this.rawAddressLine1().isNotEmpty() -> when {
                this.rawAddressLine2().isNotEmpty() -> when {
                    this.rawAddressLine3().isNotEmpty() -> this.rawAddressLine3()
                    else -> this.rawAddressLine4()
                }
                this.rawAddressLine3().isNotEmpty() -> this.rawAddressLine4()
                else -> ""
            }
            this.rawAddressLine2().isNotEmpty() && this.rawAddressLine3().isNotEmpty() -> this.rawAddressLine4()
            else -> ""
        }
    }

    /**
     * Country appears here only when both street lines and the suburb line are all non-empty.
     */
    fun getAddressLine4(): String {
        return if (this.rawAddressLine1().isNotEmpty() && this.rawAddressLine2().isNotEmpty() && this.rawAddressLine3().isNotEmpty()) this.rawAddressLine4() else ""
    }

    private fun rawAddressLine1(): String {
        return this.streetLine1
    }

    private fun rawAddressLine2(): String {
        return this.streetLine2
    }

    /**
     * Joins the non-empty parts in the order suburb, state, postcode with ", "; suburb "Oakdale",
     * empty state and postcode "2830" give "Oakdale, 2830", and all empty gives "".
     */
    private fun rawAddressLine3(): String {
        val addressLine3List = arrayListOf<String>()
        if (this.suburb.isNotEmpty()) addressLine3List.add(this.suburb)
        if (this.state.isNotEmpty()) addressLine3List.add(this.state)
        if (this.postcode.isNotEmpty()) addressLine3List.add(this.postcode)

        return addressLine3List.joinToString()
    }

    private fun rawAddressLine4(): String {
        return this.country
    }

    /**
     * Write order must match the parcel constructor's read order; adding or moving a field means
     * changing both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.id)
        parcel.writeString(this.firstName)
        parcel.writeString(this.lastName)
        parcel.writeString(this.company)
        parcel.writeString(this.companyAbn)
        parcel.writeString(this.email)
        parcel.writeString(this.phoneNumber)
        parcel.writeString(this.emergencyContact)
        parcel.writeString(this.emergencyPhoneNumber)
        parcel.writeString(this.streetLine1)
        parcel.writeString(this.streetLine2)
        parcel.writeString(this.suburb)
        parcel.writeString(this.postcode)
        parcel.writeString(this.state)
        parcel.writeString(this.country)
        parcel.writeString(this.notes)
        // Boolean stored as a single byte, 1 or 0.
        parcel.writeByte(if (this.archived) 1 else 0)
        parcel.writeString(this.url)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that Android's Parcelable handling finds the creator as a static field when
     * rebuilding a Contractor from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<Contractor> {
        override fun createFromParcel(parcel: Parcel): Contractor {
            return Contractor(parcel)
        }

        override fun newArray(size: Int): Array<Contractor?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Every contractor gets the same icon whether archived or not.
     */
    fun icon(): Int {
        return R.drawable.ic_users_filled
    }

    /**
     * Archived contractors show grey; all others use the contractor colour.
     */
    fun colour(): Int {
        return when {
            this.archived -> R.color.grey
            else -> R.color.user_contractor
        }
    }
}
