/*
 * Shows one FuelTotal, taken from the arguments Bundle that newInstance builds, and can export it
 * as a PDF. onCreate reads the parcelled total and the read-only flag. onCreateView inflates the
 * binding, connects the tank list to an adapter the fragment keeps, and fills the capacity,
 * contents and free fields. createPdf builds a table-based report with PdfHelper, writes it to the
 * cache directory and hands it to a PDF viewer through a FileProvider URI.
 */
package com.milenia.farmsimple.inventory.fuel

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentFuelTotalBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.FuelTotal
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper

import java.io.File
import java.text.DateFormat
import java.util.Date

class FuelTotalDetailFragment : BaseDialogFragment() {

  /**
   * Null until onCreate finds ARG_ITEM_ID. Every later use goes through fuelTotal?.let, so a
   * fragment built without that argument shows blank fields and createPdf does nothing.
   */
  private var fuelTotal: FuelTotal? = null
  private var readOnly: Boolean = false

  /**
   * Backing field for binding. The getter throws while this is null, so binding must only be read
   * after onCreateView assigns it.
   */
  private var _binding: FragmentFuelTotalBinding? = null
  private val binding: FragmentFuelTotalBinding
    get() = _binding!!

  // Recycler View
  private lateinit var fuelTanksRecyclerView: RecyclerView
  /**
   * Built once per fragment instance with a null listener, so row taps do nothing here. It
   * outlives view recreation, which is why onCreateView clears it.
   */
  private var fuelTanksAdapter: FuelTotalFuelTanksRecyclerViewAdapter = FuelTotalFuelTanksRecyclerViewAdapter(null)

  private var shortAnimationDuration: Int = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    arguments?.let {
      if (it.containsKey(ARG_ITEM_ID)) {
        fuelTotal =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            it.getParcelable(ARG_ITEM_ID, FuelTotal::class.java)
          } else {
            @Suppress("DEPRECATION")
            it.getParcelable(ARG_ITEM_ID)
          }
      }
      if (it.containsKey(ARG_READ_ONLY)) {
        readOnly = it.getBoolean(ARG_READ_ONLY)
      }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {

    // The binding is never reset to null here, so a second onCreateView on the same instance
    // reuses the existing view tree instead of inflating a new one.
    if (_binding == null) {
      _binding = FragmentFuelTotalBinding.inflate(inflater, container, false)
    }

    // Set up Recycler View
    fuelTanksRecyclerView = binding.fuelTanksList
    fuelTanksRecyclerView.layoutManager = LinearLayoutManager(activity)
    fuelTanksRecyclerView.adapter = fuelTanksAdapter
    // The adapter field survives a repeated onCreateView, so clearing it first keeps
    // setupFuelTotalDetails from adding each tank a second time.
    fuelTanksAdapter.clearFuelTanks()

    // Fill in the fuel total details
    val rootView = binding.root
    setupFuelTotalDetails(rootView)

    // Retrieve and cache the system's default "short" animation time.
    shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

    return binding.root
  }

  /**
   * Fills the four summary fields from fuelTotal. Only when there is at least one tank does it
   * hide the no-tanks message and load the tanks; with zero tanks the adapter stays empty from the
   * earlier clear.
   */
  private fun setupFuelTotalDetails(rootView: View) {
    fuelTotal?.let {
      rootView.findViewById<TextView>(R.id.fuel_description_text_view).text = it.fuelType.string()
      rootView.findViewById<TextView>(R.id.capacity_text_view).text = GeneralHelper.doubleToString(it.capacity)
      rootView.findViewById<TextView>(R.id.contents_text_view).text = GeneralHelper.doubleToString(it.contents)
      rootView.findViewById<TextView>(R.id.free_text_view).text = GeneralHelper.doubleToString(it.free)

      if (it.fuelTanks.size > 0) {
        // Hide no fuel tanks text view
        rootView.findViewById<TextView>(R.id.no_fuel_tanks_text_view).visibility = View.GONE

        // FuelTanks list
        fuelTanksAdapter.setFuelTotal(it)
        // The inner it shadows the FuelTotal. Tanks are added one by one and sorted by name before
        // a single notifyDataSetChanged, because the adapter's add and sort methods do not notify
        // the RecyclerView themselves.
        it.fuelTanks.forEach {
          fuelTanksAdapter.addFuelTank(it)
        }
        fuelTanksAdapter.sortFuelTanks()
        fuelTanksAdapter.notifyDataSetChanged()
      }
    }
  }

