/*
 * Gives names and display messages to the error status codes returned by a data endpoint, looked
 * up by raw number.
 */
package com.milenia.farmsimple.models.assets

// Represents a response code from the Metos Data endpoint
enum class MetosDataResponseCodes(val raw: Int) {
    DataOverLimit(400),
    Unauthorised(401),
    NoPermissions(403),
    InvalidParams(406);

    fun string(): String {
        return when(this) {
            DataOverLimit -> "400 - Data over limit"
            Unauthorised -> "401 - Unauthorised"
            NoPermissions -> "403 - No permissions - No rights"
            InvalidParams -> "406 - Specified params are not acceptable"
        }
    }

    companion object {
        /**
         * Returns null for any code not listed, such as 200 or 500.
         */
        fun valueOf(value: Int): MetosDataResponseCodes? {
            return values().find { it.raw == value }
        }
    }
}
