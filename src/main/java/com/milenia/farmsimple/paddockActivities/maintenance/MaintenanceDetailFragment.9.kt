package com.milenia.farmsimple.paddockActivities.maintenance

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import androidx.core.content.FileProvider
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.MaintenanceCategory
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.SprayLogFarm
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
import java.util.ArrayList
import java.util.Date

/**
 * Detail screen for one maintenance record. It also receives map callbacks, and a map image
 * captured into mapBitmap is added to the exported PDF.
 */
class MaintenanceDetailFragment : BaseFragment(), OnMapReadyCallback {

	private var farms = ArrayList<Farm>()
	/**
	 * Fuel tickets listed in the PDF. An empty list leaves that section out.
	 */
	private var fuelTickets = ArrayList<FuelTicket>()
	var maintenance: Maintenance? = null
	/**
	 * When null, the PDF gets no map page.
	 */
	private var mapBitmap: Bitmap? = null
	/**
	 * The total shown in the collection layout of the PDF.
	 */
	private var totalSize = 0.0

	// Builds the maintenance report as a PDF and opens it in a PDF viewer
	fun createPdf(){
		// Shadowing the mutable property gives a stable non-null value for the whole build. With
		// no maintenance set, nothing is exported and the status is left alone.
		val maintenance = maintenance ?: return
		// Only a Completed record moves to CompletedAndExported. A record already marked exported
		// keeps its first exportedDate when it is exported again. The update is sent before the
		// PDF is built, so the status changes even if building or viewing the PDF fails.
		if (maintenance.status() == PlantingStatus.Completed){
			// exportedDate is stored as seconds with a fraction, not milliseconds. For example,
			// 1500 ms becomes 1.5.
			maintenance.update(hashMapOf(
				"status" to PlantingStatus.CompletedAndExported.ordinal,
				"exportedDate" to Date().time.toDouble()/1000
			))
		}

		val pdfHelper = PdfHelper()
		val date = Date()

		pdfHelper.subscriberName = GeneralHelper.general.name
		val title = if (maintenance.contract) "Paddock Maintenance (Contract)" else "Paddock Maintenance"
		//Store title page info
		val pageHeader = when {
			maintenance.number > 0 -> "$title - " + maintenance.buildIdentifier()
			maintenance.description.isNotEmpty() -> "$title - " + maintenance.description
			else -> title
		}
		pdfHelper.pageHeader = pageHeader
		pdfHelper.startNewPage()
		pdfHelper.addLineSpacing(5)
		//Add export info
		pdfHelper.fontSize = 14

		val exportedList = ArrayList<ArrayList<String>>()

		val subscriber = arrayListOf("Subscriber", GeneralHelper.general.name)
		exportedList.add(subscriber)
		val user = arrayListOf("User", GeneralHelper.user.name())
		exportedList.add(user)
		val exportedDate = arrayListOf("Date", DateFormat.getDateInstance(DateFormat.LONG).format(date) +
				" at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date))
		exportedList.add(exportedDate)

		// Two-column tables span 100 + 430 = 530. The four-column tables use 100 + 165 + 100 + 165
		// = 530, so all tables line up. A 1 in boldTextColumns bolds the label column.
		var columnWidths = arrayListOf(100.0f, 430.0f)
		var boldTextColumns = arrayListOf(1, 0)
		var alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
		var textColors = arrayListOf(Color.BLACK, Color.BLACK)
		// The row count of 3 must match the three rows added above.
		pdfHelper.drawTable("Exported by", 3, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
		pdfHelper.addLineSpacing(20)

		//Add Paddock Maintenance details
		exportedList.clear()
		if (maintenance.number > 0) {
			val identifier = arrayListOf("Identifier", maintenance.buildIdentifier())
			exportedList.add(identifier)
		}
		val category = arrayListOf("Category", MaintenanceCategory.fromInt(maintenance.category).string())
		exportedList.add(category)
		val description = arrayListOf("Description", maintenance.description)
		exportedList.add(description)

		//Operators
		if (maintenance.operators.size > 0){
			// Operator labels are numbered from 1.
			var operatorNum = 1
			for (operator in maintenance.operators){
				val operatorData = arrayListOf("Operator $operatorNum", operator.name)
				exportedList.add(operatorData)
				++operatorNum
			}
		}else{
			val operatorData = arrayListOf("Operators", "None")
			exportedList.add(operatorData)
		}

		//Add dates
		val scheduledData = arrayListOf("Scheduled", maintenance.scheduledDateString())
		exportedList.add(scheduledData)
		// A date of zero or less means it was never set and is shown as "None".
		if (maintenance.startedDate > 0){
			val startData = arrayListOf("Started", "${maintenance.startedDateString()}, ${maintenance.startedTimeString()}")
			exportedList.add(startData)
		}else{
			val startData = arrayListOf("Started", "None")
			exportedList.add(startData)
		}
		if (maintenance.completedDate > 0){
			val completedData = arrayListOf("Completed", "${maintenance.completedDateString()}, ${maintenance.completedTimeString()}")
			exportedList.add(completedData)
		}else{
			val completedData = arrayListOf("Completed", "None")
			exportedList.add(completedData)
		}

		//Add status
		val status = arrayListOf("Status", maintenance.status().string())
		exportedList.add(status)

		//Add exportedList to page
		var rows = exportedList.size
		columnWidths = arrayListOf(100.0f, 430.0f)
		boldTextColumns = arrayListOf(1, 0)
		alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
		textColors = arrayListOf(Color.BLACK, Color.BLACK)
		pdfHelper.drawTable("Paddock Maintenance Details", rows, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
		pdfHelper.addLineSpacing(20)

		//Add equipment
		if (maintenance.equipment.size > 0){
			var count = 1
			for(equipment in maintenance.equipment){
				exportedList.clear()
				val nameData = arrayListOf("Name", equipment.name)
				exportedList.add(nameData)
				//Find the equipment object
				val equipmentObject = GeneralHelper.getEquipment(equipment.equipmentId, GeneralHelper.equipment)
				var typeData = arrayListOf<String>()
				if (equipmentObject != null && equipmentObject.type.isNotEmpty()){
					typeData = arrayListOf("Type", equipmentObject.type)
				}else{
					typeData = arrayListOf("Type", "Unknown")
				}
				exportedList.add(typeData)

				val title = "Equipment $count"
				columnWidths = arrayListOf(100.0f, 430.0f)
				boldTextColumns = arrayListOf(1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK)
				// A row count of 2 matches the name and type rows.
				pdfHelper.drawTable(title, 2, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				exportedList.clear()
				//Add hours and milage data
				if (equipment.startHours > -1){
					if (equipment.finishHours > -1){
						val hours = arrayListOf("Start Hours", GeneralHelper.doubleToString(equipment.startHours) + " hrs", "Finish Hours",
							GeneralHelper.doubleToString(equipment.finishHours) + " hrs")
						exportedList.add(hours)
					}else{
						val hours = arrayListOf("Start Hours", GeneralHelper.doubleToString(equipment.startHours) + " hrs", "Finish Hours", "None")
						exportedList.add(hours)
					}
				}
				if (equipment.startMilage > -1){
					if (equipment.finishMilage > -1){
						val milage = arrayListOf("Start Mileage", GeneralHelper.doubleToString(equipment.startMilage) + " ${equipment.milageUnits.string()}",
							"Finish Mileage", GeneralHelper.doubleToString(equipment.finishMilage) + " ${equipment.milageUnits.string()}")
						exportedList.add(milage)
					}else{
						val milage = arrayListOf("Start Mileage", GeneralHelper.doubleToString(equipment.startMilage) + " ${equipment.milageUnits.string()}",
							"Finish Mileage", "None")
						exportedList.add(milage)
					}
				}
				// The four-column table is skipped when neither hours nor mileage was recorded.
				if (exportedList.isNotEmpty()){
					rows = exportedList.size
					columnWidths = arrayListOf(100.0f, 165.0f, 100.0f, 165.0f)
					boldTextColumns = arrayListOf(1, 0, 1, 0)
					alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
					textColors = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
					pdfHelper.drawTable("", rows, 4, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				}
                // Clearing here keeps this equipment's rows out of the next equipment's tables.
                exportedList.clear()
				pdfHelper.addLineSpacing(20)
				++count
			}
		}else{
			pdfHelper.addStandardTextWithHeader("Equipment", "None", 20)
		}

		//Add paddock/collection details
		exportedList.clear()
		if (maintenance.farms.size > 0){
			// Only the first paddock of the first farm decides the layout. A non-empty name gives
			// the per-paddock list; otherwise the collection layout is used.
			if (maintenance.farms[0].paddocks[0].name.isNotEmpty()){
				//Add Paddock name and type
				var totalArea = 0.0
				for (farm in maintenance.farms){
					for (paddock in farm.paddocks){
						var str = paddock.name + " (" + paddock.cultivarName
						if (paddock.rotation != Rotation.None.ordinal){
							val type = Rotation.valueOf(paddock.rotation)!!.string()
							str += ", $type"
						}
						if (paddock.year > 0){
							str += ", ${paddock.year}"
						}
						str += ")"
						val paddockData = arrayListOf(paddock.farmName, str)
						exportedList.add(paddockData)
						// The status date is appended only when it has been set.
						val statusStr = paddock.status().string() + if (paddock.statusUpdatedDate > 0){", " +
								GeneralHelper.getShortDateTimeString(paddock.statusUpdatedDate)} else {""}
						val areaStr = "$statusStr; " + GeneralHelper.doubleToString(paddock.actualArea) + " " + PaddockUnits.valueOf(paddock.actualUnits)!!.short()
						// A blank label makes this row read as a continuation of the paddock row
						// above.
						val areaInfo = arrayListOf("", areaStr)
						exportedList.add(areaInfo)
						// The total is labelled with the subscriber's paddock units, not each
						// paddock's actualUnits.
						totalArea += paddock.actualArea
					}
				}
				val sizeData = arrayListOf("Total Size", GeneralHelper.doubleToString(totalArea) + " ${GeneralHelper.general.paddockUnits().string()}")
				exportedList.add(sizeData)
			}else{
				//Add collection details
				for (farm in maintenance.getFarms(farms)){
					var paddocks = ""
					// A farm with no paddocks adds no row at all.
					if (farm.paddocks.size > 0){
						for (paddock in farm.paddocks){
							// Packs paddock names into rows of about 80 characters. The length
							// check runs before the next name is appended. The substring drops the
							// trailing ", ", so "A, B, " prints as "A, B".
							if (paddocks.length + paddock.name.length > 80){
								val paddockData = arrayListOf(farm.name, paddocks.substring(0, paddocks.length-2))
								exportedList.add(paddockData)
								paddocks = ""
							}
							paddocks += paddock.name + ", "
						}
						val paddockData = arrayListOf(farm.name, paddocks.substring(0, paddocks.length-2))
						exportedList.add(paddockData)
					}
				}
				// The collection layout shows the totalSize field rather than summing paddock
				// areas. It is printed with toString, not doubleToString.
				val sizeData = arrayListOf("Total Size", totalSize.toString() + " ${GeneralHelper.general.paddockUnits().string()}")
				exportedList.add(sizeData)
			}
			// The Area Covered row is added only when a positive area exists.
			if (maintenance.areaCovered > 0){
				val areaMapped = arrayListOf("Area Covered", maintenance.areaCovered.toString() + " ${GeneralHelper.general.paddockUnits().string()}")
				exportedList.add(areaMapped)
			}
		}else{
			// Without farms the table still draws one "None" row, so the section header always
			// appears.
			val paddockData = arrayListOf("None", "")
			exportedList.add(paddockData)
		}
		val farmsTitle = "Farms/" + GeneralHelper.general.paddockNomenclature().strings()
		rows = exportedList.size
		columnWidths = arrayListOf(100.0f, 430.0f)
		boldTextColumns = arrayListOf(1, 0)
		alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
		textColors = arrayListOf(Color.BLACK, Color.BLACK)
		pdfHelper.drawTable(farmsTitle, rows, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
		pdfHelper.addLineSpacing(20)

		//Add conditions
		if (maintenance.conditions.size > 0){
			var count = 0
			for (conditions in maintenance.conditions){
				// count is zero-based, and the label adds 1.
				val title = "Conditions ${count + 1}"
				exportedList.clear()
				val dateTime = arrayListOf("Date & Time", conditions.dateTimeString())
				exportedList.add(dateTime)
				columnWidths = arrayListOf(100.0f, 430.0f)
				boldTextColumns = arrayListOf(1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK)
				pdfHelper.drawTable(title, 1, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				exportedList.clear()
				val conditionsData = arrayListOf(
					"Air Temperature",
					GeneralHelper.doubleToString(conditions.temperature) + " " + conditions.temperatureUnits.string(),
					"Wind Speed",
					GeneralHelper.doubleToString(conditions.windSpeed) + " " + conditions.windSpeedUnits.string()
				)
				exportedList.add(conditionsData)
				val windDirectionData = arrayListOf(
					"Wind Direction From",
					conditions.windDirection.string(),
					"Relative Humidity",
					GeneralHelper.doubleToString(conditions.humidity) + "%"
				)
				exportedList.add(windDirectionData)
				columnWidths = arrayListOf(100.0f, 165.0f, 100.0f, 165.0f)
				boldTextColumns = arrayListOf(1, 0, 1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
				// A row count of 2 matches the two four-column condition rows.
				pdfHelper.drawTable("", 2, 4, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				exportedList.clear()
				//Add retrieved data and associated weather station info
				val stationData = arrayListOf("Weather Station ID", conditions.weatherStationId)
				exportedList.add(stationData)
				// The retrieval date row appears only when data was retrieved.
				if (conditions.retrievedDataDate > 0){
					val retrievedData = arrayListOf("Data Retrieved Date", conditions.retrievedDataDateString())
					exportedList.add(retrievedData)
				}
				rows = exportedList.size
				columnWidths = arrayListOf(100.0f, 430.0f)
				boldTextColumns = arrayListOf(1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK)
				pdfHelper.drawTable("", rows, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				pdfHelper.addLineSpacing(20)
				++count
			}
		}else{
			pdfHelper.addStandardTextWithHeader("Conditions", "None", 20)
		}

		//Add fuel tickets
		if (fuelTickets.size > 0){
			var count = 0
			for (fuelTicket in fuelTickets){
				val title = "Fuel Ticket ${count + 1}"
				exportedList.clear()
				val fuelData = arrayListOf(
					"Date",
					fuelTicket.dateString(),
					"Operator",
					fuelTicket.operatorName
				)
				exportedList.add(fuelData)
				var equipmentName = "None"
				// Uses the first equipment with a matching id, and falls back to "None" when none
				// matches.
				for (e in GeneralHelper.equipment) {
					if (e.id != fuelTicket.equipmentId)
						continue
					equipmentName = e.description()
					break
				}
				val equipmentData = arrayListOf("Equipment", equipmentName, "Amount", "${fuelTicket.amount} ${fuelTicket.units.string()}")
				exportedList.add(equipmentData)
				rows = exportedList.size
				columnWidths = arrayListOf(100.0f, 165.0f, 100.0f, 165.0f)
				boldTextColumns = arrayListOf(1, 0, 1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
				pdfHelper.drawTable(title, rows, 4, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				pdfHelper.addLineSpacing(20)
				++count
			}
		}

		//Add shift logs
		if (maintenance.shifts.size > 0){
			var count = 0
			for (shift in maintenance.shifts){
				exportedList.clear()
				val operatorData = arrayListOf("Operator", shift.userName)
				exportedList.add(operatorData)
				val title = "Shift Log ${count + 1}"
				columnWidths = arrayListOf(100.0f, 430.0f)
				boldTextColumns = arrayListOf(1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK)
				pdfHelper.drawTable(title, 1, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				exportedList.clear()
				// A finishDate above zero marks a finished shift. Only then is a Total row added.
				// The times are formatted as UTC.
				if (shift.finishDate > 0){
					val dateData = arrayListOf("Start", GeneralHelper.getShortDateTimeUTCString(shift.startDate), "Finish",
						GeneralHelper.getShortDateTimeUTCString(shift.finishDate))
					exportedList.add(dateData)
					val durData = arrayListOf("", "", "Total", shift.hoursWorkedString())
					exportedList.add(durData)
				}else{
					val dateData = arrayListOf("Start", GeneralHelper.getShortDateTimeUTCString(shift.startDate), "Finish", "None")
					exportedList.add(dateData)
				}
				rows = exportedList.size
				columnWidths = arrayListOf(100.0f, 165.0f, 100.0f, 165.0f)
				boldTextColumns = arrayListOf(1, 0, 1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
				pdfHelper.drawTable("", rows, 4, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				exportedList.clear()
				//Build equipment list
				if (shift.equipment.size > 0){
					for (equipment in shift.equipment){
						val nameData = arrayListOf("Equipment", equipment.name)
						exportedList.add(nameData)
						columnWidths = arrayListOf(100.0f, 430.0f)
						boldTextColumns = arrayListOf(1, 0)
						alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
						textColors = arrayListOf(Color.BLACK, Color.BLACK)
						pdfHelper.drawTable("", 1, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
						exportedList.clear()
						//Add hours and milage data
						if (equipment.startHours > -1){
							if (equipment.finishHours > -1){
								val hours = arrayListOf("Start Hours", GeneralHelper.doubleToString(equipment.startHours) + " hrs", "Finish Hours",
									GeneralHelper.doubleToString(equipment.finishHours) + " hrs")
								exportedList.add(hours)
							}else{
								val hours = arrayListOf("Start Hours", GeneralHelper.doubleToString(equipment.startHours) + " hrs", "Finish Hours", "None")
								exportedList.add(hours)
							}
						}
						if (equipment.startMilage > -1){
							if (equipment.finishMilage > -1) {
								val milage = arrayListOf(
									"Start Mileage",
									GeneralHelper.doubleToString(equipment.startMilage) + " ${equipment.milageUnits.string()}",
									"Finish Mileage",
									GeneralHelper.doubleToString(equipment.finishMilage) + " ${equipment.milageUnits.string()}"
								)
								exportedList.add(milage)
							}else{
								val milage = arrayListOf(
									"Start Mileage",
									GeneralHelper.doubleToString(equipment.startMilage) + " ${equipment.milageUnits.string()}",
									"Finish Mileage",
									"None"
								)
								exportedList.add(milage)
							}
						}
					}
				}
				//Build fuel list
				if (shift.fuelUsed > 0){
					val fuelUsedData = arrayListOf("Fuel Used", GeneralHelper.doubleToString(shift.fuelUsed) + " " + shift.fuelUnits.string(),
						"Fuel Type", shift.fuelType.string())
					exportedList.add(fuelUsedData)
				}
				//Create equipment/fuel table
				if (exportedList.isNotEmpty()){
					rows = exportedList.size
					columnWidths = arrayListOf(100.0f, 165.0f, 100.0f, 165.0f)
					boldTextColumns = arrayListOf(1, 0, 1, 0)
					alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
					textColors = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
					pdfHelper.drawTable("", rows, 4, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
                    exportedList.clear()
				}
				//Build paddocks worked list
				if (shift.paddocks.size > 0){
					val headerData = arrayListOf(GeneralHelper.general.paddockNomenclature().strings())
					exportedList.add(headerData)
					// A one-column header row spanning the full 530 width.
					pdfHelper.drawTable("", 1, 1, 20.0f, arrayListOf(530.0f), 1.0f, arrayListOf(1),
						arrayListOf(Paint.Align.LEFT), arrayListOf<Int>(Color.BLACK), false, exportedList)
					exportedList.clear()
					var totalArea = 0.0
					for (paddock in shift.paddocks){
						val paddockData = arrayListOf(paddock.farmName, paddock.name, GeneralHelper.doubleToString(paddock.areaCovered) + " " + paddock.areaUnits.short())
						exportedList.add(paddockData)
						totalArea += paddock.areaCovered
					}
					// The shift total takes its unit label from the first paddock. The list is
					// non-empty here, so index 0 exists.
					val paddockData = arrayListOf("", "Total", GeneralHelper.doubleToString(totalArea) + " " + shift.paddocks[0].areaUnits.short())
					exportedList.add(paddockData)
					rows = exportedList.size
					columnWidths = arrayListOf(100.0f, 100.0f, 330.0f)
					boldTextColumns = arrayListOf(0, 0, 0)
					alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
					textColors = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK)
					pdfHelper.drawTable("", rows, 3, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				}
				pdfHelper.addLineSpacing(20)
				++count
			}
		}

		//Add notes
		if (maintenance.notes.isEmpty()){
			pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
		}else{
			pdfHelper.addStandardTextWithHeader("Notes", maintenance.notes, 20)
		}

		//Add map
		if (mapBitmap != null){
			pdfHelper.finishPage()
			pdfHelper.startNewPage()
			pdfHelper.addImage(mapBitmap!!, Layout.Alignment.ALIGN_CENTER)
		}

		//Turn Pdf document into an intent
		val file = File(requireActivity().cacheDir, "PaddockMaintenance.pdf")
		// The last page must be finished before writing, or it is left out of the file.
		pdfHelper.finishPage()
		pdfHelper.writeToFile(file)
		// The authority must equal the provider declared for this package, which is packageName +
		// ".fileprovider".
		val uri = FileProvider.getUriForFile(
			requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", file)
		val intent = Intent(Intent.ACTION_VIEW)
		intent.setDataAndType(uri, "application/pdf")
		// Without the read grant, the viewing app cannot open the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		// NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
		// Without an app that handles application/pdf, Android throws ActivityNotFoundException
		// here.
		startActivity(intent)
	}

	companion object

	interface OnActivityShiftLogListInteractionListener{
		fun onListInteractionListener(index: Int)
	}
	interface OnConditionsListInteractionListener{
		fun onListInteractionListener(index: Int)
	}
	interface OnEquipmentListInteractionListener{
		fun onListInteractionListener(index: Int)
	}
	interface OnFarmListInteractionListener{
		fun onListInteractionListener(farm: SprayLogFarm)
	}
	interface OnFilesListInteractionListener{
		fun onListInteractionListener(selectedFile: ActivityFileStorage)
	}
	interface OnFuelTicketListInteractionListener{
		fun onListInteractionListener(index: Int)
	}
	interface OnPaddockListInteractionListener{
		fun onListInteractionListener(paddock: ActivityPaddock)
	}
}
