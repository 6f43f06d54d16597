/*
 * Names the app section a stored file belongs to, supplies the string used for that section in the
 * database, and turns an ordinal back into a value.
 */
package com.milenia.farmsimple.utils

enum class FirebaseStorageOrigin {
    General,
    Equipment,
    Chemical,
    Fertiliser,
    Jobs,
    SprayLog,
    Planting,
    Spreading,
    Harvest,
    Maintenance,
    Irrigation,
    VetTreatment,
    PurchaseOrder,
    Contracts,
    WaterLicence,
    Qualification,
    Induction,
    ToolboxMeeting;

    /**
     * The strings do not always follow the case name: Spreading gives "fertilising" and
     * Maintenance gives "paddockMaintenance".
     */
    fun databaseString(): String = when (this) {
        General -> "general"
        Equipment -> "equipment"
        Chemical -> "chemicals"
        Fertiliser -> "fertilisers"
        Jobs -> "jobs"
        SprayLog -> "sprayLogs"
        Planting -> "planting"
        Spreading -> "fertilising"
        Harvest -> "harvest"
        Maintenance -> "paddockMaintenance"
        Irrigation -> "irrigation"
        VetTreatment -> "vetTreatments"
        PurchaseOrder -> "purchaseOrders"
        Contracts -> "contracts"
        WaterLicence -> "waterLicences"
        Qualification -> "qualifications"
        Induction -> "inductions"
        ToolboxMeeting -> "toolboxMeetings"
    }

    companion object {
        private val types = values()

        /**
         * An ordinal outside 0..17 throws here, while valueOf(Int) returns null for it. Reordering
         * the cases changes which value each ordinal maps to.
         */
        fun fromInt(type: Int): FirebaseStorageOrigin = types[type]

        fun valueOf(value: Int): FirebaseStorageOrigin? {
            types.forEach {
                if (it.ordinal == value) return it
            }

            return null
        }
    }
}
