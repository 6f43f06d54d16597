package com.milenia.farmsimple.paddockActivities.harvest

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import androidx.core.content.FileProvider
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.activities.ActivityShiftLog
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.ShiftPaddock
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.activities.SprayLogOperator
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Rotation
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.android.gms.maps.OnMapReadyCallback
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Harvest detail screen. It also receives the map callback, and it exports the loaded harvest as a
 * PDF.
 */
class HarvestDetailFragment : BaseFragment(), OnMapReadyCallback {

    // MARK: - PDF generation
    private var harvest: Harvest? = null
    private var totalSize = 0.0
    private lateinit var farms: ArrayList<Farm>
    private lateinit var fuelTickets: ArrayList<FuelTicket>
    /**
     * When null, the PDF gets no map page.
     */
    private var mapBitmap: Bitmap? = null

    /**
     * Does nothing when harvest is null. Otherwise a Completed harvest is first marked as
     * exported, then the PDF is built in the cache directory and handed to an external viewer.
     */
    fun createPdf() {
        // Only Completed moves to CompletedAndExported. A harvest that is already exported, or not
        // yet completed, keeps its status and exportedDate on a repeat export.
        harvest?.let {
            if (it.status() == PlantingStatus.Completed) {
                val updateData = hashMapOf<String, Any>("status" to PlantingStatus.CompletedAndExported.ordinal)

                val date = Date()
                // Stored as seconds, not milliseconds, with the fraction kept. For example, 1500
                // ms becomes 1.5.
                updateData["exportedDate"] = date.time.toDouble() / 1000

                // The update is sent before any PDF content is built.
                it.update(updateData)
            }

            val pdfHelper = PdfHelper()

            val currentDate = Date()

            // PDF Header
            pdfHelper.subscriberName = GeneralHelper.general.name
            // Contract harvests get "(Contract)". An identifier wins over the description, and
            // with neither the header stays bare.
            var pageHeader = if (it.contract) "Harvest (Contract)" else "Harvest"
            if (it.number > 0) {
                pageHeader += " - ${it.buildIdentifier()}"
            } else if (it.description.isNotEmpty()) {
                pageHeader += " - ${it.description}"
            }
            // Header and subscriber name are set before the first page is started.
            pdfHelper.pageHeader = pageHeader
            pdfHelper.startNewPage()
            pdfHelper.addLineSpacing(5)

            pdfHelper.fontSize = 14

            // One list is reused for every table below. It must be cleared before each table is
            // filled, and the row count passed to drawTable must match its size.
            val tableRows: ArrayList<ArrayList<String>> = arrayListOf()
            tableRows.add(arrayListOf("Subscriber", GeneralHelper.general.name))
            tableRows.add(arrayListOf("User", GeneralHelper.user.name()))
            tableRows.add(arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(currentDate)} at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(currentDate)}"))

            // Two-column tables use widths 100 + 430 = 530, and the four-column (100 + 165 + 100 +
            // 165) and one-column (530) tables add up to the same total. Keep this when changing
            // widths.
            pdfHelper.drawTable(
                "Exported by",
                3,
                2,
                20.0f,
                arrayListOf(100.0f, 430.0f),
                1.0f,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK),
                false,
                tableRows
            )

            pdfHelper.addLineSpacing(20)

            tableRows.clear()

            if (it.number > 0) {
                tableRows.add(arrayListOf("Identifier", it.buildIdentifier()))
            }
            tableRows.add(arrayListOf("Description", it.description))

            // Operators are numbered from 1 in list order.
            if (it.operators.size == 0) {
                tableRows.add(arrayListOf("Operators", "None"))
            } else {
                var index = 1
                for (operator in it.operators as ArrayList<SprayLogOperator>) {
                    tableRows.add(arrayListOf("Operator $index", operator.name))
                    index += 1
                }
            }

            tableRows.add(arrayListOf("Scheduled", it.scheduledDateString()))

            // A date of 0 or below counts as not set and prints "None".
            if (it.startedDate > 0) {
                tableRows.add(arrayListOf("Started", "${it.startedDateString()}, ${it.startedTimeString()}"))
            } else {
                tableRows.add(arrayListOf("Started", "None"))
            }

            if (it.completedDate > 0) {
                tableRows.add(arrayListOf("Completed", "${it.completedDateString()}, ${it.completedTimeString()}"))
            } else {
                tableRows.add(arrayListOf("Completed", "None"))
            }

