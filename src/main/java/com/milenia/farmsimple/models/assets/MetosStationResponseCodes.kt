/*
 * Gives names and display messages to the error status codes of a station endpoint; unlike the
 * data codes, 406 is absent and 500 is present.
 */
package com.milenia.farmsimple.models.assets

// Represents a response code from the Metos Station endpoint
enum class MetosStationResponseCodes(val raw: Int) {

    WrongParameters(400),
    Unauthorised(401),
    NoPermissions(403),
    Unknown(500);

    fun string(): String {
        return when(this) {
            WrongParameters -> "400 - Wrong parameters"
            Unauthorised -> "401 - Unauthorised"
            NoPermissions -> "403 - No permissions - No rights"
            Unknown -> "500 - Something went wrong server side, contact support with all required details"
        }
    }

    companion object {
        /**
         * Returns null for unlisted codes, for example 404.
         */
        fun valueOf(value: Int): MetosStationResponseCodes? {
            return values().find { it.raw == value }
        }
    }
}
