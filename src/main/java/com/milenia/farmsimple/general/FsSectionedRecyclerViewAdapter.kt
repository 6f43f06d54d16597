/*
 * Reorders the sections held by a sectioned RecyclerView adapter. Each sort method follows the
 * same steps: it copies the entries of the inherited sectionsMap into a list, sorts that list with
 * its own comparator, then clears the map and re-inserts the entries in sorted order. The
 * comparators read data from the sections themselves: dates through sectionDate, JobSection titles
 * for title, category and priority, and the titles of six section types for contract. No method
 * here notifies the adapter, so the caller has to refresh the view after a sort.
 */
package com.milenia.farmsimple.general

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
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import java.util.Collections
import java.util.Date
import java.util.LinkedList

/**
 * SectionedRecyclerViewAdapter that can reorder its sections map by various criteria.
 */
class FsSectionedRecyclerViewAdapter : SectionedRecyclerViewAdapter() {

    companion object {
        // Kotlin does not reach the base class's static through this class's name
        const val VIEW_TYPE_HEADER = SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER
    }

    /**
     * Orders dated sections newest first, by date, then, for JobSection, by time within the same
     * date.
     */
    fun sortByDateDescending() {
        // The entries are copied into a separate list first because sectionsMap.entries is a live
        // view of the map, and the clear() further down would otherwise empty the list being
        // reordered.
        val lst: LinkedList<MutableMap.MutableEntry<String, Section>> =
            LinkedList(sectionsMap.entries)

        // reversed() below applies to the whole chain, so time is descending as well. Sections
        // with no date key on "" and so end up after every dated one.
        val compareByDate =
            compareBy<MutableMap.MutableEntry<String, Section>> {
                // First key: a JobSection's own date, or the date sectionDate finds for the other
                // dated section types.
                when (it.value) {
                    is JobSection -> {
                        (it.value as JobSection).date
                    }
                    else -> sectionDate(it.value) ?: ""
                }
            }
                .thenComparing(
                    compareBy<MutableMap.MutableEntry<String, Section>> {
                        when (it.value) {
                            is JobSection -> {
                                (it.value as JobSection).date.time
                            }
                            else -> ""
                        }
                    }
                )
                .reversed()

        // sortWith is a stable sort, so sections whose keys compare equal keep the order they had
        // in the map before the call.
        lst.sortWith(compareByDate)

        // Clearing and re-inserting in sorted order only changes what is shown if sectionsMap
        // iterates in insertion order, which makes the order of these puts the new order.
        sectionsMap.clear()
        for (i in lst) {
            sectionsMap[i.key] = i.value
        }
    }

    /**
     * Same keys as sortByDateDescending, but oldest first. Sections with no date key on "" and
     * therefore come before every dated one.
     */
    fun sortByDateAscending() {
        val lst: LinkedList<MutableMap.MutableEntry<String, Section>> =
            LinkedList(sectionsMap.entries)

        // Uses the same two keys as sortByDateDescending but without reversed(), so of two
        // JobSections, the one with the earlier date comes first.
        val compareByDate =
            compareBy<MutableMap.MutableEntry<String, Section>> {
                when (it.value) {
                    is JobSection -> {
                        (it.value as JobSection).date
                    }
                    else -> sectionDate(it.value) ?: ""
                }
            }
                .thenComparing(
                    compareBy<MutableMap.MutableEntry<String, Section>> {
                        when (it.value) {
                            is JobSection -> {
                                (it.value as JobSection).date.time
                            }
                            else -> ""
                        }
                    }
                )

        // This sort is stable too, so sections with equal dates stay in their previous relative
        // order.
        lst.sortWith(compareByDate)

        sectionsMap.clear()
        for (i in lst) {
            sectionsMap[i.key] = i.value
        }
    }

    /**
     * The date of a list's section. The lists' section classes share no base type, so each dated
     * one is named here; any other section gives null.
     */
    private fun sectionDate(section: Section): Date? = when (section) {
        is SprayLogSection -> section.date
        is HarvestSection -> section.date
        is PlantingSection -> section.date
        is SpreadingSection -> section.date
        is MaintenanceSection -> section.date
        is IrrigationSection -> section.date
        is SoilTestSection -> section.date
        is GrazingSection -> section.date
        is VetSection -> section.date
        is EquipmentInspectionSection -> section.date
        is PurchaseSection -> section.date
        is PumpReadingSection -> section.date
        is InductionsSection -> section.date
        is QualificationsSection -> section.date
        is ToolboxMeetingsSection -> section.date
        else -> null
    }

    /**
     * Orders sections by JobSection title, ignoring case, so "Beta" and "alpha" become "alpha"
     * then "Beta". Any other section type keys on "", which sorts before every non-empty title,
     * and the stable sort keeps those sections in their existing relative order.
     */
    fun sortByTitle() {
        val titleOrder =
            compareBy<MutableMap.MutableEntry<String, Section>> { entry ->
                when (entry.value) {
                    is JobSection -> {
                        (entry.value as JobSection).title
                            .lowercase()
                    }
                    else -> ""
                }
            }

        val lst: LinkedList<MutableMap.MutableEntry<String, Section>> =
            LinkedList(sectionsMap.entries)

        lst.sortWith(titleOrder)

        sectionsMap.clear()
        for (i in lst) {
            sectionsMap[i.key] = i.value
        }
    }

