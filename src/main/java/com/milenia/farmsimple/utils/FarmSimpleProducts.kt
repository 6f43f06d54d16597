/*
 * Holds the store product identifier for each subscription tier as companion-level vars, read as
 * FarmSimpleProducts.basicMonthlyProductIdentifier and so on, and reassignable at runtime.
 */
package com.milenia.farmsimple.utils

class FarmSimpleProducts {
    companion object Factory {

        // Subscription product identifiers
        var basicMonthlyProductIdentifier = "com.milenia.farmsimple.BasicMonthly"
        var croppingMonthlyProductIdentifier = "com.milenia.farmSimple.CroppingMonthly"
        var standardProductIdentifier = "com.milenia.farmSimple.StandardSub"
        var enterpriseProductIdentifier = "com.milenia.farmSimple.EnterpriseSub"
        var standardAndHrProductIdentifier = "com.milenia.farmSimple.StandardAndHrSub"
        var enterpriseAndHrProductIdentifier = "com.milenia.farmSimple.EnterpriseAndHrSub"
    }
}
