/*
 * Enumerates the asset categories and maps each one to a display title, a colour resource id and a
 * drawable resource id. Because the when expressions are exhaustive, a new constant compiles only
 * once all three are given.
 */
package com.milenia.farmsimple.assets

import com.milenia.farmsimple.R

/**
 * Declaration order sets each ordinal, which AssetSection passes to its listener, so reordering or
 * inserting constants changes those numbers.
 */
enum class AssetType {
    Farms,
    Rain,
    Cultivars,
    Livestock,
    Equipment,
    Chemicals,
    Fertilisers,
    Users,
    HumanResources,
    OtherAssets;

    fun title(): String = when (this) {
        Farms -> "Farms"
        Rain -> "Rain Gauges"
        Cultivars -> "Cultivars"
        Livestock -> "Livestock"
        Equipment -> "Equipment"
        Chemicals -> "Chemicals"
        Fertilisers -> "Fertilisers"
        Users -> "Users"
        HumanResources -> "Human Resources"
        OtherAssets -> "Other"
    }

    /**
     * Returns a resource id, not a colour value, and AssetSection resolves it with
     * ContextCompat.getColor.
     */
    fun colour(): Int = when (this) {
        Farms -> R.color.farm_asset_colour
        Rain -> R.color.rain_gauge_colour
        Cultivars -> R.color.cultivar_colour
        Livestock -> R.color.livestock_colour
        Equipment -> R.color.equipment_colour
        Chemicals -> R.color.chemical_colour
        Fertilisers -> R.color.fertiliser_colour
        Users -> R.color.user_blue
        HumanResources -> R.color.work_type_colour
        OtherAssets -> R.color.nozzle_colour
    }

    fun image(): Int = when (this) {
        Farms -> R.drawable.ic_farms
        Rain -> R.drawable.ic_rain_gauge
        Cultivars -> R.drawable.ic_cultivars
        Livestock -> R.drawable.ic_livestock
        Equipment -> R.drawable.ic_equipment
        Chemicals -> R.drawable.ic_chemicals
        Fertilisers -> R.drawable.ic_fertilisers
        Users -> R.drawable.ic_users
        HumanResources -> R.drawable.ic_human_resources
        OtherAssets -> R.drawable.ic_other_assets
    }
}