    /**
     * Orders JobSections by a fixed ranking of category titles, compared in lower case. Every
     * section must be a JobSection, because the comparator casts both values without checking
     * their type.
     */
    fun sortByCategory(sortAscending: Boolean = true) {
        val order = Comparator<Map.Entry<String, Section>> {
                x, y ->
            var order: Int
            val modelX = (x.value as JobSection).title.lowercase()
            val modelY = (y.value as JobSection).title.lowercase()
            // Equal titles give 0, so the stable Collections.sort keeps sections of one category
            // in their current order.
            if (modelX == modelY) {
                0
            } else {
                if (sortAscending) {
                    // Ascending ranking, traced from the branches: "equipment" returns -1 against
                    // every other title, and every other title returns 1 against it, so equipment
                    // sections come first. "livestock" goes after paddock, silo, field, fuel tank
                    // and equipment. Any other title goes last. For example, "silo" against "fuel
                    // tank" gives 1, so fuel tank comes before silo.
                    order = when (modelX) {
                        "paddock" -> {
                            if (modelY == "equipment") 1 else -1
                        }
                        "silo" -> when (modelY) {
                            "paddock", "field", "fuel tank", "equipment" -> {
                                1
                            }
                            else -> {
                                -1
                            }
                        }
                        "field" -> {
                            if (modelY == "equipment") 1 else -1
                        }
                        "fuel tank" -> if (modelY == "equipment" || modelY == "paddock") 1 else -1
                        "equipment" -> -1
                        "livestock" -> when (modelY) {
                            "paddock", "silo", "field", "fuel tank", "equipment" -> {
                                1
                            }
                            else -> {
                                -1
                            }
                        }
                        else -> {
                            // A title matching none of the named categories returns 1 against any
                            // different title, which keeps it after them.
                            1
                        }
                    }
                } else {
                    // Descending ranking: "livestock" returns -1 against everything, and
                    // everything returns 1 against it, so livestock comes first. Silo comes before
                    // fuel tank, fuel tank before paddock, and "equipment" after the other five
                    // named titles. Titles that match none of these still return 1, so they stay
                    // last instead of moving to the front.
                    order = when (modelX) {
                        "paddock" -> when (modelY) {
                            "silo", "fuel tank", "livestock" -> {
                                1
                            }
                            else -> {
                                -1
                            }
                        }
                        "silo" -> when (modelY) {
                            "livestock" -> {
                                1
                            }
                            else -> {
                                -1
                            }
                        }
                        "field" -> when (modelY) {
                            "silo", "fuel tank", "livestock" -> {
                                1
                            }
                            else -> {
                                -1
                            }
                        }
                        "fuel tank" -> if (modelY == "livestock" || modelY == "silo") 1 else -1
                        "livestock" -> -1
                        "equipment" -> {
                            when (modelY) {
                                "paddock", "silo", "field", "fuel tank", "livestock" -> {
                                    1
                                }
                                else -> {
                                    -1
                                }
                            }
                        }
                        else -> {
                            1
                        }
                    }
                }
                order
            }
        }

        val lst: LinkedList<MutableMap.MutableEntry<String, Section>> =
            LinkedList(sectionsMap.entries)

        Collections.sort(lst,order)

        // Every section is put back under its original key, so the map keeps the same keys and
        // sections and only their order changes.
        sectionsMap.clear()
        for (i in lst) {
            sectionsMap[i.key] = i.value
        }
    }

    /**
     * Orders JobSections by priority title, compared in lower case; like sortByCategory, it casts
     * every value to JobSection. With the default highFirst = false, the branches give low,
     * normal, high, safety. With highFirst = true, they give safety, high, normal, low.
     */
    fun sortByPriority(highFirst: Boolean = false) {
        val order = Comparator<Map.Entry<String, Section>> {
                x, y ->
            var order: Int
            val modelX = (x.value as JobSection).title.lowercase()
            val modelY = (y.value as JobSection).title.lowercase()
            if (modelX == modelY) {
                0
            } else {
                if (highFirst) {
                    // Example with highFirst: "normal" against "low" gives -1, so normal comes
                    // before low, and "high" against "safety" gives 1, so safety leads.
                    order = when (modelX) {
                        "low" -> 1
                        "high" -> {
                            when (modelY) {
                                "safety" -> 1
                                else -> -1
                            }
                        }
                        "normal" -> when (modelY) {
                            "low" -> -1
                            else -> 1
                        }
                        else -> -1
                    }
                } else {
                    // Example with low first: "normal" against "low" gives 1, so low stays ahead
                    // of normal, and "safety" gives 1 against any other title, which places it
                    // last.
                    order = when (modelX) {
                        "low" -> -1
                        "high" -> when (modelY) {
                            "safety" -> -1
                            else -> 1
                        }
                        "safety" -> 1
                        "normal" -> when (modelY) {
                            "low" -> 1
                            else -> -1
                        }
                        else -> -1
                    }
                }
                order
            }

        }

        val lst: LinkedList<MutableMap.MutableEntry<String, Section>> =
            LinkedList(sectionsMap.entries)

        Collections.sort(lst,order)

        sectionsMap.clear()
        for (i in lst) {
            sectionsMap[i.key] = i.value
        }
    }

