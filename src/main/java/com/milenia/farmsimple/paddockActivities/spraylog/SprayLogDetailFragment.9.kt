package com.milenia.farmsimple.paddockActivities.spraylog

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import androidx.core.content.FileProvider
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.activities.SprayLogStatus
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.Rotation
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.android.gms.maps.OnMapReadyCallback
import java.io.File
import java.text.DateFormat
import java.util.Date

class SprayLogDetailFragment : BaseFragment(), OnMapReadyCallback {
    private lateinit var farms: ArrayList<Farm>
    private lateinit var users: ArrayList<FsUser>
    private lateinit var chemicals: ArrayList<Chemical>
    private lateinit var fuelTickets: ArrayList<FuelTicket>

    private var mapBitmap: Bitmap? = null
    /**
     * While this is null, createPdf does nothing.
     */
    var sprayLog: SprayLog? = null
    private var totalSize = 0.0

    /**
     * Does nothing while sprayLog is null. Must run while the fragment is attached, because
     * requireActivity() and requireContext() throw otherwise. fuelTickets is read on every call.
     * users, chemicals and farms are read only when operators, chemicals or unnamed paddocks are
     * present, and each must be initialised by then or the lateinit access throws. Sections are
     * drawn in a fixed order: exported-by, details, farms, chemicals, applications, fuel tickets,
     * shifts, notes, map.
     */
    private fun createPdf() {
        sprayLog?.let {
            if (it.status() == SprayLogStatus.Completed) {
                // Only a Completed log moves to CompletedAndExported, and this happens before the
                // PDF is built. exportedDate is in seconds: Date().time is milliseconds, so 1500
                // ms gives 1.5. A log that is already exported keeps its first exportedDate.
                val map: HashMap<String, Any> = hashMapOf("status" to SprayLogStatus.CompletedAndExported.ordinal, "exportedDate" to Date().time.toDouble() / 1000)
                it.update(map)
            }

            val pdfHelper = PdfHelper()
            val currentDate = Date()

            pdfHelper.subscriberName = GeneralHelper.general.name
            val header = if (it.contract)
                "Spray Log (Contract)"
            else
                "Spray Log"

            if (it.crop.isNotEmpty())
                pdfHelper.pageHeader = "$header - ${it.crop}"
            else
                pdfHelper.pageHeader = header

            pdfHelper.startNewPage()
            pdfHelper.addLineSpacing(5)

            // Exported by
            pdfHelper.fontSize = 14
            // One rows list is reused for every table and cleared before each one is filled. The
            // row count passed to drawTable must match what was added, which is why some calls
            // pass rows.size and others a fixed number.
            val rows = arrayListOf(arrayListOf("Subscriber", GeneralHelper.general.name))
            rows.add(arrayListOf("User", GeneralHelper.user.name()))
            rows.add(arrayListOf("Date", DateFormat.getDateInstance(DateFormat.LONG).format(currentDate) + " at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(currentDate)))
            // Two-column widths 100 + 430 and four-column widths 100 + 165 + 100 + 165 both total
            // 530. This keeps every table the same width.
            pdfHelper.drawTable("Exported by", 3, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)
            pdfHelper.addLineSpacing(20)

            // Spray Log detail
            rows.clear()
            rows.add(arrayListOf("Description", it.crop))
            if (it.operators.size == 0) {
                rows.add(arrayListOf("Operators", "None"))
            } else {
                var count = 1
                for (op in it.operators) {
                    rows.add(arrayListOf("Operator $count", op.name))

                    // An operator with no user of the same id still gets placeholder phone and
                    // address lines.
                    var userIndex = -1
                    for ((row, user) in users.withIndex()) {
                        if (user.id == op.id) {
                            userIndex = row
                            break
                        }
                    }

                    if (userIndex >= 0) {
                        val user = users[userIndex]
                        if (user.phoneNumber.isEmpty()) {
                            rows.add(arrayListOf("", "Phone number not specified"))
                        } else {
                            rows.add(arrayListOf("", user.phoneNumber))
                        }
                        if (user.addressSpecified()) {
                            rows.add(arrayListOf("", user.addressLine1))
                            if (user.addressLine2.isNotEmpty())
                                rows.add(arrayListOf("", user.addressLine2))
                            if (user.addressLine3.isNotEmpty())
                                rows.add(arrayListOf("", user.addressLine3))
                            if (user.addressLine4.isNotEmpty())
                                rows.add(arrayListOf("", user.addressLine4))
                        } else {
                            rows.add(arrayListOf("", "Address not specified"))
                        }
                    } else {
                        rows.add(arrayListOf("", "Phone number unknown"))
                        rows.add(arrayListOf("", "Address unknown"))
                    }

                    count++
                }
            }

            // Only the first two equipment entries are shown, and hours and mileage come from the
            // first only. -1 marks an unset reading, and a finish reading is shown only when the
            // start reading is set.
            if (it.equipment.size > 0) {
                val equip = it.equipment[0]
                rows.add(arrayListOf("Equipment", equip.name))
                if (equip.startHours > -1) {
                    rows.add(arrayListOf("Start Hours", "${equip.startHours} hrs"))
                    if (equip.finishHours > -1) {
                        rows.add(arrayListOf("Finish Hours", "${equip.finishHours} hrs"))
                    }
                }
                if (equip.startMilage > -1) {
                    rows.add(arrayListOf("Start Mileage", "${equip.startMilage} ${equip.milageUnits.string()}"))
                    if (equip.finishMilage > -1) {
                        rows.add(arrayListOf("Finish Mileage", "${equip.finishMilage} ${equip.milageUnits.string()}"))
                    }
                }
                if (it.equipment.size > 1) {
                    rows.add(arrayListOf("Sec. Equipment", it.equipment[1].name))
                }
            } else {
                // With no equipment recorded on the log, it falls back to matching against the
                // global equipment list.
                val equip = it.getEquipment(GeneralHelper.equipment)
                if (equip != null)
                    rows.add(arrayListOf("Equipment", equip.description()))
                else
                    rows.add(arrayListOf("Equipment", "None Specified"))
            }

            // The single nozzle string is used only when the nozzle list is empty.
            if (it.nozzles.size > 0) {
                val nozzleNames = it.nozzles.map { nozzle -> nozzle.name }
                rows.add(arrayListOf("Nozzle", nozzleNames.joinToString()))
            } else if (it.nozzle.isNotEmpty()) {
                rows.add(arrayListOf("Nozzle", it.nozzle))
            } else {
                rows.add(arrayListOf("Nozzle", "None Specified"))
            }

            // A negative boom height means not specified. Zero is still printed.
            if (it.boomHeight >= 0) {
                rows.add(arrayListOf("Boom Height", "${it.boomHeight} ${it.boomHeightUnits.string()}"))
            } else {
                rows.add(arrayListOf("Boom Height", "Not Specified"))
            }

            pdfHelper.drawTable("Spray Log Details", rows.size, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)

            rows.clear()
            var opPressure = arrayListOf("Default Op. Pressure", "Not specified", "Default Droplet Size", "Not specified")
            // Pressure is shown only when not negative. Droplet size is always shown.
            if (it.operatingPressure >= 0)
                opPressure[1] = "${GeneralHelper.doubleToString(it.operatingPressure)} ${it.operatingPressureUnits.string()}"
            opPressure[3] = it.dropletSize.string()
            rows.add(opPressure)
            var opWater = arrayListOf("Water Rate", "Not specified", "Water in Tank", "Not specified")
            if (it.waterRate >= 0)
                opWater[1] = "${GeneralHelper.doubleToString(it.waterRate)} ${it.waterRateUnits.string()}"
            if (it.totalWaterInTank >= 0)
                opWater[3] = "${GeneralHelper.doubleToString(it.totalWaterInTank)} ${it.tankUnits.string()}"
            rows.add(opWater)
            pdfHelper.drawTable("", 2, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)

            rows.clear()
            rows.add(arrayListOf("Due", it.dueDateString()))
            if (it.startedDate > 0.0) {
                rows.add(arrayListOf("Started", "${it.startedDateString()}, ${it.startedTimeString()}"))
            } else {
                rows.add(arrayListOf("Started", "None"))
            }
            if (it.completedDate > 0.0) {
                rows.add(arrayListOf("Completed", "${it.completedDateString()}, ${it.completedTimeString()}"))
            } else {
                rows.add(arrayListOf("Completed", "None"))
            }
            rows.add(arrayListOf("Status", it.status().string()))
            // The fixed count 4 matches the Due, Started, Completed and Status rows.
            pdfHelper.drawTable("", 4, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)
            pdfHelper.addLineSpacing(20)

            // Farms
            rows.clear()
            if (it.sprayFarms.size > 0) {
                // The first paddock's name picks the layout. When it is set, paddock details come
                // from the spray log's own farm records. Otherwise the farms are matched against
                // the fragment's farm list and only paddock names are listed.
                if (it.sprayFarms[0].paddocks[0].name.isNotEmpty()) {
                    var size = 0.0
                    for (farm in it.sprayFarms) {
                        for (sprayPadd in farm.paddocks) {
                            var paddockName = sprayPadd.name + " (" + sprayPadd.cultivarName
                            if (sprayPadd.rotation != Rotation.None.ordinal)
                                // valueOf returns null for an ordinal with no Rotation, so a
                                // stored rotation outside the enum throws here. Example label:
                                // name North, cultivar Wheat, no rotation, year 3 gives "North
                                // (Wheat, 3)".
                                paddockName += ", ${Rotation.valueOf(sprayPadd.rotation)!!.string()}"
                            if (sprayPadd.year > 0)
                                paddockName += ", ${sprayPadd.year}"
                            paddockName += ")"
                            rows.add(arrayListOf(sprayPadd.farmName, paddockName))
                            var statusString = sprayPadd.status().string()
                            if (sprayPadd.statusUpdatedDate > 0.0) {
                                statusString += ", ${GeneralHelper.getShortDateTimeString(sprayPadd.statusUpdatedDate)}"
                            }
                            var areaString = GeneralHelper.doubleToString(sprayPadd.actualArea)
                            // The same !! rule applies: actualUnits must be a valid PaddockUnits
                            // ordinal.
                            var units = PaddockUnits.valueOf(sprayPadd.actualUnits)!!
                            rows.add(arrayListOf("", "$statusString; $areaString ${units.short()}"))
                            // Sums actualArea over every paddock of every farm as stored.
                            size += sprayPadd.actualArea
                        }
                    }
                    rows.add(arrayListOf("Total Size", "${GeneralHelper.doubleToString(size)} ${GeneralHelper.general.paddockUnits().string()}"))
                } else {
                    val logFarms = it.getFarms(farms)
                    for (farm in logFarms) {
                        if (farm.paddocks.size > 0) {
                            var paddockNames = ""
                            for (sprayPadd in farm.paddocks) {
                                // Names are joined with ", " into lines of about 80 characters.
                                // When adding the next name would pass 80, the line so far is
                                // written as its own row under the same farm name, without its
                                // trailing ", ". For example, 78 characters so far plus a
                                // 5-character name gives 83, so the 78 are flushed first.
                                if (paddockNames.length + sprayPadd.name.length > 80) {
                                    paddockNames = paddockNames.substring(0, paddockNames.length - 2)
                                    rows.add(arrayListOf(farm.name, paddockNames))
                                    paddockNames = ""
                                }
                                paddockNames += "${sprayPadd.name}, "
                            }
                            // Drops the trailing ", " left by the last name appended.
                            paddockNames = paddockNames.substring(0, paddockNames.length - 2)
                            rows.add(arrayListOf(farm.name, paddockNames))
                        }
                    }
                    // totalSize is printed as is, not through doubleToString. It is also the area
                    // used for the estimated chemical totals below.
                    rows.add(arrayListOf("Total Size", "$totalSize ${GeneralHelper.general.paddockUnits().string()}"))
                }
                // A negative areaSprayed means not recorded, and both the area and percentage rows
                // are left out.
                if (it.areaSprayed >= 0) {
                    rows.add(arrayListOf("Area Sprayed", "${it.areaSprayed} ${GeneralHelper.general.paddockUnits().string()}"))
                    rows.add(arrayListOf("Spray Active", "${GeneralHelper.doubleToString(it.percentageSprayed)}%"))
                }
            } else {
                rows.add(arrayListOf("None", ""))
            }
            pdfHelper.drawTable("Farms/${GeneralHelper.general.paddockNomenclature().strings()}", rows.size, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)
            pdfHelper.addLineSpacing(20)

            // Chemicals/Additives
            if (it.chemicals.size > 0) {
                for ((index, chem) in it.chemicals.withIndex()) {
                    rows.clear()
                    var name = "Unknown"
                    var actives = "Not specified"
                    var tankUnits = TankUnits.Litres
                    // The name is taken first from the inventory chemical, then from the name
                    // stored on the spray log, and otherwise "Unknown". Actives and tank units
                    // come only from inventory.
                    if (chem.chemId.isNotEmpty()) {
                        // Get details from inventory
                        val chemIndex = chemicals.indexOfFirst { chemical -> chemical.id == chem.chemId }
                        if (chemIndex >= 0) {
                            name = chemicals[chemIndex].name
                            actives = chemicals[chemIndex].actives
                            tankUnits = chemicals[chemIndex].currentInventoryUnits()
                        }
                    }
                    // This is a text comparison, so an inventory chemical whose name is literally
                    // "Unknown" also falls back to the name stored on the spray log chemical.
                    if (name == "Unknown") {
                        if (chem.name.isNotEmpty()) {
                            // Fall back to the name stored on the spray log chemical
                            name = chem.name
                        }
                    }
                    rows.add(arrayListOf("Name", name))
                    rows.add(arrayListOf("Actives", actives))
                    pdfHelper.drawTable("Chemical/Additive ${index + 1}", 2, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)

                    rows.clear()
                    if (chem.batchNos.isNotEmpty()) {
                        for (tcbn in chem.batchNos) {
                            rows.add(arrayListOf("Batch No.", tcbn.batchNo, "DOM", tcbn.dom))
                        }
                    }

                    // A recorded actual amount above zero replaces the estimate.
                    if (chem.actualAmount > 0) {
                        rows.add(arrayListOf("Application Rate", "${GeneralHelper.doubleToString(chem.applicationRate)} ${chem.applicationRateUnits.string()}",
                                "Actual Total", "${GeneralHelper.doubleToString(chem.actualAmount)} ${chem.actualUnits.short()}"))
                    } else {
                        var applicationRate = "${GeneralHelper.doubleToString(chem.applicationRate)} ${chem.applicationRateUnits.string()}"
                        // With no recorded total, the amount is estimated from totalSize. For
                        // example, totalSize 50 and waterRate 100 give 5000 as the first argument.
                        // Tank units stay Litres unless an inventory chemical was found.
                        var amountToUse = chem.computeAmountString(totalSize * it.waterRate, totalSize, it.tankUnits, tankUnits)
                        rows.add(arrayListOf("Application Rate", applicationRate, "Estimated Total", amountToUse))
                    }
                    pdfHelper.drawTable("", rows.size, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)
                    pdfHelper.addLineSpacing(20)
                }
            } else {
                pdfHelper.fontSize = 14
                pdfHelper.addStandardTextWithHeader("Chemical/Additives", "None", 20)
            }

            // Application Details
            if (it.sprayApplications.size > 0) {
                for ((index, app) in it.sprayApplications.withIndex()) {
                    rows.clear()
                    rows.add(arrayListOf("Date & Time", app.dateTimeString()))
                    pdfHelper.drawTable("Application Details ${index+1}", 1, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)

                    rows.clear()
                    rows.add(arrayListOf("Air Temperature", "${GeneralHelper.doubleToString(app.temperature)} ${app.temperatureUnits.string()}",
                            "Wind Speed", "${GeneralHelper.doubleToString(app.windSpeed)} ${app.windSpeedUnits.string()}"))
                    rows.add(arrayListOf("Wind Direction From", app.windDirection.string(),
                            "Relative Humidity", "${GeneralHelper.doubleToString(app.humidity)}%"))
                    // A negative Delta T shows "Not specified". The weather station ID is printed
                    // either way.
                    if (app.deltaT >= 0)
                        rows.add(arrayListOf("Delta T", "${app.deltaT}", "Weather Station ID", app.weatherStationId))
                    else
                        rows.add(arrayListOf("Delta T", "Not specified", "Weather Station ID", app.weatherStationId))
                    pdfHelper.drawTable("", rows.size, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)

                    // A retrieved-data date of 0 or less means none, and its table is skipped.
                    if (app.retrievedDataDate > 0.0 ) {
                        rows.clear()
                        rows.add(arrayListOf("Data Retrieved Date", app.retrievedDataDateString()))
                        pdfHelper.drawTable("", rows.size, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)
                    }

                    if (app.operatingPressure >= 0) {
                        rows.clear()
                        rows.add(arrayListOf("Op. Pressure", "${GeneralHelper.doubleToString(app.operatingPressure)} ${app.operatingPressureUnits.string()}",
                                "Droplet Size", app.dropletSize.string()))
                        pdfHelper.drawTable("", rows.size, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)
                    }
                    pdfHelper.addLineSpacing(20)
                }
            } else {
                pdfHelper.fontSize = 14
                pdfHelper.addStandardTextWithHeader("Application Details", "None", 20)
            }

            // Fuel Tickets
            if (fuelTickets.size > 0) {
                for ((index, ticket) in fuelTickets.withIndex()) {
                    rows.clear()
                    rows.add(arrayListOf("Date", ticket.dateString(), "Operator", ticket.operatorName))
                    val equip = GeneralHelper.equipment.find { equip -> equip.id == ticket.equipmentId }
                    rows.add(arrayListOf("Equipment", equip?.description() ?: "None", "Amount", "${ticket.amount} ${ticket.units.string()}"))
                    pdfHelper.drawTable("Fuel Ticket ${index + 1}", 2, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)
                    pdfHelper.addLineSpacing(20)
                }
            }

            // Shift Logs
            if (it.shifts.size > 0) {
                for ((index, log) in it.shifts.withIndex()) {
                    rows.clear()
                    rows.add(arrayListOf("Operator", log.userName))
                    pdfHelper.drawTable("Shift Log ${index + 1}", 1, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)

                    rows.clear()
                    // A finish date above zero marks a finished shift, and only then is the Total
                    // row added. Shift times use the UTC formatter, unlike the paddock status
                    // times above.
                    if (log.finishDate > 0.0) {
                        rows.add(arrayListOf("Start", GeneralHelper.getShortDateTimeUTCString(log.startDate), "Finish", GeneralHelper.getShortDateTimeUTCString(log.finishDate)))
                        rows.add(arrayListOf("", "", "Total", log.hoursWorkedString()))
                    } else {
                        rows.add(arrayListOf("Start", GeneralHelper.getShortDateTimeUTCString(log.startDate), "Finish", "None"))
                    }
                    pdfHelper.drawTable("", rows.size, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)

                    rows.clear()
                    if (log.equipment.size > 0) {
                        for (equip in log.equipment) {
                            rows.add(arrayListOf("Equipment", equip.name))
                            pdfHelper.drawTable("", 1, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)

                            rows.clear()
                            if (equip.startHours > -1) {
                                if (equip.finishHours > -1) {
                                    rows.add(arrayListOf("Start Hours", "${GeneralHelper.doubleToString(equip.startHours)} hrs",
                                            "Finish Hours", "${GeneralHelper.doubleToString(equip.finishHours)} hrs"))
                                } else {
                                    rows.add(arrayListOf("Start Hours", "${GeneralHelper.doubleToString(equip.startHours)} hrs", "Finish Hours", "None"))
                                }
                            }
                            if (equip.startMilage > -1) {
                                if (equip.finishMilage > -1) {
                                    rows.add(arrayListOf("Start Mileage", "${GeneralHelper.doubleToString(equip.startMilage)} ${equip.milageUnits.string()}",
                                            "Finish Mileage", "${GeneralHelper.doubleToString(equip.finishMilage)} ${equip.milageUnits.string()}"))
                                } else {
                                    rows.add(arrayListOf("Start Mileage", "${GeneralHelper.doubleToString(equip.startMilage)} ${equip.milageUnits.string()}", "Finish Mileage", "None"))
                                }
                            }
                        }
                    }
                    // The fuel row joins any hours or mileage rows still in rows. The table is
                    // drawn only when something was added.
                    if (log.fuelUsed > 0.0) {
                        rows.add(arrayListOf("Fuel Used", "${GeneralHelper.doubleToString(log.fuelUsed)} ${log.fuelUnits.string()}",
                                "Fuel Type", log.fuelType.string()))
                    }
                    if (rows.isNotEmpty())
                        pdfHelper.drawTable("", rows.size, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)

                    if (log.paddocks.size > 0) {
                        rows.clear()
                        rows.add(arrayListOf(GeneralHelper.general.paddockNomenclature().strings()))
                        // A single 530-wide column holds the plural paddock heading.
                        pdfHelper.drawTable("", 1, 1, 20f, arrayListOf(530f), 1f, arrayListOf(1), arrayListOf(Paint.Align.LEFT), arrayListOf(Color.BLACK), false, rows)

                        rows.clear()
                        var totalArea = 0.0
                        for (paddock in log.paddocks) {
                            rows.add(arrayListOf(paddock.farmName, paddock.name, "${GeneralHelper.doubleToString(paddock.areaCovered)} ${paddock.areaUnits.short()}"))
                            totalArea += paddock.areaCovered
                        }
                        // Areas are summed as stored and labelled with the first paddock's units.
                        // For example, 12.5 and 7.5 give 20.
                        rows.add(arrayListOf("", "Total", "${GeneralHelper.doubleToString(totalArea)} ${log.paddocks[0].areaUnits.short()}"))
                        // Widths 100 + 100 + 330 keep this table at the same 530 total.
                        pdfHelper.drawTable("", rows.size, 3, 20f, arrayListOf(100f, 100f, 330f), 1f, arrayListOf(0, 0, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK), false, rows)
                    }

                    pdfHelper.addLineSpacing(20)
                }
            }

            // Notes
            pdfHelper.fontSize = 14
            if (it.notes.isEmpty())
                pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
            else
                pdfHelper.addStandardTextWithHeader("Notes", it.notes, 20)

            // Display Map
            if (mapBitmap != null) {
                pdfHelper.finishPage()
                pdfHelper.startNewPage()

                pdfHelper.addImage(mapBitmap!!, Layout.Alignment.ALIGN_CENTER)
            }

            val invoice: File?

            invoice = File(requireActivity().cacheDir, "SprayLog.pdf")

            // Closes the last page, whether the notes page or the map page, before anything is
            // written.
            pdfHelper.finishPage()
            pdfHelper.writeToFile(invoice)

            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider", or getUriForFile throws.
            val mailUri = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", invoice)
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.setDataAndType(mailUri, "application/pdf")
            // Without this grant, the viewer app cannot read the content URI.
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Keeps the viewer out of the back stack once the user leaves it.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(viewIntent)
        }
    }

    companion object

    interface OnFuelTicketListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    interface OnChemicalListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    interface OnApplicationListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    interface OnActivityShiftLogListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    interface OnPaddockListInteractionListener {
        fun onListInteractionListener(paddock: ActivityPaddock)
    }

    interface OnFarmListInteractionListener {
        fun onListInteractionListener(farm: SprayLogFarm)
    }

    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }
}
