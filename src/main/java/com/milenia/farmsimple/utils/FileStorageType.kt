/*
 * Maps each stored file kind to its MIME content type and a drawable icon, and turns a stored
 * ordinal back into an enum value.
 */
package com.milenia.farmsimple.utils

import com.milenia.farmsimple.R

enum class FileStorageType {
    Pdf,
    Jpg;

    fun metaContentType(): String = when (this) {
        Pdf -> "application/pdf"
        Jpg -> "image/jpeg"
    }

    fun image(): Int = when (this) {
        Pdf -> R.drawable.ic_pdf_outlined
        Jpg -> R.drawable.ic_image_file
    }

    companion object {
        private val types = values()

        /**
         * Indexes the values array directly, so an out-of-range ordinal throws, unlike valueOf
         * below.
         */
        fun fromInt(type: Int): FileStorageType = types[type]

        fun valueOf(value: Int): FileStorageType? {
            types.forEach {
                if (it.ordinal == value) return it
            }

            return null
        }
    }
}
