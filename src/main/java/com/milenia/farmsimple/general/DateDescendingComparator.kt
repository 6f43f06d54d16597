/*
 * Orders pairs of keyed sections so that the entry with the later date comes first, as a
 * two-argument function that returns -1, 0 or 1. Only the entry values are examined; the String
 * keys play no part. The first entry's value picks a branch by its concrete section type. The
 * second entry's value is then cast to that same type, so both entries must hold sections of one
 * kind. Each branch turns an ascending date comparison into a descending result, and a value of
 * any unlisted type compares equal to everything.
 */
package com.milenia.farmsimple.general

import com.milenia.farmsimple.assets.rain.RainRecordSection
import com.milenia.farmsimple.inventory.chemicals.ChemicalTicketSection
import com.milenia.farmsimple.inventory.fertilisers.FertiliserTicketSection
import com.milenia.farmsimple.inventory.fuel.FuelTicketSection
import com.milenia.farmsimple.inventory.grain.ContractSection
import com.milenia.farmsimple.inventory.grain.GrainSection
import com.milenia.farmsimple.inventory.water.WaterTicketSection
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

import java.util.Locale

import kotlin.jvm.internal.Lambda

/**
 * A stateless singleton extending Lambda with arity 2 and implementing Function2, so one instance
 * serves every call wherever a function of two map entries returning Int is accepted.
 */
internal object DateDescendingComparator : Lambda<Int>(2), Function2<Map.Entry<String, Section>, Map.Entry<String, Section>, Int> {
    /**
     * Returns -1 when p1 should come before p2, 1 when it should come after, and 0 on a tie. For
     * example, p1 dated later than p2 gives -1, which puts the newer record first.
     */
    override fun invoke(p1: Map.Entry<String, Section>, p2: Map.Entry<String, Section>): Int {
        // Held in a local so the is-checks below smart-cast it, letting each branch read the
        // type's date with no cast on the first side.
        val p1Value = p1.value
        // Used as a statement: each matching branch returns on its own, and a value of any type
        // not listed falls through to the final return.
        when (p1Value) {
            is JobSection -> {
                // The comparison is reduced to its sign and inverted: a non-negative result goes
                // to the inner test, and a negative one (p1 earlier) yields 1. If p2 holds a
                // different section type, the cast throws ClassCastException.
                return if (p1Value.date.compareTo((p2.value as JobSection).date) >= 0) {
                    // Separates equal dates (0, a tie) from p1 being strictly later (-1, p1
                    // first).
                    if (p1Value.date.compareTo((p2.value as JobSection).date) > 0) -1 else 0
                } else {
                    // p1 is earlier than p2, so it is ordered after it.
                    1
                }
            }

            is PumpReadingSection -> {
                // Same newest-first pattern as for jobs. A tie returns 0, so the relative order of
                // readings with equal dates depends on whether the caller's sort is stable.
                return if (p1Value.date.compareTo((p2.value as PumpReadingSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as PumpReadingSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is EquipmentInspectionSection -> {
                return if (p1Value.date.compareTo((p2.value as EquipmentInspectionSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as EquipmentInspectionSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is PurchaseSection -> {
                // With three purchase sections whose dates compare A < B < C, sorting by these
                // results yields C, B, A.
                return if (p1Value.date.compareTo((p2.value as PurchaseSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as PurchaseSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is SoilTestSection -> {
                return if (p1Value.date.compareTo((p2.value as SoilTestSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as SoilTestSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is SprayLogSection -> {
                return if (p1Value.date.compareTo((p2.value as SprayLogSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as SprayLogSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is PlantingSection -> {
                return if (p1Value.date.compareTo((p2.value as PlantingSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as PlantingSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is SpreadingSection -> {
                return if (p1Value.date.compareTo((p2.value as SpreadingSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as SpreadingSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is HarvestSection -> {
                // compareTo is called twice on the same pair. The second call decides only between
                // equal and later, since the earlier case was already handled by the outer test.
                return if (p1Value.date.compareTo((p2.value as HarvestSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as HarvestSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is MaintenanceSection -> {
                return if (p1Value.date.compareTo((p2.value as MaintenanceSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as MaintenanceSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is IrrigationSection -> {
                return if (p1Value.date.compareTo((p2.value as IrrigationSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as IrrigationSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is GrazingSection -> {
                return if (p1Value.date.compareTo((p2.value as GrazingSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as GrazingSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is VetSection -> {
                return if (p1Value.date.compareTo((p2.value as VetSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as VetSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is GrainSection -> {
                return if (p1Value.date.compareTo((p2.value as GrainSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as GrainSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is ContractSection -> {
                // Contracts are ordered by startDate rather than by a date field. The same
                // inversion applies, so the contract starting latest comes first.
                return if (p1Value.startDate.compareTo((p2.value as ContractSection).startDate) >= 0) {
                    if (p1Value.startDate.compareTo((p2.value as ContractSection).startDate) > 0) -1 else 0
                } else {
                    1
                }
            }

            is ChemicalTicketSection -> {
                return if (p1Value.date.compareTo((p2.value as ChemicalTicketSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as ChemicalTicketSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is FertiliserTicketSection -> {
                return if (p1Value.date.compareTo((p2.value as FertiliserTicketSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as FertiliserTicketSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is FuelTicketSection -> {
                return if (p1Value.date.compareTo((p2.value as FuelTicketSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as FuelTicketSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is WaterTicketSection -> {
                return if (p1Value.date.compareTo((p2.value as WaterTicketSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as WaterTicketSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is RainRecordSection -> {
                // Uses the comparison operators, which compile to compareTo, so the outcomes match
                // the other branches: a strictly later date gives -1, an equal one 0 and an
                // earlier one 1.
                return if (!(p1Value.date < (p2.value as RainRecordSection).date)) {
                    if (p1Value.date > (p2.value as RainRecordSection).date) -1 else 0
                } else {
                    1
                }
            }

            is InductionsSection -> {
                // Inductions titled "none" are placed ahead of dated ones
                if (p1Value.title.lowercase(Locale.ROOT) == "none") {
                    // A title of "none" on both sides is a tie whatever the dates are; otherwise
                    // p1 goes first. Lowercasing with Locale.ROOT makes the match independent of
                    // case and of the device locale, so "None" and "NONE" also count.
                    return if ((p2.value as InductionsSection).title.lowercase(Locale.ROOT) == "none") 0 else -1
                }
                // Reached only when p1's title is not "none". A p2 titled "none" must then sort
                // before p1, so 1 is returned before any date is read.
                if ((p2.value as InductionsSection).title.lowercase(Locale.ROOT) == "none") {
                    return 1
                }
                // With neither title "none", inductions fall back to the same newest-first date
                // order used by the other sections.
                return if (p1Value.date.compareTo((p2.value as InductionsSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as InductionsSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is QualificationsSection -> {
                return if (p1Value.date.compareTo((p2.value as QualificationsSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as QualificationsSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }

            is ToolboxMeetingsSection -> {
                // Toolbox meetings follow the shared pattern; like every branch, this one assumes
                // p2 is also a ToolboxMeetingsSection.
                return if (p1Value.date.compareTo((p2.value as ToolboxMeetingsSection).date) >= 0) {
                    if (p1Value.date.compareTo((p2.value as ToolboxMeetingsSection).date) > 0) -1 else 0
                } else {
                    1
                }
            }
        }
        // Reached only for a value whose type matches no branch. Returning 0 treats that value as
        // equal to whatever it is compared with, and p2 is never cast here, so no exception is
        // raised.
        return 0
    }
}
