/*
 * Orders map entries of sectioned-list sections by the status written in each section's title. The
 * section class of the first entry picks where the title is read from, both titles are lowercased,
 * and one of two hand-written rank tables, chosen by sortAscending, gives the sign. Ascending
 * ranks scheduled, raised, raised and assigned, in progress, on hold, completed, then archived.
 */
package com.milenia.farmsimple.general

import com.milenia.farmsimple.jobs.jobs.JobSection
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

import io.github.luizgrp.sectionedrecyclerviewadapter.Section

import java.util.Locale

/**
 * Usable anywhere a two-argument function returning an Int is expected, with a negative result
 * placing p1 before p2, zero meaning equal and positive placing p1 after; sortAscending is fixed
 * at construction and selects the rank table.
 */
internal class SortByStatusComparator(private val sortAscending: Boolean) :
    Function2<MutableMap.MutableEntry<String, Section>, MutableMap.MutableEntry<String, Section>, Int> {

    override fun invoke(
        p1: MutableMap.MutableEntry<String, Section>,
        p2: MutableMap.MutableEntry<String, Section>
    ): Int {

        // Section titles hold the status name; unknown section types compare as equal
        val p1Title: String
        val p2Title: String

        // Only p1's section class is tested and p2 is cast to that same class, so both entries
        // compared together must hold sections of one class or the cast throws ClassCastException.
        when (p1.value) {
            is JobSection -> {
                // Lowercasing with Locale.ROOT makes matching case-insensitive without locale
                // rules, so "In Progress" and "IN PROGRESS" both match "in progress".
                p1Title = (p1.value as JobSection).title.lowercase(Locale.ROOT)
                p2Title = (p2.value as JobSection).title.lowercase(Locale.ROOT)
            }
            is PurchaseSection -> {
                p1Title = (p1.value as PurchaseSection).title.lowercase(Locale.ROOT)
                p2Title = (p2.value as PurchaseSection).title.lowercase(Locale.ROOT)
            }
            is SoilTestSection -> {
                p1Title = (p1.value as SoilTestSection).title.lowercase(Locale.ROOT)
                p2Title = (p2.value as SoilTestSection).title.lowercase(Locale.ROOT)
            }
            is SprayLogSection -> {
                p1Title = (p1.value as SprayLogSection).title.lowercase(Locale.ROOT)
                p2Title = (p2.value as SprayLogSection).title.lowercase(Locale.ROOT)
            }
            is PlantingSection -> {
                p1Title = (p1.value as PlantingSection).title.lowercase(Locale.ROOT)
                p2Title = (p2.value as PlantingSection).title.lowercase(Locale.ROOT)
            }
            is SpreadingSection -> {
                p1Title = (p1.value as SpreadingSection).title.lowercase(Locale.ROOT)
                p2Title = (p2.value as SpreadingSection).title.lowercase(Locale.ROOT)
            }
            is HarvestSection -> {
                p1Title = (p1.value as HarvestSection).title.lowercase(Locale.ROOT)
                p2Title = (p2.value as HarvestSection).title.lowercase(Locale.ROOT)
            }
            is MaintenanceSection -> {
                p1Title = (p1.value as MaintenanceSection).title.lowercase(Locale.ROOT)
                p2Title = (p2.value as MaintenanceSection).title.lowercase(Locale.ROOT)
            }
            is IrrigationSection -> {
                p1Title = (p1.value as IrrigationSection).title.lowercase(Locale.ROOT)
                p2Title = (p2.value as IrrigationSection).title.lowercase(Locale.ROOT)
            }
            is GrazingSection -> {
                p1Title = (p1.value as GrazingSection).title.lowercase(Locale.ROOT)
                p2Title = (p2.value as GrazingSection).title.lowercase(Locale.ROOT)
            }
            is VetSection -> {
                p1Title = (p1.value as VetSection).title.lowercase(Locale.ROOT)
                p2Title = (p2.value as VetSection).title.lowercase(Locale.ROOT)
            }
            else -> {
                p1Title = ""
                p2Title = ""
            }
        }

        val result: Int
        // Equal titles return 0 here, so each table below only ever compares two distinct titles.
        if (p1Title == p2Title) {
            result = 0
        } else {
            if (sortAscending) {
                // Example: p1 "in progress" against p2 "raised" returns 1, so it sorts after
                // raised; against "on hold" it falls to -1 and comes first.
                result = if (p1Title == "in progress") {
                    if (p2Title == "raised and assigned") {
                        1
                    } else if (p2Title == "raised") {
                        1
                    } else
                        if (p2Title == "scheduled") {
                            1
                        } else {
                            -1
                        }
                } else if (p1Title == "scheduled") {
                    -1
                } else if (p1Title == "raised and assigned") {
                    // Raised and assigned follows raised and scheduled; scheduled's own branch
                    // returns -1 against every other title, so it leads the list.
                    if (p2Title == "raised" || p2Title == "scheduled") {
                        1
                    } else
                        -1
                } else if (p1Title == "raised") {
                    // Raised follows only scheduled and precedes every other status.
                    if (p2Title == "scheduled") {
                        1
                    } else
                        -1
                } else if (p1Title == "on hold") {
                    // On hold follows the four open statuses and precedes completed, archived and
                    // unlisted titles.
                    if (p2Title == "raised and assigned") {
                        1
                    } else if (p2Title == "raised") {
                        1
                    } else if (p2Title == "scheduled") {
                        1
                    } else if (p2Title == "in progress") {
                        1
                    } else {
                        -1
                    }
                } else if (p1Title == "completed") {
                    // Completed returns 1 against everything except archived, placing it second to
                    // last among listed statuses.
                    if (p2Title != "archived") {
                        1
                    } else
                        -1
                } else {
                    // Archived and unlisted titles land here and return 1, so they sort after
                    // every listed status.
                    1
                }
            } else {
                // Descending rank is the ascending one reversed: archived, completed, on hold, in
                // progress, raised and assigned, then raised, then scheduled.
                result = if (p1Title == "in progress") {
                    // Example: p1 "in progress" against "raised" returns -1 and comes first;
                    // against "on hold" it returns 1 and follows it.
                    if ((p2Title == "archived") ||
                        (p2Title == "completed") ||
                        (p2Title == "on hold")
                    ) {
                        1
                    } else {
                        -1
                    }
                } else if (p1Title == "raised and assigned") {
                    // Raised and assigned follows the four statuses above it in descending rank
                    // and precedes raised, scheduled and unlisted titles.
                    if ((p2Title == "archived") ||
                        (p2Title == "completed") ||
                        (p2Title == "on hold") ||
                        (p2Title == "in progress")
                    ) {
                        1
                    } else {
                        -1
                    }
                } else if (p1Title == "on hold") {
                    // On hold follows only completed and archived.
                    if ((p2Title == "completed") || (p2Title == "archived")) {
                        1
                    } else {
                        -1
                    }
                } else if (p1Title == "completed") {
                    // Completed follows archived alone; archived's own branch returns -1 against
                    // every other title, so it leads the descending list.
                    if (p2Title == "archived") {
                        1
                    } else {
                        -1
                    }
                } else if (p1Title == "archived") {
                    -1
                } else {
                    // Reached by scheduled, raised and unlisted titles, which return 1 against any
                    // other title and so land last; only raised against scheduled returns -1.
                    if ((p1Title == "raised") && (p2Title == "scheduled")) {
                        -1
                    } else {
                        1
                    }
                }
            }
        }

        // The sign alone carries meaning; both tables only produce -1, 0 or 1.
        return result
    }

}
