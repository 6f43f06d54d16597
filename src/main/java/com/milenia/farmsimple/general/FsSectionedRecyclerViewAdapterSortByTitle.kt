/*
 * Orders map entries that hold sections by the section's title, as a two-argument function
 * returning a negative, zero or positive Int; the map keys are ignored. invoke picks its rule from
 * the type of the left section. Equipment sections compare titles plainly, the twelve types
 * accepted by isTitledSection compare with a "none" title placed last, and every other type
 * compares equal. Titles come from titleOf through lowerTitle, which casts by the type of its
 * second argument and lowercases, so all comparisons ignore case.
 */
package com.milenia.farmsimple.general

import com.milenia.farmsimple.assets.equipment.EquipmentSection
import com.milenia.farmsimple.inventory.chemicals.ChemicalInventorySection
import com.milenia.farmsimple.inventory.fertilisers.FertiliserInventorySection
import com.milenia.farmsimple.inventory.fuel.FuelTankInventorySection
import com.milenia.farmsimple.inventory.grain.GrainSection
import com.milenia.farmsimple.inventory.grain.SiloSection
import com.milenia.farmsimple.inventory.water.WaterStorageSection
import com.milenia.farmsimple.jobs.equipmentInspections.EquipmentInspectionSection
import com.milenia.farmsimple.jobs.jobs.JobSection
import com.milenia.farmsimple.jobs.pumpReadings.PumpReadingSection
import com.milenia.farmsimple.jobs.purchaseOrders.PurchaseSection
import com.milenia.farmsimple.livestockActivities.grazing.GrazingSection
import com.milenia.farmsimple.livestockActivities.vet.VetSection
import com.milenia.farmsimple.paddockActivities.harvest.HarvestSection
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationSection
import com.milenia.farmsimple.paddockActivities.maintenance.MaintenanceSection
import com.milenia.farmsimple.paddockActivities.planting.PlantingSection
import com.milenia.farmsimple.paddockActivities.soilTesting.SoilTestSection
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogSection
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingSection
import com.milenia.farmsimple.personnel.inductions.InductionsSection
import com.milenia.farmsimple.personnel.qualifications.QualificationsSection
import com.milenia.farmsimple.personnel.toolboxMeetings.ToolboxMeetingsSection

import io.github.luizgrp.sectionedrecyclerviewadapter.Section

/**
 * Stateless singleton, so the one instance can be passed wherever a comparison function over these
 * entries is needed.
 */
internal object FsSectionedRecyclerViewAdapterSortByTitle :
    kotlin.Function2<Map.Entry<String, Section>, Map.Entry<String, Section>, Int> {
    // Sorts by lower-cased title; for all but equipment, a "none" title sorts after the others.
    // The right entry is always read as the same section type as the left one.
    override operator fun invoke(leftValue: Map.Entry<String, Section>, rightValue: Map.Entry<String, Section>): Int {
        // Equipment titles use plain string order with no "none" rule, e.g. "None" against "Pump"
        // compares "none" < "pump" and returns -1.
        if (leftValue.value is EquipmentSection) {
            // Each lowerTitle call reads and lowercases the title again; equal lowercased titles
            // such as "Pump" and "pump" fall through to 0.
            if (lowerTitle(leftValue.value, leftValue.value) >= lowerTitle(rightValue.value, leftValue.value)) {
                if (lowerTitle(leftValue.value, leftValue.value) > lowerTitle(rightValue.value, leftValue.value)) {
                    return 1
                } else {
                    return 0
                }
            } else {
                return -1
            }
        } else if (!isTitledSection(leftValue.value)) return 0
        else {
            // A left title of "none" returns 1 unless the right title is also "none", which pushes
            // such sections to the end.
            if (lowerTitle(leftValue.value, leftValue.value) == "none") {
                // Example: left "None" against right "Tractor" gives 1, and "None" against "NONE"
                // gives 0 because both lowercase to "none".
                return if (lowerTitle(rightValue.value, leftValue.value) == "none") 0 else 1
            } else if (lowerTitle(rightValue.value, leftValue.value) != "none" && lowerTitle(leftValue.value, leftValue.value) >= lowerTitle(rightValue.value, leftValue.value)) {
                // Example: "bravo" against "alpha" gives 1; "Alpha" against "alpha" reaches the 0
                // branch since both lowercase alike.
                if (lowerTitle(leftValue.value, leftValue.value) > lowerTitle(rightValue.value, leftValue.value)) {
                    return 1
                } else {
                    return 0
                }
            } else {
                // Also reached when the left title sorts first, e.g. "alpha" against "bravo".
                return -1
            }
        }
    }

    /**
     * Accepts twelve section types for the "none" rule. EquipmentSection is handled before this
     * check, and the inventory, purchase and personnel types are not listed, so invoke returns 0
     * for them.
     */
    private fun isTitledSection(section: Section): Boolean {
        return section is JobSection || section is PumpReadingSection || section is EquipmentInspectionSection
                || section is SprayLogSection || section is PlantingSection
                || section is SpreadingSection || section is HarvestSection || section is MaintenanceSection
                || section is IrrigationSection || section is SoilTestSection
                || section is GrazingSection || section is VetSection
    }

    /**
     * lowercase() here does not depend on the device locale, so "None" and "NONE" both match the
     * "none" checks in invoke.
     */
    internal fun lowerTitle(section: Section, kind: Section): String {
        return titleOf(section, kind).lowercase()
    }

    // Reads the title of section, cast to the type of kind.
    private fun titleOf(section: Section, kind: Section): String {
        // Dispatch is on kind, not on section. A section whose type differs from kind fails its
        // cast with ClassCastException, and a kind outside the listed types throws
        // IllegalStateException through error.
        return when (kind) {
            is JobSection -> (section as JobSection).title
            is PumpReadingSection -> (section as PumpReadingSection).title
            is EquipmentInspectionSection -> (section as EquipmentInspectionSection).title
            is SprayLogSection -> (section as SprayLogSection).title
            is PlantingSection -> (section as PlantingSection).title
            is SpreadingSection -> (section as SpreadingSection).title
            is HarvestSection -> (section as HarvestSection).title
            is MaintenanceSection -> (section as MaintenanceSection).title
            is IrrigationSection -> (section as IrrigationSection).title
            is SoilTestSection -> (section as SoilTestSection).title
            is GrazingSection -> (section as GrazingSection).title
            is VetSection -> (section as VetSection).title
            is EquipmentSection -> (section as EquipmentSection).title
            is PurchaseSection -> (section as PurchaseSection).title
            is GrainSection -> (section as GrainSection).title
            is SiloSection -> (section as SiloSection).title
            is ChemicalInventorySection -> (section as ChemicalInventorySection).title
            is FertiliserInventorySection -> (section as FertiliserInventorySection).title
            is FuelTankInventorySection -> (section as FuelTankInventorySection).title
            is WaterStorageSection -> (section as WaterStorageSection).title
            is InductionsSection -> (section as InductionsSection).title
            is QualificationsSection -> (section as QualificationsSection).title
            is ToolboxMeetingsSection -> (section as ToolboxMeetingsSection).title
            else -> error("Unexpected section type: ${kind::class.java.name}")
        }
    }
}