            tableRows.add(arrayListOf("Status", it.status().string()))

            pdfHelper.drawTable(
                "Harvest Details",
                tableRows.size,
                2,
                20.0f,
                arrayListOf(100.0f, 430.0f),
                1.0f,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK),
                false,
                tableRows
            )

            pdfHelper.addLineSpacing(20)

            // Equipment
            if (it.equipment.size == 0) {
                pdfHelper.addStandardTextWithHeader("Equipment", "None", 20)
            } else {
                var index = 1

                for (equipmentItem in it.equipment as ArrayList<PlantingEquipment>) {
                    // Cleared per item, so each equipment table holds only its own name and type
                    // rows.
                    tableRows.clear()
                    tableRows.add(arrayListOf("Name", equipmentItem.name))

                    val equipment = GeneralHelper.getEquipment(equipmentItem.equipmentId, GeneralHelper.equipment)

                    // "Unknown" covers both an equipment id with no match and a match with an
                    // empty type.
                    tableRows.add(arrayListOf("Type", if (equipment != null && equipment.type.isNotEmpty()) equipment.type else "Unknown"))

                    pdfHelper.drawTable(
                        "Equipment $index",
                        2,
                        2,
                        20.0f,
                        arrayListOf(100.0f, 430.0f),
                        1.0f,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    tableRows.clear()

                    // -1 marks a reading as not recorded. A row appears only when the start value
                    // is recorded, so a finish value without a start is never printed.
                    if (equipmentItem.startHours > -1) {
                        if (equipmentItem.finishHours > -1) {
                            tableRows.add(
                                arrayListOf(
                                    "Start Hours",
                                    "${GeneralHelper.doubleToString(equipmentItem.startHours, 0, 2)} hrs",
                                    "Finish Hours",
                                    "${GeneralHelper.doubleToString(equipmentItem.finishHours, 0, 2)} hrs"
                                )
                            )
                        } else {
                            tableRows.add(
                                arrayListOf(
                                    "Start Hours",
                                    "${GeneralHelper.doubleToString(equipmentItem.startHours, 0, 2)} hrs",
                                    "Finish Hours",
                                    "None"
                                )
                            )
                        }
                    }

                    if (equipmentItem.startMilage > -1) {
                        if (equipmentItem.finishMilage > -1) {
                            tableRows.add(
                                arrayListOf(
                                    "Start Mileage",
                                    "${GeneralHelper.doubleToString(equipmentItem.startMilage, 0, 2)} ${equipmentItem.milageUnits.string()}",
                                    "Finish Mileage",
                                    "${GeneralHelper.doubleToString(equipmentItem.finishMilage, 0, 2)} ${equipmentItem.milageUnits.string()}"
                                )
                            )
                        } else {
                            tableRows.add(
                                arrayListOf(
                                    "Start Mileage",
                                    "${GeneralHelper.doubleToString(equipmentItem.startMilage, 0, 2)} ${equipmentItem.milageUnits.string()}",
                                    "Finish Mileage",
                                    "None"
                                )
                            )
                        }
                    }

                    if (equipmentItem.rotorStartHours > -1) {
                        if (equipmentItem.rotorFinishHours > -1) {
                            tableRows.add(
                                arrayListOf(
                                    "Rotor Start Hrs",
                                    "${GeneralHelper.doubleToString(equipmentItem.rotorStartHours, 0, 2)} hrs",
                                    "Rotor Finish Hrs",
                                    "${GeneralHelper.doubleToString(equipmentItem.rotorFinishHours, 0, 2)} hrs"
                                )
                            )
                        } else {
                            tableRows.add(
                                arrayListOf(
                                    "Rotor Start Hrs",
                                    "${GeneralHelper.doubleToString(equipmentItem.rotorStartHours, 0, 2)} hrs",
                                    "Rotor Finish Hrs",
                                    "None"
                                )
                            )
                        }
                    }

                    // The meter table is drawn only if at least one reading pair was added. An
                    // item with no readings shows just its name and type.
                    if (tableRows.size > 0) {
                        pdfHelper.drawTable(
                            "",
                            tableRows.size,
                            4,
                            20.0f,
                            arrayListOf(100.0f, 165.0f, 100.0f, 165.0f),
                            1.0f,
                            arrayListOf(1, 0, 1, 0),
                            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                            arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK),
                            false,
                            tableRows
                        )

                        tableRows.clear()
                    }

                    pdfHelper.addLineSpacing(20)

                    index += 1
                }
            }

            // Farms / Paddocks
            tableRows.clear()

            if (it.farms.size > 0) {
                // Assumes the first farm has at least one paddock. That paddock's name alone
                // decides which layout is used for every farm.
                if ((it.farms[0] as SprayLogFarm).paddocks[0].name.isNotEmpty()) {
                    // Paddocks are set
                    var totalArea = 0.0
                    for (farm in it.farms as ArrayList<SprayLogFarm>) {
                        for (paddock in farm.paddocks) {
                            var paddockLabel = "${paddock.name} (${paddock.cultivarName}"

                            if (paddock.rotation != Rotation.None.ordinal) {
                                // Requires paddock.rotation to map to a Rotation value; the
                                // non-null assertion throws otherwise.
                                paddockLabel += ", ${Rotation.valueOf(paddock.rotation)!!.string()}"
                            }

                            if (paddock.year > 0) {
                                paddockLabel += ", ${paddock.year}"
                            }

                            paddockLabel += ")"

                            // Each paddock takes two rows: the farm name with a label such as
                            // "North (Wheat)", then a blank label cell with status, date and area.
                            tableRows.add(arrayListOf(paddock.farmName, paddockLabel))

                            var label = paddock.status().string()

                            if (paddock.statusUpdatedDate > 0.0) {
                                label += ", ${GeneralHelper.getShortDateTimeString(paddock.statusUpdatedDate)}"
                            }

                            // Requires actualUnits to map to a PaddockUnits value; the non-null
                            // assertion throws otherwise.
                            tableRows.add(arrayListOf("", "$label; ${GeneralHelper.doubleToString(paddock.actualArea, 0, 2)} ${PaddockUnits.valueOf(paddock.actualUnits)!!.short()}"))

                            totalArea += paddock.actualArea
                        }
                    }

                    // Sums the raw actualArea of every paddock and labels the total with the
                    // subscriber's general paddock units.
                    tableRows.add(arrayListOf("Total Size", "${GeneralHelper.doubleToString(totalArea, 0, 2)} ${GeneralHelper.general.paddockUnits().string()}"))
                } else {
                    // Paddocks not set but area might be set
                    for (farm in it.getFarms(farms as ArrayList<Farm>)) {
                        if (farm.paddocks.size > 0) {
                            var paddockLabel = ""
                            for (paddock in farm.paddocks) {
                                // Wraps names so a row holds about 80 characters. The check runs
                                // before a name is appended, so a row can run slightly over.
                                // Continuation rows repeat the farm name.
                                if ((paddockLabel.length + paddock.name.length) > 80) {
                                    // Drops the trailing ", " left by the last append. For
                                    // example, "A, B, " becomes "A, B".
                                    tableRows.add(arrayListOf(farm.name, paddockLabel.substring(0, paddockLabel.length - 2)))
                                    paddockLabel = ""
                                }

                                paddockLabel += "${paddock.name}, "
                            }

                            // Safe to trim here because the size check above guarantees at least
                            // one name, plus its separator, was appended.
                            tableRows.add(arrayListOf(farm.name, paddockLabel.substring(0, paddockLabel.length - 2)))
                        }
                    }
                    // Uses the totalSize field as is rather than summing paddocks, and without
                    // doubleToString formatting.
                    tableRows.add(arrayListOf("Total Size", "$totalSize ${GeneralHelper.general.paddockUnits().string()}"))
                }

                // Shown in both layouts, but only when a positive area was recorded.
                if (it.areaCovered > 0) {
                    tableRows.add(arrayListOf("Area Covered", "${it.areaCovered} ${PaddockUnits.fromInt(it.areaCoveredUnits).string()}"))
                }
            } else {
                // No Paddocks
                tableRows.add(arrayListOf("None", ""))
            }

            pdfHelper.drawTable(
                "Farms/${GeneralHelper.general.paddockNomenclature().strings()}",
                tableRows.size,
                2,
                20.0f,
                arrayListOf(100.0f, 430.0f),
                1.0f,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK),
                false,
                tableRows
            )

            pdfHelper.addLineSpacing(20)

            // The Conditions heading is always printed, even when there are no conditions.
            pdfHelper.addStandardText(3, "Conditions", 1)

            if (it.conditions.size > 0) {
                for (condition in it.conditions) {
                    tableRows.clear()
                    tableRows.add(arrayListOf("Date & Time", condition.dateTimeString()))

                    pdfHelper.drawTable(
                        "",
                        1,
                        2,
                        20.0f,
                        arrayListOf(100.0f, 430.0f),
                        1.0f,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    tableRows.clear()
                    tableRows.add(
                        arrayListOf(
                            "Air Temperature",
                            "${GeneralHelper.doubleToString(condition.temperature, 0, 2)} ${condition.temperatureUnits.string()}",
                            "Wind Speed",
                            "${GeneralHelper.doubleToString(condition.windSpeed, 0, 2)} ${condition.windSpeedUnits.string()}"
                        )
                    )
                    tableRows.add(
                        arrayListOf(
                            "Wind Direction From",
                            condition.windDirection.string(),
                            "Relative Humidity",
                            "${GeneralHelper.doubleToString(condition.humidity, 0, 2)}%"
                        )
                    )

                    pdfHelper.drawTable(
                        "",
                        2,
                        4,
                        20.0f,
                        arrayListOf(100.0f, 165.0f, 100.0f, 165.0f),
                        1.0f,
                        arrayListOf(1, 0, 1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    tableRows.clear()
                    tableRows.add(arrayListOf("Weather Station ID", condition.weatherStationId))

                    // The retrieval date row is added only when a positive timestamp exists, so
                    // this table has one or two rows.
                    if (condition.retrievedDataDate > 0.0) {
                        tableRows.add(arrayListOf("Data Retrieved Date", condition.retrievedDataDateString()))
                    }

                    pdfHelper.drawTable(
                        "",
                        tableRows.size,
                        2,
                        20.0f,
                        arrayListOf(100.0f, 430.0f),
                        1.0f,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    pdfHelper.addLineSpacing(20)
                }
            } else {
                // "None" is drawn at size 10, then the size goes back to 14 so later tables keep
                // the standard size.
                pdfHelper.fontSize = 10
                pdfHelper.addStandardText(20, "None")
                pdfHelper.fontSize = 14
            }

            // Fuel tickets
            if (fuelTickets.size > 0) {
                var index = 1

                for (fuelTicket in fuelTickets) {
                    tableRows.clear()
                    tableRows.add(arrayListOf("Date", fuelTicket.dateString(), "Operator", fuelTicket.operatorName))

                    // Inside this lambda, `it` is the equipment being tested, not the harvest.
                    val equipment = GeneralHelper.equipment.firstOrNull { it.id == fuelTicket.equipmentId }

                    // "None" covers a ticket whose equipment id matches nothing in
                    // GeneralHelper.equipment.
                    tableRows.add(arrayListOf("Equipment", equipment?.description() ?: "None", "Amount", "${fuelTicket.amount} ${fuelTicket.units.string()}"))

                    pdfHelper.drawTable(
                        "Fuel Ticket $index",
                        2,
                        4,
                        20.0f,
                        arrayListOf(100.0f, 165.0f, 100.0f, 165.0f),
                        1.0f,
                        arrayListOf(1, 0, 1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    pdfHelper.addLineSpacing(20)

                    index += 1
                }
            }

            // Shift logs
            if (it.shifts.size > 0) {
                var index = 1

                for (shift in it.shifts as ArrayList<ActivityShiftLog>) {
                    tableRows.clear()
                    tableRows.add(arrayListOf("Operator", shift.userName))

                    pdfHelper.drawTable(
                        "Shift Log $index",
                        1,
                        2,
                        20.0f,
                        arrayListOf(100.0f, 430.0f),
                        1.0f,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    tableRows.clear()

                    // A positive finish date marks a closed shift. Only closed shifts get the
                    // Total row, and both times are formatted in UTC.
                    if (shift.finishDate > 0) {
                        tableRows.add(
                            arrayListOf(
                                "Start",
                                GeneralHelper.getShortDateTimeUTCString(shift.startDate),
                                "Finish",
                                GeneralHelper.getShortDateTimeUTCString(shift.finishDate)
                            )
                        )
                        tableRows.add(arrayListOf("", "", "Total", shift.hoursWorkedString()))
                    } else {
                        tableRows.add(arrayListOf("Start", GeneralHelper.getShortDateTimeUTCString(shift.startDate), "Finish", "None"))
                    }

                    pdfHelper.drawTable(
                        "",
                        tableRows.size,
                        4,
                        20.0f,
                        arrayListOf(100.0f, 165.0f, 100.0f, 165.0f),
                        1.0f,
                        arrayListOf(1, 0, 1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    tableRows.clear()

                    if (shift.equipment.size > 0) {
                        // Each equipment item gets its own one-row name table, followed by its
                        // meter readings table if it has any.
                        for (equipmentItem in shift.equipment as ArrayList<PlantingEquipment>) {
                            tableRows.add(arrayListOf("Equipment", equipmentItem.name))
                            pdfHelper.drawTable(
                                "",
                                1,
                                2,
                                20.0f,
                                arrayListOf(100.0f, 430.0f),
                                1.0f,
                                arrayListOf(1, 0),
                                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                                arrayListOf(Color.BLACK, Color.BLACK),
                                false,
                                tableRows
                            )

                            // Cleared after the name table so that name row is not drawn again
                            // with the readings.
                            tableRows.clear()

                            if (equipmentItem.startHours > -1) {
                                if (equipmentItem.finishHours > -1) {
                                    tableRows.add(
                                        arrayListOf(
                                            "Start Hours",
                                            "${GeneralHelper.doubleToString(equipmentItem.startHours, 0, 2)} hrs",
                                            "Finish Hours",
                                            "${GeneralHelper.doubleToString(equipmentItem.finishHours, 0, 2)} hrs"
                                        )
                                    )
                                } else {
                                    tableRows.add(
                                        arrayListOf(
                                            "Start Hours",
                                            "${GeneralHelper.doubleToString(equipmentItem.startHours, 0, 2)} hrs",
                                            "Finish Hours",
                                            "None"
                                        )
                                    )
                                }
                            }

                            if (equipmentItem.startMilage > -1) {
                                if (equipmentItem.finishMilage > -1) {
                                    tableRows.add(
                                        arrayListOf(
                                            "Start Mileage",
                                            "${GeneralHelper.doubleToString(equipmentItem.startMilage, 0, 2)} ${equipmentItem.milageUnits.string()}",
                                            "Finish Mileage",
                                            "${GeneralHelper.doubleToString(equipmentItem.finishMilage, 0, 2)} ${equipmentItem.milageUnits.string()}"
                                        )
                                    )
                                } else {
                                    tableRows.add(
                                        arrayListOf(
                                            "Start Mileage",
                                            "${GeneralHelper.doubleToString(equipmentItem.startMilage, 0, 2)} ${equipmentItem.milageUnits.string()}",
                                            "Finish Mileage",
                                            "None"
                                        )
                                    )
                                }
                            }

                            if (equipmentItem.rotorStartHours > -1) {
                                if (equipmentItem.rotorFinishHours > -1) {
                                    tableRows.add(
                                        arrayListOf(
                                            "Rotor Start Hours",
                                            "${GeneralHelper.doubleToString(equipmentItem.rotorStartHours, 0, 2)} hrs",
                                            "Rotor Finish Hours",
                                            "${GeneralHelper.doubleToString(equipmentItem.rotorFinishHours, 0, 2)} hrs"
                                        )
                                    )
                                } else {
                                    tableRows.add(
                                        arrayListOf(
                                            "Rotor Start Hours",
                                            "${GeneralHelper.doubleToString(equipmentItem.rotorStartHours, 0, 2)} hrs",
                                            "Rotor Finish Hours",
                                            "None"
                                        )
                                    )
                                }
                            }

                            if (tableRows.size > 0) {
                                pdfHelper.drawTable(
                                    "",
                                    tableRows.size,
                                    4,
                                    20.0f,
                                    arrayListOf(100.0f, 165.0f, 100.0f, 165.0f),
                                    1.0f,
                                    arrayListOf(1, 0, 1, 0),
                                    arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                                    arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK),
                                    false,
                                    tableRows
                                )

                                // Cleared after drawing so the next equipment item starts empty.
                                tableRows.clear()
                            }
                        }
                    } else {
                        tableRows.add(arrayListOf("Equipment", "Not Specified"))
                        pdfHelper.drawTable(
                            "",
                            1,
                            2,
                            20.0f,
                            arrayListOf(100.0f, 430.0f),
                            1.0f,
                            arrayListOf(1, 0),
                            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                            arrayListOf(Color.BLACK, Color.BLACK),
                            false,
                            tableRows
                        )

                        // Cleared so the paddock header below starts from an empty list.
                        tableRows.clear()
                    }

                    if (shift.paddocks.size > 0) {
                        // A single-cell header row spanning the full 530 width.
                        tableRows.add(arrayListOf(GeneralHelper.general.paddockNomenclature().strings()))

                        pdfHelper.drawTable(
                            "",
                            1,
                            1,
                            20.0f,
                            arrayListOf(530.0f),
                            1.0f,
                            arrayListOf(1),
                            arrayListOf(Paint.Align.LEFT),
                            arrayListOf(Color.BLACK),
                            false,
                            tableRows
                        )

                        // Cleared so the header row is not repeated in the paddock list.
                        tableRows.clear()

                        var totalCoveredArea = 0.0
                        for (paddock in shift.paddocks as ArrayList<ShiftPaddock>) {
                            tableRows.add(arrayListOf(paddock.farmName, paddock.name, "${GeneralHelper.doubleToString(paddock.areaCovered, 0, 2)} ${paddock.areaUnits.short()}"))
                            // Raw areaCovered values are added with no unit conversion.
                            totalCoveredArea += paddock.areaCovered
                        }

                        // The total uses the first shift paddock's units. The size check above
                        // guarantees index 0 exists.
                        tableRows.add(arrayListOf("", "Total", "${GeneralHelper.doubleToString(totalCoveredArea, 0, 2)} ${(shift.paddocks[0] as ShiftPaddock).areaUnits.short()}"))

                        // Three columns: farm, paddock and area (100 + 100 + 330 = 530).
                        pdfHelper.drawTable(
                            "",
                            tableRows.size,
                            3,
                            20.0f,
                            arrayListOf(100.0f, 100.0f, 330.0f),
                            1.0f,
                            arrayListOf(0, 0, 0),
                            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                            arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK),
                            false,
                            tableRows
                        )
                    } else {
                        tableRows.add(arrayListOf(GeneralHelper.general.paddockNomenclature().strings(), "None Specified"))

                        pdfHelper.drawTable(
                            "",
                            1,
                            2,
                            20.0f,
                            arrayListOf(100.0f, 430.0f),
                            1.0f,
                            arrayListOf(1, 0),
                            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                            arrayListOf(Color.BLACK, Color.BLACK),
                            false,
                            tableRows
                        )
                    }

                    pdfHelper.addLineSpacing(20)

                    index += 1
                }
            }

            // An empty notes string prints "None" instead of a blank section.
            if (it.notes.isEmpty()) {
                pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                pdfHelper.addStandardTextWithHeader("Notes", it.notes, 20)
            }

            // Maps
            mapBitmap?.let { bitmap ->
                pdfHelper.finishPage()

                pdfHelper.startNewPage()
                pdfHelper.addImage(bitmap, Layout.Alignment.ALIGN_CENTER)
            }

            // Write the PDF to a file
            val fileName = "Harvest.pdf"
            // Fixed name in the cache directory, so each export overwrites the previous file.
            val directory = requireActivity().cacheDir

            val file = File(directory, fileName)

            // Closes the last open page, whether it holds the map or the details, before writing.
            pdfHelper.finishPage()
            pdfHelper.writeToFile(file)

            // Attempt to open file
            val uri = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", file)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/pdf")
            // The viewer app can read the file only through this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Keeps the viewer out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

            // Throws ActivityNotFoundException if no installed app handles PDFs.
            startActivity(intent)
        }
    }

    // MARK: - Statics
    companion object

    // MARK: - List interaction listeners
    interface OnActivityShiftLogListInteractionListener {
        /**
         * Receives the position of the tapped shift log.
         */
        fun onListInteractionListener(index: Int)
    }

    interface OnConditionsListInteractionListener {
        /**
         * Receives the position of the tapped condition.
         */
        fun onListInteractionListener(index: Int)
    }

    interface OnEquipmentListInteractionListener {
        /**
         * Receives the position of the tapped equipment item.
         */
        fun onListInteractionListener(index: Int)
    }

    interface OnFarmListInteractionListener {
        /**
         * Receives the tapped farm entry itself, not its position.
         */
        fun onListInteractionListener(farm: SprayLogFarm)
    }

    interface OnFilesListInteractionListener {
        /**
         * Receives the selected stored file.
         */
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    interface OnFuelTicketListInteractionListener {
        /**
         * Receives the position of the tapped fuel ticket.
         */
        fun onListInteractionListener(index: Int)
    }

    interface OnPaddockListInteractionListener {
        /**
         * Receives the tapped paddock itself, not its position.
         */
        fun onListInteractionListener(paddock: ActivityPaddock)
    }
}