    /**
     * Sorts by the value lowerTitle returns for each section, using that value's natural
     * compareTo.
     */
    fun sortByStatus(sortAscending: Boolean = true) {
        val lst: LinkedList<MutableMap.MutableEntry<String, Section>> =
            LinkedList(sectionsMap.entries)

        lst.sortWith { x, y ->
            // The lists' section types all have a title, read through the title comparator
            val modelX = FsSectionedRecyclerViewAdapterSortByTitle.lowerTitle(x.value, x.value)
            val modelY = FsSectionedRecyclerViewAdapterSortByTitle.lowerTitle(y.value, y.value)
            // For descending order the operands are swapped instead of negating the result, so
            // equal values still give 0 and the stable sort keeps them in map order.
            if (sortAscending) modelX.compareTo(modelY) else modelY.compareTo(modelX)
        }

        sectionsMap.clear()
        for (i in lst) {
            sectionsMap[i.key] = i.value
        }
    }

    /**
     * Uses the same comparison as sortByStatus: both order sections by the value lowerTitle
     * returns for them.
     */
    fun sortByName(sortAscending: Boolean = true) {
        val lst: LinkedList<MutableMap.MutableEntry<String, Section>> =
            LinkedList(sectionsMap.entries)

        lst.sortWith { x, y ->
            // The lists' section types all have a title, read through the title comparator
            val modelX = FsSectionedRecyclerViewAdapterSortByTitle.lowerTitle(x.value, x.value)
            val modelY = FsSectionedRecyclerViewAdapterSortByTitle.lowerTitle(y.value, y.value)
            if (sortAscending) modelX.compareTo(modelY) else modelY.compareTo(modelX)
        }

        sectionsMap.clear()
        for (i in lst) {
            sectionsMap[i.key] = i.value
        }
    }

    /**
     * For the six section types listed below, puts sections titled "contract" or "non-contract" at
     * the front, depending on the direction.
     */
    fun sortByContract(sortAscending: Boolean = true) {
        val order = Comparator<Map.Entry<String, Section>> {
                x, y ->
            var order: Int
            val modelX: String
            val modelY: String

            // The type is taken from x alone and y is cast to that same type, so every section in
            // the map must be of one of these types, and the same one. Any other type gives two
            // empty strings, which compare as equal and leave the order unchanged.
            when (x.value) {
                is SprayLogSection -> {
                    modelX = (x.value as SprayLogSection).title.lowercase()
                    modelY = (y.value as SprayLogSection).title.lowercase()
                }
                is PlantingSection -> {
                    modelX = (x.value as PlantingSection).title.lowercase()
                    modelY = (y.value as PlantingSection).title.lowercase()
                }
                is SpreadingSection -> {
                    modelX = (x.value as SpreadingSection).title.lowercase()
                    modelY = (y.value as SpreadingSection).title.lowercase()
                }
                is HarvestSection -> {
                    modelX = (x.value as HarvestSection).title.lowercase()
                    modelY = (y.value as HarvestSection).title.lowercase()
                }
                is MaintenanceSection -> {
                    modelX = (x.value as MaintenanceSection).title.lowercase()
                    modelY = (y.value as MaintenanceSection).title.lowercase()
                }
                is IrrigationSection -> {
                    modelX = (x.value as IrrigationSection).title.lowercase()
                    modelY = (y.value as IrrigationSection).title.lowercase()
                }
                else -> {
                    modelX = ""
                    modelY = ""
                }
            }

            if (modelX == modelY) {
                0
            } else {
                if (sortAscending) {
                    // Ascending: a "contract" title on the left returns -1, so contract sections
                    // come before "non-contract" ones, and "non-contract" against "contract"
                    // returns 1.
                    order = if (modelX == "contract") {
                        -1
                    } else {
                        1
                    }
                } else {
                    // Descending: only a "non-contract" title on the left returns -1, so
                    // non-contract sections come before contract ones.
                    order = if (modelX != "contract" && modelX == "non-contract") {
                        -1
                    } else {
                        1
                    }
                }
                order
            }

        }

        val lst: LinkedList<MutableMap.MutableEntry<String, Section>> =
            LinkedList(sectionsMap.entries)

        // Collections.sort is stable, so sections with equal titles keep the order they had in the
        // map.
        Collections.sort(lst,order)

        sectionsMap.clear()
        for (i in lst) {
            sectionsMap[i.key] = i.value
        }
    }
}
