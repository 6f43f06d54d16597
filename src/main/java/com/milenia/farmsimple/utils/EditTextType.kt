package com.milenia.farmsimple.utils

/// Possible value types for editable text.
enum class EditTextType {
    /**
     * Within this enum's body, String names this constant rather than kotlin.String.
     */
    String,
    Decimal
}
