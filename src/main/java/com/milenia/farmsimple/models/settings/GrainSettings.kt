/*
 * Holds grain settings, meaning scalar options plus lists of crop years and grower registrations,
 * loaded from a database snapshot whose ref is kept for later writes. update merges a partial map
 * into the fields and, when a ref is held, writes that same map to the database. The add and
 * remove methods change only the in-memory lists and match entries by id.
 */
package com.milenia.farmsimple.models.settings

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

class GrainSettings {
    var cropYears: ArrayList<CropYear> = ArrayList()
    var growerRegistrations: ArrayList<GrowerRegistration> = ArrayList()

    var showKeysInPdf: Boolean = false
    var defaultCropYear: String = ""
    var defaultRegistration: String = ""
    var ticketDisclaimer: String = ""

    /**
     * Only the snapshot constructor sets this, and while it is null update skips the database
     * write.
     */
    var snapshotRef: DatabaseReference? = null

    init {
        cropYears.clear()
        growerRegistrations.clear()
        snapshotRef = null
    }

    constructor() { }
    constructor(snapshot: DataSnapshot) {
        cropYears.clear()
        growerRegistrations.clear()
        snapshotRef = null
        snapshotRef = snapshot.ref
        val snap = snapshot.value

        // Any value that is not a map leaves the defaults: false, empty strings and empty lists.
        if (snap is HashMap<*,*>) {
            showKeysInPdf = (snap["showKeysInPdf"] as? Boolean) ?: false
            defaultCropYear = (snap["defaultCropYear"] as? String) ?: ""
            defaultRegistration = (snap["defaultRegistration"] as? String) ?: ""
            ticketDisclaimer = (snap["ticketDisclaimer"] as? String) ?: ""

            // cropYears is read as a map from child key to child map, and each key becomes a
            // CropYear id. Entries whose key is not a string or whose value is not a map are
            // skipped, and list order follows the HashMap's iteration order rather than any sort.
            val cys = snap["cropYears"]
            if (cys is HashMap<*,*>) {
                for (entry in cys.entries) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        cropYears.add(
                            CropYear(
                                entry.key.toString(),
                                entry.value as HashMap<String, Any>
                            )
                        )
                    }
                }
            }

            // The same rule as for cropYears applies here, and each child key becomes a
            // GrowerRegistration id.
            val registrations = snap["growerRegistrations"]
            if (registrations is HashMap<*,*>) {
                for (entry in registrations.entries) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        growerRegistrations.add(
                            GrowerRegistration(
                                entry.key.toString(),
                                entry.value as HashMap<String, Any>
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * An empty map does nothing. Missing or wrongly typed scalar keys keep their values. Entries
     * under cropYears and growerRegistrations are appended to the lists. The write happens only
     * when snapshotRef is set, so an object from the empty constructor changes locally only.
     */
    fun update(updates: HashMap<String, Any>) {
        if (updates.isNotEmpty()) {
            showKeysInPdf = (updates["showKeysInPdf"] as? Boolean) ?: showKeysInPdf
            defaultCropYear = (updates["defaultCropYear"] as? String) ?: defaultCropYear
            defaultRegistration = (updates["defaultRegistration"] as? String) ?: defaultRegistration
            ticketDisclaimer = (updates["ticketDisclaimer"] as? String) ?: ticketDisclaimer

            val cys = updates["cropYears"]
            if (cys is HashMap<*,*>) {
                for (entry in cys.entries) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        cropYears.add(
                            CropYear(
                                entry.key.toString(),
                                entry.value as HashMap<String, Any>
                            )
                        )
                    }
                }
            }

            val registrations = updates["growerRegistrations"]
            if (registrations is HashMap<*,*>) {
                for (entry in registrations.entries) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        growerRegistrations.add(
                            GrowerRegistration(
                                entry.key.toString(),
                                entry.value as HashMap<String, Any>
                            )
                        )
                    }
                }
            }

            // The map that was just applied locally is sent unchanged to the stored ref.
            if (snapshotRef != null) {
                snapshotRef!!.updateChildren(updates)
            }
        }
    }

    /**
     * Replaces the first entry with the same id in place, keeping its position, or appends when
     * none matches. For example, with ids [a, b], adding b swaps the second element, while adding
     * c gives [a, b, c].
     */
    fun addCropYear(cropYear: CropYear) {
        val index = cropYears.indexOfFirst { it.id == cropYear.id }

        if (index > -1) {
            cropYears[index] = cropYear
        } else {
            cropYears.add(cropYear)
        }
    }

    /**
     * Removes only the first entry with a matching id, and an unknown id does nothing.
     */
    fun removeCropYear(id: String) {
        val index = cropYears.indexOfFirst { it.id == id }

        if (index > -1) {
            cropYears.removeAt(index)
        }
    }

    /**
     * Uses the same replace-or-append by id as addCropYear.
     */
    fun addGrowerRegistration(registration: GrowerRegistration) {
        val index = growerRegistrations.indexOfFirst { it.id == registration.id }

        if (index > -1) {
            growerRegistrations[index] = registration
        } else {
            growerRegistrations.add(registration)
        }
    }

    /**
     * An id with no match leaves the list unchanged.
     */
    fun removeGrowerRegistration(id: String) {
        val index = growerRegistrations.indexOfFirst { it.id == id }

        if (index > -1) {
            growerRegistrations.removeAt(index)
        }
    }
}
