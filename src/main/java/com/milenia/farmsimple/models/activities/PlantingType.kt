/*
 * Plain mutable record of four strings and an InputCategory, all defaulting to empty or None.
 */
package com.milenia.farmsimple.models.activities

class PlantingType {
    var id = ""
    var type = InputCategory.None
    var name = ""
    var details = ""
    var varietyId = ""
}
