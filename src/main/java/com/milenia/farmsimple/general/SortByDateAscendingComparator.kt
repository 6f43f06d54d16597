/*
 * Orders map entries holding list sections so that dated sections run from lowest to highest date
 * and any section titled "none" sinks to the end. Each entry's key is ignored; only the Section
 * value is read. The branch is picked by the runtime type of o1's section, and o2's section is
 * cast to that same type. Every listed branch applies the same three-way rule to title and date. A
 * value of any other Section type compares equal to everything.
 */
package com.milenia.farmsimple.general

import com.milenia.farmsimple.inventory.grain.GrainSection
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

// Sorts sections by date, oldest first; sections titled "none" go to the end.
internal object SortByDateAscendingComparator :
    Comparator<Map.Entry<String, Section>> {
    /**
     * Returns a negative, zero or positive Int as Comparator requires. Every entry in one sort
     * must hold the same section type: o2 is cast with `as` to o1's type, so a pair of different
     * listed types throws ClassCastException instead of returning a result.
     */
    override fun compare(
        o1: Map.Entry<String, Section>,
        o2: Map.Entry<String, Section>
    ): Int {
        // The casts inside each branch are written out rather than smart-cast from this `when`. If
        // o1's section matches none of the listed types, the result is 0, and a stable sort then
        // keeps such entries in their input order.
        return when (o1.value) {
            is JobSection -> {
                // The "none" match ignores case, since lowercase() makes "None" and "NONE" match
                // as well. An o1 titled this way returns 1 (0 against another "none") before any
                // date is looked at, so its date never affects where it lands.
                if ((o1.value as JobSection).title.lowercase() == "none")
                    // Two "none" sections compare equal, so a stable sort keeps them in their
                    // original order at the tail. A "none" o1 against a dated o2 always gives 1,
                    // which mirrors the -1 in the next branch.
                    if ((o2.value as JobSection).title.lowercase() == "none") 0 else 1
                else {
                    // With o1 dated, a "none" o2 wins first and gives -1, so real dates always
                    // come ahead of the placeholder. Otherwise dates decide. If o1's date compares
                    // lower than o2's, the result is -1 and o1 goes first. For example, dates 3
                    // and 7 give -1, while 7 and 3 fall through to 1.
                    if ((o2.value as JobSection).title.lowercase() == "none" ||
                        (o1.value as JobSection).date < (o2.value as JobSection).date
                    ) {
                        -1
                    } else if ((o1.value as JobSection).date == (o2.value as JobSection).date) {
                        // Equal dates with neither title "none" count as a tie, so the sort's
                        // stability alone decides their order.
                        0
                    } else {
                        // This is reached only when o1's date compares higher than o2's. It keeps
                        // the order a proper total order: swapping the arguments flips the sign.
                        1
                    }
                }
            }

            is PumpReadingSection -> {
                // Pump reading sections follow exactly the job-section rule: "none" last, then
                // ascending date.
                if ((o1.value as PumpReadingSection).title.lowercase() == "none")
                    if ((o2.value as PumpReadingSection).title.lowercase() == "none") 0 else 1
                else {
                    // The "none" check on o2 must come before the date test, or a placeholder with
                    // an early date would move ahead of real sections.
                    if ((o2.value as PumpReadingSection).title.lowercase() == "none" ||
                        (o1.value as PumpReadingSection).date < (o2.value as PumpReadingSection).date
                    ) {
                        -1
                    } else if ((o1.value as PumpReadingSection).date == (o2.value as PumpReadingSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is EquipmentInspectionSection -> {
                // Equipment inspections use the same ordering. Both sections must be inspections,
                // or the cast on o2 fails.
                if ((o1.value as EquipmentInspectionSection).title.lowercase() == "none")
                    if ((o2.value as EquipmentInspectionSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as EquipmentInspectionSection).title.lowercase() == "none" ||
                        (o1.value as EquipmentInspectionSection).date < (o2.value as EquipmentInspectionSection).date
                    ) {
                        -1
                    } else if ((o1.value as EquipmentInspectionSection).date == (o2.value as EquipmentInspectionSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is PurchaseSection -> {
                // Purchase sections are ordered by the same "none"-last, ascending-date rule.
                if ((o1.value as PurchaseSection).title.lowercase() == "none")
                    if ((o2.value as PurchaseSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as PurchaseSection).title.lowercase() == "none" ||
                        (o1.value as PurchaseSection).date < (o2.value as PurchaseSection).date
                    ) {
                        -1
                    } else if ((o1.value as PurchaseSection).date == (o2.value as PurchaseSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is SoilTestSection -> {
                // Soil test sections use the identical comparison, so any change to the rule has
                // to be repeated in every branch to keep the lists consistent.
                if ((o1.value as SoilTestSection).title.lowercase() == "none")
                    if ((o2.value as SoilTestSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as SoilTestSection).title.lowercase() == "none" ||
                        (o1.value as SoilTestSection).date < (o2.value as SoilTestSection).date
                    ) {
                        -1
                    } else if ((o1.value as SoilTestSection).date == (o2.value as SoilTestSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is SprayLogSection -> {
                // Spray log sections: titles are lowercased on every comparison, so "None" here
                // also sorts last.
                if ((o1.value as SprayLogSection).title.lowercase() == "none")
                    if ((o2.value as SprayLogSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as SprayLogSection).title.lowercase() == "none" ||
                        (o1.value as SprayLogSection).date < (o2.value as SprayLogSection).date
                    ) {
                        -1
                    } else if ((o1.value as SprayLogSection).date == (o2.value as SprayLogSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is PlantingSection -> {
                // Planting sections use the same rule. Equal dates give 0, not a title-based
                // tiebreak.
                if ((o1.value as PlantingSection).title.lowercase() == "none")
                    if ((o2.value as PlantingSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as PlantingSection).title.lowercase() == "none" ||
                        (o1.value as PlantingSection).date < (o2.value as PlantingSection).date
                    ) {
                        -1
                    } else if ((o1.value as PlantingSection).date == (o2.value as PlantingSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is SpreadingSection -> {
                // Spreading sections use the same three outcomes: -1 for earlier or against
                // "none", 0 for equal, and 1 otherwise.
                if ((o1.value as SpreadingSection).title.lowercase() == "none")
                    if ((o2.value as SpreadingSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as SpreadingSection).title.lowercase() == "none" ||
                        (o1.value as SpreadingSection).date < (o2.value as SpreadingSection).date
                    ) {
                        -1
                    } else if ((o1.value as SpreadingSection).date == (o2.value as SpreadingSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is HarvestSection -> {
                // Harvest sections share the comparison. A "none" o1 is decided before its date is
                // read.
                if ((o1.value as HarvestSection).title.lowercase() == "none")
                    if ((o2.value as HarvestSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as HarvestSection).title.lowercase() == "none" ||
                        (o1.value as HarvestSection).date < (o2.value as HarvestSection).date
                    ) {
                        -1
                    } else if ((o1.value as HarvestSection).date == (o2.value as HarvestSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is MaintenanceSection -> {
                // Maintenance sections use the same placeholder-last, ascending-date ordering.
                if ((o1.value as MaintenanceSection).title.lowercase() == "none")
                    if ((o2.value as MaintenanceSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as MaintenanceSection).title.lowercase() == "none" ||
                        (o1.value as MaintenanceSection).date < (o2.value as MaintenanceSection).date
                    ) {
                        -1
                    } else if ((o1.value as MaintenanceSection).date == (o2.value as MaintenanceSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is IrrigationSection -> {
                // Irrigation sections use the same rule. The o2 cast assumes an irrigation section
                // as well.
                if ((o1.value as IrrigationSection).title.lowercase() == "none")
                    if ((o2.value as IrrigationSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as IrrigationSection).title.lowercase() == "none" ||
                        (o1.value as IrrigationSection).date < (o2.value as IrrigationSection).date
                    ) {
                        -1
                    } else if ((o1.value as IrrigationSection).date == (o2.value as IrrigationSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is GrainSection -> {
                // Grain inventory sections use the same date ordering as the activity sections
                // above.
                if ((o1.value as GrainSection).title.lowercase() == "none")
                    if ((o2.value as GrainSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as GrainSection).title.lowercase() == "none" ||
                        (o1.value as GrainSection).date < (o2.value as GrainSection).date
                    ) {
                        -1
                    } else if ((o1.value as GrainSection).date == (o2.value as GrainSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is GrazingSection -> {
                // Grazing sections use the same comparison, title first and then date.
                if ((o1.value as GrazingSection).title.lowercase() == "none")
                    if ((o2.value as GrazingSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as GrazingSection).title.lowercase() == "none" ||
                        (o1.value as GrazingSection).date < (o2.value as GrazingSection).date
                    ) {
                        -1
                    } else if ((o1.value as GrazingSection).date == (o2.value as GrazingSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is VetSection -> {
                // Vet sections are handled identically: "none" last, then by ascending date.
                if ((o1.value as VetSection).title.lowercase() == "none")
                    if ((o2.value as VetSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as VetSection).title.lowercase() == "none" ||
                        (o1.value as VetSection).date < (o2.value as VetSection).date
                    ) {
                        -1
                    } else if ((o1.value as VetSection).date == (o2.value as VetSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is InductionsSection -> {
                // Induction sections share the rule. Two "none" inductions compare as 0.
                if ((o1.value as InductionsSection).title.lowercase() == "none")
                    if ((o2.value as InductionsSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as InductionsSection).title.lowercase() == "none" ||
                        (o1.value as InductionsSection).date < (o2.value as InductionsSection).date
                    ) {
                        -1
                    } else if ((o1.value as InductionsSection).date == (o2.value as InductionsSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is QualificationsSection -> {
                // Qualification sections are ordered by the same ascending-date logic.
                if ((o1.value as QualificationsSection).title.lowercase() == "none")
                    if ((o2.value as QualificationsSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as QualificationsSection).title.lowercase() == "none" ||
                        (o1.value as QualificationsSection).date < (o2.value as QualificationsSection).date
                    ) {
                        -1
                    } else if ((o1.value as QualificationsSection).date == (o2.value as QualificationsSection).date) {
                        0
                    } else {
                        1
                    }
                }
            }

            is ToolboxMeetingsSection -> {
                // Toolbox meeting sections are the last listed type. Anything after this falls to
                // the `else` and compares as 0.
                if ((o1.value as ToolboxMeetingsSection).title.lowercase() == "none")
                    if ((o2.value as ToolboxMeetingsSection).title.lowercase() == "none") 0 else 1
                else {
                    if ((o2.value as ToolboxMeetingsSection).title.lowercase() == "none" ||
                        (o1.value as ToolboxMeetingsSection).date < (o2.value as ToolboxMeetingsSection).date
                    ) {
                        -1
                    } else if ((o1.value as ToolboxMeetingsSection).date == (o2.value as ToolboxMeetingsSection).date) {
                        0
                    } else {
                        // Only a toolbox meeting o1 whose date compares higher than o2's reaches
                        // this 1.
                        1
                    }
                }
            }

            else -> 0
        }
    }
}
