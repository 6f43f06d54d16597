/*
 * Holds an id, category, name and details, defaulting to Equipment.
 */
package com.milenia.farmsimple.models.jobs

class PurchaseCategorySelector {

    var id: String = ""
    var type = PurchaseCategory.Equipment
    var name = ""
    var details = ""
}
