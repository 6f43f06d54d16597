/*
 * Shows a mixed, date-sorted list of farm activities (jobs, spray logs, plantings and similar
 * scheduled work) and inventory tickets (grain, fuel, chemical, fertiliser, water) in a
 * RecyclerView, with every row using one layout. The owner fills the backing list with addItem,
 * prunes it with checkItems, orders it with sortItems, and supplies the farm, chemical and
 * fertiliser lists that ticket rows use to turn ids into names. onBindViewHolder branches on each
 * item's ActivityType, casts its payload to the matching model, and fills a type icon, a status
 * icon, a description and three text lines. None of the list or lookup mutators call any notify
 * method, so the owner must notify the RecyclerView after changing data. Taps are passed to the
 * listener only for some activity types.
 */
package com.milenia.farmsimple.home

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.ActivityObj
import com.milenia.farmsimple.models.ActivityType
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogStatus
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.activities.VetTreatment
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Cultivars
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.inventory.WaterTicket
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobStatus
import com.milenia.farmsimple.utils.GeneralHelper
import java.text.DateFormat

/**
 * [RecyclerView.Adapter] that can display a [ActivityObj] and makes a call to the
 * specified [OnActivityListInteractionListener].
 */
class FarmActivityRecyclerViewAdapter(
    private val mListener: FarmActivityActivity.OnActivityListInteractionListener?
) : RecyclerView.Adapter<FarmActivityRecyclerViewAdapter.ViewHolder>() {

    /**
     * Lookup source for silo names in grain ticket rows and fuel tank details in fuel ticket rows.
     * setFarms stores the caller's list object itself, so later changes the caller makes to that
     * list show up at the next bind.
     */
    private var farms: ArrayList<Farm> = arrayListOf()
    /**
     * Source of cultivar names for grain ticket rows, read through its items list. No method in
     * this class replaces it, so lookups only see what this instance holds.
     */
    private var cultivarList: Cultivars = Cultivars(true, false)
    /**
     * Catalogue used to turn the chemical ids on a chemical ticket into display names. It stays
     * empty until setChemicals is called.
     */
    private var chemicals: ArrayList<Chemical> = arrayListOf()
    /**
     * Catalogue used to turn the fertiliser ids on a fertiliser ticket into display names. It
     * stays empty until setFertilisers is called.
     */
    private var fertilisers: ArrayList<Fertiliser> = arrayListOf()
    /**
     * Backing list for the RecyclerView: adapter position N is index N here, so any reorder or
     * removal needs a matching notify call from the owner.
     */
    private var items: ArrayList<ActivityObj> = arrayListOf()


    /**
     * Gives the same count as getItemCount, for callers outside the RecyclerView framework.
     */
    fun itemCount() : Int {
        return items.size
    }
    
    /**
     * Appends at the end with no duplicate-id check, so the same id can appear twice. The list
     * keeps insertion order until sortItems runs.
     */
    fun addItem(item: ActivityObj) {
        items.add(item)
    }
    
    /**
     * Removes only the first entry whose id matches. indexOfFirst returns -1 when nothing matches,
     * so an unknown id changes nothing.
     */
    fun removeItem(id: String) {
        val index = items.indexOfFirst { it.id == id }
        if (index > -1) {
            items.removeAt(index)
        }
    }

    fun clearItems() {
        items.clear()
    }
    
    /**
     * Linear scan that returns the first entry with the given id, or null when the list is empty
     * or has no match.
     */
    fun getItem(id: String) : ActivityObj? {
        for (item in items) {
            if (item.id == id) {
                return item
            }
        }
        return null
    }

    /**
     * Drops every entry whose valid flag is false, in place. It is meant to run before sortItems
     * and before the owner notifies the view.
     */
    fun checkItems() {
        // Remove any invalid items.
        items.removeAll { !it.valid }
    }

    /**
     * Newest first, ordered by each item's date. sortByDescending is a stable sort, so items with
     * equal dates keep their insertion order. For example, items added as A (older), B (newer), C
     * (same date as B) become B, C, A.
     */
    fun sortItems() {
        // Sort items. Descending.
        if (items.size > 1) {
            items.sortByDescending { o -> o.date }
        }
    }


    
    /**
     * Only swaps the reference. Rows already on screen keep their old silo and tank names until
     * they are bound again.
     */
    fun setFarms(farms: ArrayList<Farm>) {
        this.farms = farms
    }

    /**
     * Only swaps the reference. Chemical ticket rows already on screen keep their old name line
     * until they are bound again.
     */
    fun setChemicals(chemicals: ArrayList<Chemical>) {
        this.chemicals = chemicals
    }

    /**
     * Only swaps the reference. Fertiliser ticket rows already on screen keep their old name line
     * until they are bound again.
     */
    fun setFertilisers(fertilisers: ArrayList<Fertiliser>) {
        this.fertilisers = fertilisers
    }




    /**
     * viewType is ignored and getItemViewType is not overridden, so every row of every type shares
     * this layout. Because a holder used for a ticket can later be reused for a job, each branch
     * in onBindViewHolder sets the visibility of statusImageView and line3TextView itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_farm_activity, parent, false)
        return ViewHolder(view)
    }

    /**
     * Fills one recycled row. Each branch depends on item.obj being the model class that matches
     * item.type; if they disagree, the cast throws ClassCastException.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        if (item.type == ActivityType.Job) {

            // Job
            val job = item.obj as Job

            // Activity rows use a fixed icon per type tinted with the primary colour, while ticket
            // rows take both the icon and the colour from the ticket's TicketType.
            holder.activityTypeImageView.setImageResource(R.drawable.ic_jobs)
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, R.color.colorPrimary))

            // The status colour is a colour resource id from the status, resolved against the
            // view's context so it follows the current theme and configuration.
            ImageViewCompat.setImageTintList(holder.statusImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.statusImageView.context, job.status().colour())))
            holder.statusImageView.setImageResource(job.status().image())
            // Made visible again here because ticket branches set it to GONE and this holder may
            // have shown a ticket before.
            holder.statusImageView.visibility = View.VISIBLE

            // Description.
            if (job.description.isEmpty()) {
                // An empty description gets placeholder text so the row keeps its height and
                // layout.
                holder.description.text = "No description"
            }
            else {
                holder.description.text = job.description
            }

            // Assigned.
            val assigned = job.getAssignedUserNames()
            // An empty result from getAssignedUserNames selects the placeholder. Otherwise the
            // result is appended after the "Assigned: " label.
            if (assigned.isEmpty()) {
                holder.line1TextView.text = "No users assigned"
            }
            else {
                holder.line1TextView.text = "Assigned: " + assigned
            }

            // Status.
            val dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            // A when used as an expression over an enum must cover every constant, so adding a
            // JobStatus value stops compiling until it gets a line here. The date is always
            // item.date whatever the status, so a completed job reads "Finished on <date>", or
            // "Finished on <date> by <name>" when a status user is recorded.
            var statusStr = when (job.status()) {
                JobStatus.Raised -> "Raised on $dateStr"
                JobStatus.RaisedAndAssigned -> "Raised and assigned on $dateStr"
                JobStatus.InProgress -> "Started on $dateStr"
                JobStatus.OnHold -> "Put on hold on $dateStr"
                JobStatus.Completed -> "Finished on $dateStr"
            }

            // The " by ..." suffix is added only when the name of the user who last changed the
            // status is non-empty.
            if (job.statusUpdatedUserName.isNotEmpty()) {
                statusStr += " by ${job.statusUpdatedUserName}"
            }

            holder.line2TextView.text = statusStr

            // Activity rows use two detail lines. The third is hidden here and shown again by the
            // ticket branches.
            holder.line3TextView.visibility = View.GONE



        }
        else if (item.type == ActivityType.SprayLog) {

            // Spray Log.
            val sprayLog = item.obj as SprayLog

            // Spray logs get their own icon and their status colour and icon from SprayLog itself
            // rather than from a status enum.
            holder.activityTypeImageView.setImageResource(R.drawable.ic_spraying)
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, R.color.colorPrimary))

            ImageViewCompat.setImageTintList(holder.statusImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.statusImageView.context, sprayLog.statusColour())))
            holder.statusImageView.setImageResource(sprayLog.statusIcon())
            holder.statusImageView.visibility = View.VISIBLE

            // Description.
            if (sprayLog.crop.isEmpty()) {
                // Spray logs use the crop field as the description, falling back to the same
                // placeholder as the other activity types.
                holder.description.text = "No description"
            }
            else {
                holder.description.text = sprayLog.crop
            }

            // Assigned.
            val assigned = sprayLog.getOperatorNames()
            // Same operator line as the other activity types: a placeholder when the names are
            // empty, otherwise the names after "Operators: ".
            if (assigned.isEmpty()) {
                holder.line1TextView.text = "No operators assigned"
            }
            else {
                holder.line1TextView.text = "Operators: " + assigned
            }

            // Status.
            val dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            // SprayLogStatus has no assigned state but tells CompletedAndExported ("Exported on")
            // apart from Completed ("Finished on").
            var statusStr = when (sprayLog.status()) {
                SprayLogStatus.Raised -> "Raised on $dateStr"
                SprayLogStatus.InProgress -> "Started on $dateStr"
                SprayLogStatus.OnHold -> "Put on hold on $dateStr"
                SprayLogStatus.Completed -> "Finished on $dateStr"
                SprayLogStatus.CompletedAndExported -> "Exported on $dateStr"
            }

            if (sprayLog.statusUpdatedUserName.isNotEmpty()) {
                statusStr += " by ${sprayLog.statusUpdatedUserName}"
            }

            holder.line2TextView.text = statusStr

            holder.line3TextView.visibility = View.GONE



        }
        else if (item.type == ActivityType.Planting) {

            // Planting.
            val planting = item.obj as Planting

            // Plantings use the shared PlantingStatus scheme, with colour and icon from
            // statusColour and statusIcon.
            holder.activityTypeImageView.setImageResource(R.drawable.ic_planting)
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, R.color.colorPrimary))

            ImageViewCompat.setImageTintList(holder.statusImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.statusImageView.context, planting.statusColour())))
            holder.statusImageView.setImageResource(planting.statusIcon())
            holder.statusImageView.visibility = View.VISIBLE

            // Description.
            if (planting.description.isEmpty()) {
                holder.description.text = "No description"
            }
            else {
                holder.description.text = planting.description
            }

            // Assigned.
            val assigned = planting.getOperatorNames()
            if (assigned.isEmpty()) {
                holder.line1TextView.text = "No operators assigned"
            }
            else {
                holder.line1TextView.text = "Operators: " + assigned
            }

            // Status.
            val dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            // Scheduled is shown as "Raised", and the two completed states both read "Finished".
            // Export is not shown for plantings.
            var statusStr = when (planting.status()) {
                PlantingStatus.Scheduled -> "Raised on $dateStr"
                PlantingStatus.InProgress -> "Started on $dateStr"
                PlantingStatus.Completed,PlantingStatus.CompletedAndExported -> "Finished on $dateStr"
            }
            if (planting.statusUpdatedUserName.isNotEmpty()) {
                statusStr += " by ${planting.statusUpdatedUserName}"
            }

            holder.line2TextView.text = statusStr
            // Planting rows hide the third line like every other activity row, since this holder
            // may have shown a ticket before.
            holder.line3TextView.visibility = View.GONE



        }
        else if (item.type == ActivityType.Spreading) {

            // Spreading.
            val spreading = item.obj as Spreading

            // Spreading rows follow the planting layout exactly, except for the icon and the model
            // class.
            holder.activityTypeImageView.setImageResource(R.drawable.ic_spreading)
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, R.color.colorPrimary))

            ImageViewCompat.setImageTintList(holder.statusImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.statusImageView.context, spreading.statusColour())))
            holder.statusImageView.setImageResource(spreading.statusIcon())
            holder.statusImageView.visibility = View.VISIBLE

            // Description.
            if (spreading.description.isEmpty()) {
                holder.description.text = "No description"
            }
            else {
                holder.description.text = spreading.description
            }

            // Assigned.
            val assigned = spreading.getOperatorNames()
            if (assigned.isEmpty()) {
                holder.line1TextView.text = "No operators assigned"
            }
            else {
                holder.line1TextView.text = "Operators: " + assigned
            }

            // Status.
            val dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            // Spreading reports its state through the PlantingStatus enum, so the same three
            // labels apply here.
            var statusStr = when (spreading.status()) {
                PlantingStatus.Scheduled -> "Raised on $dateStr"
                PlantingStatus.InProgress -> "Started on $dateStr"
                PlantingStatus.Completed,PlantingStatus.CompletedAndExported -> "Finished on $dateStr"
            }
            if (spreading.statusUpdatedUserName.isNotEmpty()) {
                statusStr += " by ${spreading.statusUpdatedUserName}"
            }

            holder.line2TextView.text = statusStr
            holder.line3TextView.visibility = View.GONE



        }
        else if (item.type == ActivityType.Harvest) {

            // Harvest.
            val harvest = item.obj as Harvest

            // Harvest rows follow the planting layout, with their own icon.
            holder.activityTypeImageView.setImageResource(R.drawable.ic_harvest)
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, R.color.colorPrimary))

            ImageViewCompat.setImageTintList(holder.statusImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.statusImageView.context, harvest.statusColour())))
            holder.statusImageView.setImageResource(harvest.statusIcon())
            holder.statusImageView.visibility = View.VISIBLE

            // Description.
            if (harvest.description.isEmpty()) {
                holder.description.text = "No description"
            }
            else {
                holder.description.text = harvest.description
            }

            // Assigned.
            val assigned = harvest.getOperatorNames()
            if (assigned.isEmpty()) {
                holder.line1TextView.text = "No operators assigned"
            }
            else {
                holder.line1TextView.text = "Operators: " + assigned
            }

            // Status.
            val dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            // Harvest also uses PlantingStatus, so both completed states render as "Finished on
            // <date>".
            var statusStr = when (harvest.status()) {
                PlantingStatus.Scheduled -> "Raised on $dateStr"
                PlantingStatus.InProgress -> "Started on $dateStr"
                PlantingStatus.Completed,PlantingStatus.CompletedAndExported -> "Finished on $dateStr"
            }
            if (harvest.statusUpdatedUserName.isNotEmpty()) {
                statusStr += " by ${harvest.statusUpdatedUserName}"
            }

            holder.line2TextView.text = statusStr
            holder.line3TextView.visibility = View.GONE



        }
        else if (item.type == ActivityType.Maintenance) {

            // Maintenance.
            val maintenance = item.obj as Maintenance

            // Maintenance rows follow the planting layout, with the paddock maintenance icon.
            holder.activityTypeImageView.setImageResource(R.drawable.ic_paddock_maintenance)
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, R.color.colorPrimary))

            ImageViewCompat.setImageTintList(holder.statusImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.statusImageView.context, maintenance.statusColour())))
            holder.statusImageView.setImageResource(maintenance.statusIcon())
            holder.statusImageView.visibility = View.VISIBLE

            // Description.
            if (maintenance.description.isEmpty()) {
                holder.description.text = "No description"
            }
            else {
                holder.description.text = maintenance.description
            }

            // Assigned.
            val assigned = maintenance.getOperatorNames()
            if (assigned.isEmpty()) {
                holder.line1TextView.text = "No operators assigned"
            }
            else {
                holder.line1TextView.text = "Operators: " + assigned
            }

            // Status.
            val dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            // Maintenance also reports PlantingStatus, so the mapping matches the planting branch.
            var statusStr = when (maintenance.status()) {
                PlantingStatus.Scheduled -> "Raised on $dateStr"
                PlantingStatus.InProgress -> "Started on $dateStr"
                PlantingStatus.Completed,PlantingStatus.CompletedAndExported -> "Finished on $dateStr"
            }
            if (maintenance.statusUpdatedUserName.isNotEmpty()) {
                statusStr += " by ${maintenance.statusUpdatedUserName}"
            }

            holder.line2TextView.text = statusStr
            holder.line3TextView.visibility = View.GONE



        }
        else if (item.type == ActivityType.Irrigation) {

            // Irrigation.
            val irrigation = item.obj as Irrigation

            // Irrigation rows follow the planting layout, with their own icon.
            holder.activityTypeImageView.setImageResource(R.drawable.ic_irrigation)
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, R.color.colorPrimary))

            ImageViewCompat.setImageTintList(holder.statusImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.statusImageView.context, irrigation.statusColour())))
            holder.statusImageView.setImageResource(irrigation.statusIcon())
            holder.statusImageView.visibility = View.VISIBLE

            // Description.
            if (irrigation.description.isEmpty()) {
                holder.description.text = "No description"
            }
            else {
                holder.description.text = irrigation.description
            }

            // Assigned.
            val assigned = irrigation.getOperatorNames()
            if (assigned.isEmpty()) {
                holder.line1TextView.text = "No operators assigned"
            }
            else {
                holder.line1TextView.text = "Operators: " + assigned
            }

            // Status.
            val dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            // Irrigation shares the PlantingStatus mapping: Scheduled shows as Raised, and both
            // completed states show as Finished.
            var statusStr = when (irrigation.status()) {
                PlantingStatus.Scheduled -> "Raised on $dateStr"
                PlantingStatus.InProgress -> "Started on $dateStr"
                PlantingStatus.Completed,PlantingStatus.CompletedAndExported -> "Finished on $dateStr"
            }
            if (irrigation.statusUpdatedUserName.isNotEmpty()) {
                statusStr += " by ${irrigation.statusUpdatedUserName}"
            }

            holder.line2TextView.text = statusStr
            holder.line3TextView.visibility = View.GONE



        }
        else if (item.type == ActivityType.Grazing) {

            // Grazing.
            val grazing = item.obj as Grazing

            // Grazing rows follow the planting layout, with the grazing icon.
            holder.activityTypeImageView.setImageResource(R.drawable.ic_grazing)
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, R.color.colorPrimary))

            ImageViewCompat.setImageTintList(holder.statusImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.statusImageView.context, grazing.statusColour())))
            holder.statusImageView.setImageResource(grazing.statusIcon())
            holder.statusImageView.visibility = View.VISIBLE

            // Description.
            if (grazing.description.isEmpty()) {
                holder.description.text = "No description"
            }
            else {
                holder.description.text = grazing.description
            }

            // Assigned.
            val assigned = grazing.getOperatorNames()
            if (assigned.isEmpty()) {
                holder.line1TextView.text = "No operators assigned"
            }
            else {
                holder.line1TextView.text = "Operators: " + assigned
            }

            // Status.
            val dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            // Grazing exposes status as a property rather than through a status() call, but it is
            // still a PlantingStatus and maps the same way.
            var statusStr = when (grazing.status) {
                PlantingStatus.Scheduled -> "Raised on $dateStr"
                PlantingStatus.InProgress -> "Started on $dateStr"
                PlantingStatus.Completed,PlantingStatus.CompletedAndExported -> "Finished on $dateStr"
            }
            if (grazing.statusUpdatedUserName.isNotEmpty()) {
                statusStr += " by ${grazing.statusUpdatedUserName}"
            }

            holder.line2TextView.text = statusStr
            holder.line3TextView.visibility = View.GONE



        }
        else if (item.type == ActivityType.VetTreatment) {

            // Vet treatment.
            val vetTreatment = item.obj as VetTreatment

            // Vet treatment rows follow the planting layout, with their own icon.
            holder.activityTypeImageView.setImageResource(R.drawable.ic_vet_treatments)
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, R.color.colorPrimary))

            ImageViewCompat.setImageTintList(holder.statusImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.statusImageView.context, vetTreatment.statusColour())))
            holder.statusImageView.setImageResource(vetTreatment.statusIcon())
            holder.statusImageView.visibility = View.VISIBLE

            // Description.
            if (vetTreatment.description.isEmpty()) {
                holder.description.text = "No description"
            }
            else {
                holder.description.text = vetTreatment.description
            }

            // Assigned.
            val assigned = vetTreatment.getOperatorNames()
            if (assigned.isEmpty()) {
                holder.line1TextView.text = "No operators assigned"
            }
            else {
                holder.line1TextView.text = "Operators: " + assigned
            }

            // Status.
            val dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            // Vet treatments also use PlantingStatus, so the labels match the other scheduled
            // activities.
            var statusStr = when (vetTreatment.status()) {
                PlantingStatus.Scheduled -> "Raised on $dateStr"
                PlantingStatus.InProgress -> "Started on $dateStr"
                PlantingStatus.Completed,PlantingStatus.CompletedAndExported -> "Finished on $dateStr"
            }
            if (vetTreatment.statusUpdatedUserName.isNotEmpty()) {
                statusStr += " by ${vetTreatment.statusUpdatedUserName}"
            }

            holder.line2TextView.text = statusStr
            holder.line3TextView.visibility = View.GONE



        }
        else if (item.type == ActivityType.GrainTicket) {

            // Grain ticket.
            val grainTicket = item.obj as Ticket

            // For tickets, the icon and its tint both come from the ticket's TicketType, so an
            // ingoing and an outgoing grain ticket look different.
            holder.activityTypeImageView.setImageResource(grainTicket.type.icon())
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, grainTicket.type.colour()))

            // Tickets have no workflow status, so the status icon is hidden.
            holder.statusImageView.visibility = View.GONE

            // Description.
            if (grainTicket.type == TicketType.Transfer) {

                // Transfer.
                holder.description.text = "Grain Ticket - Transfer"

            } else {

                // Non-transfer tickets are labelled by sub type: paddock origin, multiple silos,
                // or otherwise the single silo looked up by siloId across all farms.
                if (grainTicket.subType == TicketSubType.OutgoingFromPaddock) {

                    // Paddock.
                    holder.description.text = "Grain Ticket - From Paddock"

                } else if (grainTicket.subType == TicketSubType.MultipleSilos) {

                    // Multiple Silos.
                    holder.description.text = "Grain Ticket - Multiple Silos"

                } else {

                    // Silo.
                    val foundSilo =
                        GeneralHelper.getSiloIdSilo(grainTicket.siloId, farms)
                    // The fallback covers both a silo id that no farm contains and a silo whose
                    // name is blank.
                    var siloName = "Unspecified Silo"
                    if (foundSilo != null && foundSilo.name.isNotEmpty()) {
                        siloName = foundSilo.name
                    }
                    holder.description.text = "Grain Ticket - $siloName"
                }
            }

            // Operators.
            val assigned = grainTicket.getOperatorNames()
            if (assigned.isEmpty()) {
                holder.line1TextView.text = "No operators assigned"
            }
            else {
                holder.line1TextView.text = "Operators: " + assigned
            }

            // Volume.
            var cropStr = "Cultivar not specified"
            // The cultivar is looked up by id in cultivarList.items. A found cultivar with a blank
            // name keeps the "not specified" text, and the free-text product is used only when no
            // cultivar is found at all. For example, an unknown cultivarId with product "Barley"
            // gives "Barley".
            val foundCultivar = GeneralHelper.getCultivar(grainTicket.cultivarId, cultivarList.items)
            if (foundCultivar != null) {

                if (foundCultivar.name.isNotEmpty()) {
                    cropStr = foundCultivar.name
                }

            } else if (grainTicket.product.isNotEmpty()) {
                cropStr = grainTicket.product
            }

            // The unit label always comes from SiloUnits.Tonnes, not from the ticket. The amount
            // goes through GeneralHelper.doubleToString, so the line reads "<crop>, <amount>
            // <tonnes label>".
            val volumeStr = "$cropStr, ${GeneralHelper.doubleToString(grainTicket.amount)} ${SiloUnits.Tonnes.string()}"
            holder.line2TextView.text = volumeStr

            // Ticket rows show a third line with the creation date in the locale's medium date
            // format and make it visible again, since an activity row may have hidden it.
            holder.line3TextView.text = "Created on " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            holder.line3TextView.visibility = View.VISIBLE



        }
        else if (item.type == ActivityType.FuelTicket) {

            // Fuel ticket.
            val fuelTicket = item.obj as FuelTicket

            // Fuel tickets use the fuel-specific icon for their TicketType, tinted with that
            // type's colour.
            holder.activityTypeImageView.setImageResource(fuelTicket.type.fuelIcon())
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, fuelTicket.type.colour()))

            holder.statusImageView.visibility = View.GONE

            // Description.
            var description = "Unspecified Fuel Tank"

            // Find fuel tank.
            val foundFuelTank = GeneralHelper.getTicketFuelTank(fuelTicket, farms)
            var fuelTankFuelType = "Fuel type unknown"

            if (foundFuelTank != null) {

                // A found tank with a blank name keeps "Unspecified Fuel Tank" as the description,
                // but still provides its fuel type.
                if (foundFuelTank.name.isNotEmpty()) {
                    description = foundFuelTank.name
                }

                fuelTankFuelType = foundFuelTank.type().string() + ": "
            }

            holder.description.text = "Fuel Ticket - $description"

            // Operator.
            var operatorText = "No operator assigned"
            // Fuel tickets carry a single operator name rather than a list, so the label is
            // singular.
            if (fuelTicket.operatorName.isNotEmpty()) {
                operatorText = "Operator: " + fuelTicket.operatorName
            }
            holder.line1TextView.text = operatorText

            // Fuel Tank fuel amount.
            var fuelUsedText = "$fuelTankFuelType${GeneralHelper.doubleToString(fuelTicket.amount)} ${fuelTicket.units.string()}"

            // Only stocktake tickets add the reported total after the measured amount, for example
            // "<type>: <amount> <units>, Reported Total: <total> <units>".
            if (fuelTicket.type == TicketType.Stocktake) {

                var reportedTotal = "Reported Total: "
                // -1.0 is the value that marks a reported total as unknown. The check is an exact
                // double comparison.
                if (fuelTicket.reportedTotal == -1.0) {
                    // Unknown.
                    reportedTotal += "Unknown"
                } else {
                    // Known.
                    reportedTotal += "${GeneralHelper.doubleToString(fuelTicket.reportedTotal)} ${fuelTicket.units.string()}"
                }

                fuelUsedText += ", $reportedTotal"
            }
            holder.line2TextView.text = fuelUsedText

            holder.line3TextView.text = "Created on " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            holder.line3TextView.visibility = View.VISIBLE




























        }
        else if (item.type == ActivityType.ChemicalTicket) {

            // Chemical ticket.
            val chemicalTicket = item.obj as ChemicalTicket

            // Chemical tickets use the chemical-specific icon for their TicketType, tinted with
            // that type's colour.
            holder.activityTypeImageView.setImageResource(chemicalTicket.type.chemicalIcon())
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, chemicalTicket.type.colour()))

            holder.statusImageView.visibility = View.GONE

            // Description.
            if (chemicalTicket.type == TicketType.Ingoing) {

                // Ingoing.
                if (chemicalTicket.supplier.isEmpty()) {
                    // Ingoing tickets are labelled by supplier, outgoing ones by the spray log
                    // they served, and stocktake and transfer by their kind. Any other type gets
                    // the bare label.
                    holder.description.text = "Chemical ticket - Supplier not specified"
                } else {
                    holder.description.text = "Chemical ticket - ${chemicalTicket.supplier}"
                }

            } else if (chemicalTicket.type == TicketType.Outgoing) {

                // Outgoing.
                if (chemicalTicket.sprayLogDescription.isEmpty()) {
                    // Outgoing chemical tickets with no linked spray log description show "Unknown
                    // activity".
                    holder.description.text = "Chemical ticket - Unknown activity"
                } else {
                    holder.description.text = "Chemical ticket - ${chemicalTicket.sprayLogDescription}"
                }

            } else if (chemicalTicket.type == TicketType.Stocktake) {

                // Stocktake.
                holder.description.text = "Chemical ticket - Stocktake"

            } else if (chemicalTicket.type == TicketType.Transfer) {

                holder.description.text = "Chemical ticket - Transfer"

            } else {
                holder.description.text = "Chemical ticket"
            }

            // Operator.
            var operatorText = "No operator assigned"
            if (chemicalTicket.operatorName.isNotEmpty()) {
                operatorText = "Operator: " + chemicalTicket.operatorName
            }

            holder.line1TextView.text = operatorText

            // Chemicals.
            val chemicalNames = mutableListOf<String>()
            // Walks the adapter's chemical catalogue and keeps each entry whose id appears on the
            // ticket, so names follow catalogue order and each appears at most once. Ticket ids
            // missing from the catalogue are dropped. For example, catalogue [A, B, C] and ticket
            // ids [C, A, X] give "A, C".
            val foundChemicals = chemicals.filter { chem ->
                chemicalTicket.chemicals.any { ticketChem ->
                    ticketChem.id == chem.id
                }
            }

            for (c in foundChemicals) {
                chemicalNames.add(c.name)
            }

            // This shows when the ticket lists no chemicals, when none of its ids are in the
            // catalogue, or when setChemicals was never called.
            if (chemicalNames.isEmpty()) {
                holder.line2TextView.text = "No chemicals specified"
            } else {
                holder.line2TextView.text = chemicalNames.joinToString(", ")
            }

            holder.line3TextView.text = "Created on " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            holder.line3TextView.visibility = View.VISIBLE




























        }
        else if (item.type == ActivityType.FertiliserTicket) {

            // Fertiliser ticket.
            val fertiliserTicket = item.obj as FertiliserTicket

            // Fertiliser tickets use the fertiliser-specific icon for their TicketType, tinted
            // with that type's colour.
            holder.activityTypeImageView.setImageResource(fertiliserTicket.type.fertiliserIcon())
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, fertiliserTicket.type.colour()))

            holder.statusImageView.visibility = View.GONE

            // Description.
            if (fertiliserTicket.type == TicketType.Ingoing) {

                // Ingoing.
                if (fertiliserTicket.supplier.isEmpty()) {
                    // Fertiliser descriptions follow the chemical rules, except that outgoing
                    // tickets show the linked job description instead of a spray log.
                    holder.description.text = "Fertiliser ticket - Supplier not specified"
                } else {
                    holder.description.text = "Fertiliser ticket - ${fertiliserTicket.supplier}"
                }

            } else if (fertiliserTicket.type == TicketType.Outgoing) {

                // Outgoing.
                if (fertiliserTicket.jobDescription.isEmpty()) {
                    holder.description.text = "Fertiliser ticket - Unknown activity"
                } else {
                    holder.description.text = "Fertiliser ticket - ${fertiliserTicket.jobDescription}"
                }

            } else if (fertiliserTicket.type == TicketType.Stocktake) {

                // Stocktake.
                holder.description.text = "Fertiliser ticket - Stocktake"

            } else if (fertiliserTicket.type == TicketType.Transfer) {

                holder.description.text = "Fertiliser ticket - Transfer"

            } else {
                holder.description.text = "Fertiliser ticket"
            }

            // Operator.
            var operatorText = "No operator assigned"
            if (fertiliserTicket.operatorName.isNotEmpty()) {
                operatorText = "Operator: " + fertiliserTicket.operatorName
            }

            holder.line1TextView.text = operatorText

            // Fertilisers.
            val fertiliserNames = mutableListOf<String>()
            // Resolves names by scanning the fertiliser catalogue for ids present on the ticket,
            // so the output keeps catalogue order and drops unknown ids. For example, catalogue
            // [U, P] and ticket ids [P, Z] give "P".
            val foundFertilisers = fertilisers.filter { fertiliser ->
                fertiliserTicket.fertilisers.any { ticketFertiliser ->
                    ticketFertiliser.id == fertiliser.id
                }
            }

            for (f in foundFertilisers) {
                fertiliserNames.add(f.name)
            }

            // The placeholder covers an empty ticket list, unmatched ids, or a catalogue that was
            // never set.
            if (fertiliserNames.isEmpty()) {
                holder.line2TextView.text = "No fertilisers specified"
            } else {
                holder.line2TextView.text = fertiliserNames.joinToString(", ")
            }

            holder.line3TextView.text = "Created on " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            holder.line3TextView.visibility = View.VISIBLE




























        }
        else if (item.type == ActivityType.WaterTicket) {

            // Water ticket.
            val waterTicket = item.obj as WaterTicket

            // Water tickets use the water-specific icon for their TicketType, tinted with that
            // type's colour.
            holder.activityTypeImageView.setImageResource(waterTicket.type.waterIcon())
            holder.activityTypeImageView.setColorFilter(ContextCompat.getColor(holder.activityTypeImageView.context, waterTicket.type.colour()))

            holder.statusImageView.visibility = View.GONE

            // Description.
            if (waterTicket.type == TicketType.Ingoing) {

                // Ingoing.
                holder.description.text = "Water ticket - Ingoing"

            } else if (waterTicket.type == TicketType.Outgoing) {

                // Outgoing.
                holder.description.text = "Water ticket - Outgoing"

            } else if (waterTicket.type == TicketType.Stocktake) {

                // Stocktake.
                holder.description.text = "Water ticket - Stocktake"

            } else if (waterTicket.type == TicketType.Transfer) {

                holder.description.text = "Water ticket - Transfer"

            } else {
                holder.description.text = "Water ticket"
            }

            // Operator.
            var operatorText = "No operator assigned"
            if (waterTicket.operatorName.isNotEmpty()) {
                operatorText = "Operator: " + waterTicket.operatorName
            }

            holder.line1TextView.text = operatorText

            // Storage.
            var storageText = "No storage specified, "
            // The storage name comes straight from the ticket, with no lookup in farms. The
            // trailing ", " is part of both the placeholder and the name.
            if (waterTicket.storageName.isNotEmpty()) {
                storageText = waterTicket.storageName + ", "
            }

            // The short unit string follows the amount with no space, giving for example
            // "<storage>, <amount><short unit>".
            storageText += "${GeneralHelper.doubleToString(waterTicket.amount)}${waterTicket.units.shortString()}"
            holder.line2TextView.text = storageText

            holder.line3TextView.text = "Created on " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date)
            holder.line3TextView.visibility = View.VISIBLE
        }
        
        // Click on item.
        with(holder.mView) {
            // The listener is set again on every bind and captures this bind's item, so a recycled
            // row always reports the item it currently shows. VetTreatment and every ticket type
            // are left out of the check, so taps on those rows call nothing.
            setOnClickListener {

                // Check item type.
                if (item.type == ActivityType.Job || item.type == ActivityType.SprayLog || item.type == ActivityType.Planting ||
                    item.type == ActivityType.Spreading || item.type == ActivityType.Harvest || item.type == ActivityType.Maintenance ||
                    item.type == ActivityType.Irrigation || item.type == ActivityType.Grazing) {
                    // mListener is nullable, so with no listener a tap does nothing.
                    mListener?.onActivityListInteractionListener(item)
                }

            }
        }
    }

    /**
     * The RecyclerView asks for this count to know how many positions exist. It must match
     * items.size when the owner sends its notify calls.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Finds each child view once when the holder is created, so binding a row only sets values.
     * The ids must exist in item_farm_activity or creating the holder fails.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * The explicit casts throw at creation if a view with this id is not an ImageView or
         * TextView.
         */
        var activityTypeImageView: ImageView = mView.findViewById<View>(R.id.activity_type_image_view) as ImageView
        var statusImageView: ImageView = mView.findViewById<View>(R.id.status_image_view) as ImageView
        val description: TextView = mView.findViewById<View>(R.id.description_text_view) as TextView
        /**
         * These three fields let findViewById infer TextView from the declared type instead of
         * using an explicit cast.
         */
        var line1TextView: TextView = mView.findViewById(R.id.line1_text_view)
        var line2TextView: TextView = mView.findViewById(R.id.line2_text_view)
        var line3TextView: TextView = mView.findViewById(R.id.line3_text_view)
    }
}