  /**
   * Builds and opens a PDF report of fuelTotal and does nothing when it is null. The one arrayList
   * is reused as the rows of every table.
   */
  fun createPdf() {
    fuelTotal?.let {
      val pdfHelper = PdfHelper()
      val date = Date()
      val fuelName = fuelTotal!!.fuelType.string()
      val arrayList = ArrayList<ArrayList<String>>()

      // Page setup
      pdfHelper.subscriberName = GeneralHelper.general.name
      pdfHelper.pageHeader = fuelName

      // Start page
      pdfHelper.startNewPage()

      // Export details
      pdfHelper.addLineSpacing(5)
      pdfHelper.setFontSize(14)
      var tableData = arrayListOf<String>("Company", GeneralHelper.general.name)
      arrayList.add(tableData)
      tableData = arrayListOf<String>("User", GeneralHelper.user.name())
      arrayList.add(tableData)
      // Joins a LONG-style date and a SHORT-style time in the default locale with " at ".
      val dateStr = DateFormat.getDateInstance(DateFormat.LONG).format(date) + " at " +
        DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
      tableData = arrayListOf<String>("Date", dateStr)
      arrayList.add(tableData)
      tableData = arrayListOf<String>("Fuel Type", fuelName)
      arrayList.add(tableData)
      val rowCount = arrayList.size
      // These two widths add up to 530, the same total as the four per-tank columns below (65 +
      // 200 + 65 + 200), so the tables line up. Label columns get outline 1 and value columns get
      // 0.
      val colWidths = arrayListOf<Float>(100f, 430f)
      val cellOutline = arrayListOf<Int>(1, 0)
      val cellTextAlignment = arrayListOf<Paint.Align>(Paint.Align.LEFT, Paint.Align.LEFT)
      val cellTextColour = arrayListOf<Int>(Color.BLACK, Color.BLACK)
      pdfHelper.drawTable("Exported by", rowCount, 2, 20f,
        colWidths, 1f, cellOutline,
        cellTextAlignment, cellTextColour, false, arrayList)
      pdfHelper.addLineSpacing(20)

      // Fuel Tanks
      if (fuelTotal!!.fuelTanks.count() > 0) {
        pdfHelper.setFontSize(14)
        pdfHelper.addStandardText(5, "Fuel Tanks", 1)

        pdfHelper.setFontSize(12)
        fuelTotal!!.fuelTanks.forEach {
          // Both values are converted to the chosen fuel units, so Free (capacity minus contents)
          // uses the same unit. For example, capacity 1000 and contents 250 give Free 750.
          val fuelCapacity = it.convertCapacity(GeneralHelper.general.fuelUnits())
          val fuelContents = it.getCurrentUsed(GeneralHelper.general.fuelUnits())

          // Cleared for each tank so that each drawTable call receives only that tank's two rows.
          arrayList.clear()
          tableData = arrayListOf<String>("Fuel Tank", it.name, "Capacity", GeneralHelper.doubleToString(fuelCapacity) + " ${GeneralHelper.general.fuelUnits()}")
          arrayList.add(tableData)
          tableData = arrayListOf<String>("Contents", GeneralHelper.doubleToString(fuelContents) + " ${GeneralHelper.general.fuelUnits()}", "Free", GeneralHelper.doubleToString(fuelCapacity - fuelContents) + " ${GeneralHelper.general.fuelUnits()}")
          arrayList.add(tableData)

          val rowCount = arrayList.size
          val colWidths = arrayListOf<Float>(65f, 200f, 65f, 200f)
          val cellOutline = arrayListOf<Int>(1, 0, 1, 0)
          val cellTextAlignment = arrayListOf<Paint.Align>(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
          val cellTextColour = arrayListOf<Int>(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
          pdfHelper.drawTable("", rowCount, 4, 20f,
            colWidths, 1f, cellOutline,
            cellTextAlignment, cellTextColour, false, arrayList)
        }
        pdfHelper.addLineSpacing(20)
        arrayList.clear()
      } else {
        // With no tanks, a header-and-text entry reading "None" takes the place of the per-tank
        // tables.
        pdfHelper.addStandardTextWithHeader("Fuel Tanks", "None", 20)
      }

      // Save and open PDF
      val filename = "FuelTotals.pdf"
      // The fixed name puts every export at the same path in the app's cache directory.
      val file = File(requireActivity().cacheDir, filename)
      pdfHelper.finishPage()
      pdfHelper.writeToFile(file)
      // The authority must match a FileProvider declared for this package, and the file must lie
      // in a path that provider shares; otherwise getUriForFile throws IllegalArgumentException.
      val uri = FileProvider.getUriForFile(requireContext(), "${requireActivity().applicationContext.packageName}.fileprovider", file)
      val pdfIntent = Intent(Intent.ACTION_VIEW)
      pdfIntent.setDataAndType(uri, "application/pdf")
      // Granting read permission on the content URI lets the viewer app open the file. NO_HISTORY
      // keeps the viewer off the back stack once the user leaves it. startActivity throws
      // ActivityNotFoundException when no app handles application/pdf.
      pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
      startActivity(pdfIntent)
    }
  }

  companion object {
    // The fragment argument representing the item ID that this fragment represents
    const val ARG_ITEM_ID = "item_id"
    // The fragment argument representing whether the details are writeable or not
    const val ARG_READ_ONLY = "read_only"

    /**
     * Packs the total and the read-only flag into the arguments Bundle that onCreate reads, so
     * both survive fragment recreation.
     */
    fun newInstance(fuelTotal: FuelTotal, readOnly: Boolean) =
      FuelTotalDetailFragment().apply {
        arguments = Bundle().apply {
          putParcelable(ARG_ITEM_ID, fuelTotal)
          putBoolean(ARG_READ_ONLY, readOnly)
        }
      }
  }
}
