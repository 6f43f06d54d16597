/*
 * Turns a product identifier string into a subscription tier and answers what that tier grants.
 * fromProductIdentifier checks the string against the identifiers held in FarmSimpleProducts, and
 * the other methods only read the resulting value.
 */
package com.milenia.farmsimple.utils

enum class ProductType {
    // Unknown means the product identifier didn't match any known product.
    // None means we have no subscription, we don't have access to any paid features.
    Unknown, None, BasicMonthly, CroppingMonthly, StandardSub, EnterpriseSub, StandardAndHrSub, EnterpriseAndHrSub;

    companion object {
        /**
         * An empty string gives None before any comparison. A non-empty string that exactly
         * matches none of the six identifiers gives Unknown. For example, a string differing only
         * in case gives Unknown.
         */
        fun fromProductIdentifier(productIdentifier: String): ProductType {
            return if (productIdentifier.isEmpty()) {
                None
            } else if (productIdentifier == FarmSimpleProducts.standardProductIdentifier) {
                StandardSub
            } else if (productIdentifier == FarmSimpleProducts.enterpriseProductIdentifier) {
                EnterpriseSub
            } else if (productIdentifier == FarmSimpleProducts.standardAndHrProductIdentifier) {
                StandardAndHrSub
            } else if (productIdentifier == FarmSimpleProducts.enterpriseAndHrProductIdentifier) {
                EnterpriseAndHrSub
            } else if (productIdentifier == FarmSimpleProducts.basicMonthlyProductIdentifier) {
                BasicMonthly
            } else if (productIdentifier == FarmSimpleProducts.croppingMonthlyProductIdentifier) {
                CroppingMonthly
            } else {
                Unknown
            }
        }
    }

    /**
     * Each HR tier shares its base tier's label, so this text can't show whether HR access is
     * included.
     */
    fun string(): String {
        return when (this) {
            Unknown -> "Unknown FarmSimple Product"
            None -> "None or expired subscription"
            BasicMonthly -> "Basic Subscription"
            CroppingMonthly -> "Cropping Subscription"
            StandardSub, StandardAndHrSub -> "Standard Subscription"
            EnterpriseSub, EnterpriseAndHrSub -> "Enterprise Subscription"
        }
    }

    /**
     * True for the Standard, Enterprise and both HR tiers. False for BasicMonthly,
     * CroppingMonthly, Unknown and None.
     */
    fun allFeaturesUnlocked(): Boolean {
        return this == StandardSub || this == StandardAndHrSub || this == EnterpriseSub || this == EnterpriseAndHrSub
    }

    fun isEnterprise(): Boolean {
        return this == EnterpriseSub || this == EnterpriseAndHrSub
    }

    /**
     * Only the two HR tiers grant HR access, whatever their base tier.
     */
    fun hasHrAccess(): Boolean {
        return this == StandardAndHrSub || this == EnterpriseAndHrSub
    }
}
