/*
 * Orders map entries whose values are list sections by each section's title, with "none" and
 * "unassigned" held at fixed ends of the order. The title is found by matching the left entry's
 * section against a fixed set of section types and reading the same property from both entries.
 * The title is lowercased with Locale.ROOT, so "Paddock A" and "paddock a" compare equal on any
 * device language. A second pass turns the two titles into -1, 0 or 1, and the sortAscending flag
 * chosen at construction flips both the alphabetical order and where the two special titles go.
 */
package com.milenia.farmsimple.general

import com.milenia.farmsimple.inventory.chemicals.ChemicalInventorySection
import com.milenia.farmsimple.inventory.fertilisers.FertiliserInventorySection
import com.milenia.farmsimple.inventory.fuel.FuelTankInventorySection
import com.milenia.farmsimple.inventory.grain.SiloSection
import com.milenia.farmsimple.jobs.equipmentInspections.EquipmentInspectionSection
import com.milenia.farmsimple.jobs.jobs.JobSection
import com.milenia.farmsimple.jobs.pumpReadings.PumpReadingSection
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

import java.util.Locale

/**
 * Written as a two-argument function returning Int, so an instance can be passed anywhere such a
 * function is expected. A false sortAscending gives descending order.
 */
internal class SortByNameComparator(private val sortAscending: Boolean) :
        (MutableMap.MutableEntry<String, Section>?,
        MutableMap.MutableEntry<String, Section>?) -> Int {

    /**
     * Both entries must be non-null, since each is dereferenced with !!. Returns a negative value
     * when l should come first, 1 when r should, and 0 for equal titles.
     */
    override fun invoke(
        l: MutableMap.MutableEntry<String, Section>?,
        r: MutableMap.MutableEntry<String, Section>?
    ): Int {
        // Declared without a value so that each branch of the when below must assign both titles
        // exactly once.
        val leftTitle: String
        val rightTitle: String
        // Only the left entry's type picks the branch, and the right entry is then cast to that
        // same type. Both entries must therefore hold the same section class, or the cast on the
        // right side throws.
        when (l!!.value) {
            is JobSection -> {
                leftTitle = (l.value as JobSection).title.lowercase(Locale.ROOT)
                // Titles are lowercased before comparing, so the result depends only on letters
                // and not on case.
                rightTitle = (r!!.value as JobSection).title.lowercase(Locale.ROOT)
            }
            is PumpReadingSection -> {
                leftTitle = (l.value as PumpReadingSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as PumpReadingSection).title.lowercase(Locale.ROOT)
            }
            is EquipmentInspectionSection -> {
                leftTitle = (l.value as EquipmentInspectionSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as EquipmentInspectionSection).title.lowercase(Locale.ROOT)
            }
            is SprayLogSection -> {
                leftTitle = (l.value as SprayLogSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as SprayLogSection).title.lowercase(Locale.ROOT)
            }
            is PlantingSection -> {
                leftTitle = (l.value as PlantingSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as PlantingSection).title.lowercase(Locale.ROOT)
            }
            is SpreadingSection -> {
                leftTitle = (l.value as SpreadingSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as SpreadingSection).title.lowercase(Locale.ROOT)
            }
            is HarvestSection -> {
                leftTitle = (l.value as HarvestSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as HarvestSection).title.lowercase(Locale.ROOT)
            }
            is MaintenanceSection -> {
                leftTitle = (l.value as MaintenanceSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as MaintenanceSection).title.lowercase(Locale.ROOT)
            }
            is IrrigationSection -> {
                leftTitle = (l.value as IrrigationSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as IrrigationSection).title.lowercase(Locale.ROOT)
            }
            is SoilTestSection -> {
                leftTitle = (l.value as SoilTestSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as SoilTestSection).title.lowercase(Locale.ROOT)
            }
            is SiloSection -> {
                leftTitle = (l.value as SiloSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as SiloSection).title.lowercase(Locale.ROOT)
            }
            is ChemicalInventorySection -> {
                leftTitle = (l.value as ChemicalInventorySection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as ChemicalInventorySection).title.lowercase(Locale.ROOT)
            }
            is FertiliserInventorySection -> {
                leftTitle = (l.value as FertiliserInventorySection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as FertiliserInventorySection).title.lowercase(Locale.ROOT)
            }
            is FuelTankInventorySection -> {
                leftTitle = (l.value as FuelTankInventorySection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as FuelTankInventorySection).title.lowercase(Locale.ROOT)
            }
            is GrazingSection -> {
                leftTitle = (l.value as GrazingSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as GrazingSection).title.lowercase(Locale.ROOT)
            }
            is VetSection -> {
                leftTitle = (l.value as VetSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as VetSection).title.lowercase(Locale.ROOT)
            }
            is InductionsSection -> {
                leftTitle = (l.value as InductionsSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as InductionsSection).title.lowercase(Locale.ROOT)
            }
            is QualificationsSection -> {
                leftTitle = (l.value as QualificationsSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as QualificationsSection).title.lowercase(Locale.ROOT)
            }
            is ToolboxMeetingsSection -> {
                leftTitle = (l.value as ToolboxMeetingsSection).title.lowercase(Locale.ROOT)
                rightTitle = (r!!.value as ToolboxMeetingsSection).title.lowercase(Locale.ROOT)
            }
            else -> {
                // Sections of any type not listed above get empty titles on both sides, so they
                // compare equal and return 0. That leaves their relative order to the sort being
                // used.
                leftTitle = ""
                rightTitle = ""
            }
        }

        // The inner when decides whether l goes before r; true maps to -1 and false to 1. Equal
        // titles are tested first, so two "none" entries give 0 rather than a contradiction.
        return when {
            leftTitle == rightTitle -> {
                0
            }
            when {
                // In ascending order "none" is tested before "unassigned". So left "unassigned"
                // and right "none" matches the rightTitle == "none" case, returns true and gives
                // -1, and "unassigned" comes first.
                sortAscending -> {
                    when {
                        leftTitle == "none" -> { //none is last
                            false
                        }
                        rightTitle == "none" -> { //none is last
                            true
                        }
                        leftTitle == "unassigned" -> { //unassigned is first
                            true
                        }
                        rightTitle == "unassigned" -> { //unassigned is first
                            false
                        }
                        else -> {
                            // Any other pair is compared lexicographically by UTF-16 code unit.
                            // For example, "apple" < "barn" is true, giving -1.
                            leftTitle < rightTitle
                        }
                    }
                }
                else -> {
                    // Descending mirrors the ascending rules. "none" moves to the front,
                    // "unassigned" to the back, and the remaining titles reverse.
                    when {
                        leftTitle == "none" -> { //none is first
                            true
                        }
                        rightTitle == "none" -> { //none is first
                            false
                        }
                        leftTitle == "unassigned" -> { //unassigned is last
                            false
                        }
                        rightTitle == "unassigned" -> { //unassigned is last
                            true
                        }
                        else -> {
                            // For example, left "barn" and right "apple" makes this true, returns
                            // -1, and puts "barn" first.
                            leftTitle > rightTitle
                        }
                    }
                }
            } -> {
                -1
            }
            else -> {
                // Reached whenever the titles differ and l should not come first. For example, in
                // ascending order left "none" against right "apple" gives 1, so "none" sorts after
                // it.
                1
            }
        }
    }
}
