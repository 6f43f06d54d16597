/*
 * Lists the ways soil tests can be sorted, and string gives each one's display label. The Paddock
 * label follows the farm's configured paddock nomenclature.
 */
package com.milenia.farmsimple.paddockActivities.soilTesting

import com.milenia.farmsimple.utils.GeneralHelper

enum class SoilTestSortType {
  SampleDate,
  Status,
  Paddock;

  fun string():String {
    return when (this) {
      SampleDate -> "Sample Date"
      Status -> "Status"
      Paddock -> GeneralHelper.getGeneral().paddockNomenclature().string()
    }
  }

  companion object {
    /**
     * Maps a stored ordinal back to a type, so 1 gives Status and 3 gives null.
     */
    fun valueOf(value: Int): SoilTestSortType? {
      for (type in SoilTestSortType.entries) {
        if (type.ordinal == value) {
          return type
        }
      }
      return null
    }
  }
}
