/*
 * Models a farm water storage as a Parcelable record that is filled from Firebase Realtime
 * Database snapshots, edited locally and written back through its stored reference url. Volumes,
 * capacity and dimensions are kept as plain numbers with separate unit ordinals, and the convert
 * and calculateCapacity methods turn them into other units on demand. Active water tickets are
 * held in three lists split by ticket type, and every method that touches those lists takes the
 * fair single-permit semaphore first and releases it before each return. writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.activities.BoomHeightUnits
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.inventory.WaterTicket
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.util.concurrent.Semaphore

/**
 * Fields default to empty strings, zero amounts and Megalitres or Metres units, so a storage built
 * by the no-argument constructor, or from a snapshot that lacks keys, still has usable values.
 */
class WaterStorage(): Parcelable {
	var id: String = String()
	var farmId: String = String()
	var name: String = String()
	var notes: String = String()
	var capacity: Double = 0.0
	var current: Double = 0.0 // current volume in water storage
	/**
	 * lat and lng are null when no location is set; hasLocation needs both to be non-null, and the
	 * parcel code writes 100.0 and 200.0 in their place.
	 */
	var lat: Double? = null
	var lng: Double? = null
	var maxDepth: Double = 0.0 // used when calculating capacity
	var slopeFactor: Double = 0.0 // used when calculating capacity
	var surfaceArea: Double = 0.0
	/**
	 * Unit fields hold enum ordinals rather than enum values, so they can be stored as numbers in
	 * the database and the parcel; the matching accessor functions below turn them back into
	 * enums.
	 */
	var units: Int = WaterUnits.Megalitres.ordinal
	var currentUnits: Int = WaterUnits.Megalitres.ordinal
	var maxDepthUnits: Int = BoomHeightUnits.Metres.ordinal
	/**
	 * The default surface area unit is read from the app-wide general settings when the object is
	 * constructed.
	 */
	var surfaceAreaUnits: Int = GeneralHelper.general.paddockUnits

	/**
	 * Each list holds tickets of only one TicketType, and addTicket keeps ids unique within a
	 * list; the methods below change these lists only while holding semaphore.
	 */
	var ingoingTickets: ArrayList<WaterTicket> = arrayListOf()
	var outgoingTickets: ArrayList<WaterTicket> = arrayListOf()
	var transferTickets: ArrayList<WaterTicket> = arrayListOf()

	/**
	 * One permit with fairness on, so ticket list edits from different threads run one at a time
	 * in arrival order.
	 */
	var semaphore = Semaphore(1, true)

	/**
	 * Database reference url of this storage's node, taken from the snapshot; while it is empty,
	 * update and clearLocation change only the local fields.
	 */
	var url: String = String()

	/**
	 * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
	 * every later value.
	 */
	constructor(parcel: Parcel) : this() {
		this.id = parcel.readString() ?: String()
		this.farmId = parcel.readString() ?: String()
		this.name = parcel.readString() ?: String()
		this.notes = parcel.readString() ?: String()
		this.capacity = parcel.readDouble()
		this.current = parcel.readDouble()
		val latValue = parcel.readDouble()
		// 100.0 is the marker writeToParcel uses for a null latitude, so it comes back as null; a
		// real latitude never exceeds 90, just as a real longitude never reaches the 200.0 marker
		// below.
		if (latValue != 100.0) {
			this.lat = latValue
		}
		val lngValue = parcel.readDouble()
		if (lngValue != 200.0) {
			this.lng = lngValue
		}
		this.maxDepth = parcel.readDouble()
		this.slopeFactor = parcel.readDouble()
		this.surfaceArea = parcel.readDouble()
		this.units = parcel.readInt()
		this.currentUnits = parcel.readInt()
		this.maxDepthUnits = parcel.readInt()
		this.surfaceAreaUnits = parcel.readInt()
		this.url = parcel.readString() ?: String()
	}

	/**
	 * Builds the storage from its database node. id and url are always set, but the other fields
	 * are read only when the node's value is a map; otherwise they keep their defaults.
	 */
	constructor(id: String, snapshot: DataSnapshot) : this() {
		this.id = id

		url = snapshot.ref.toString()

		val value = snapshot.value

		if (value is java.util.HashMap<*, *>) {
			val map = value as Map<String, Any>
			this.farmId = map["farmId"] as? String ?: String()
			this.name = map["name"] as? String ?: String()
			this.notes = map["notes"] as? String ?: String()
			// Numbers may arrive as Double or as Long for whole values, so each is widened to
			// Double, and a missing or non-numeric value gives 0.0.
			this.capacity = when(val v = map["capacity"]) {
				is Double -> v
				is Long -> v.toDouble()
				is Int -> v.toDouble()
				else -> 0.0
			}
			this.current = when(val v = map["current"]) {
				is Double -> v
				is Long -> v.toDouble()
				is Int -> v.toDouble()
				else -> 0.0
			}
			// lat and lng stay null when absent, unlike the amounts, which fall back to 0.0.
			this.lat = when(val v = map["lat"]) {
				is Double -> v
				is Long -> v.toDouble()
				else -> null
			}
			this.lng = when(val v = map["lng"]) {
				is Double -> v
				is Long -> v.toDouble()
				else -> null
			}
			this.maxDepth = when(val v = map["maxDepth"]) {
				is Double -> v
				is Long -> v.toDouble()
				is Int -> v.toDouble()
				else -> 0.0
			}
			this.slopeFactor = when(val v = map["slopeFactor"]) {
				is Double -> v
				is Long -> v.toDouble()
				is Int -> v.toDouble()
				else -> 0.0
			}
			this.surfaceArea = when(val v = map["surfaceArea"]) {
				is Double -> v
				is Long -> v.toDouble()
				is Int -> v.toDouble()
				else -> 0.0
			}
			// Unit ordinals are read only as Long. currentUnits falls back to the storage's own
			// units, so a node without it reports in the same unit as the capacity.
			this.units = (map["units"] as? Long)?.toInt() ?: WaterUnits.Megalitres.ordinal
			this.currentUnits = (map["currentUnits"] as? Long)?.toInt() ?: this.units
			this.maxDepthUnits = (map["maxDepthUnits"] as? Long)?.toInt() ?: BoomHeightUnits.Metres.ordinal
			this.surfaceAreaUnits = (map["surfaceAreaUnits"] as? Long)?.toInt() ?: GeneralHelper.general.paddockUnits
		}
	}

	/**
	 * Applies a change event for either the whole node or a single child. A map value overwrites
	 * only the keys that are present with an accepted type and leaves the rest untouched. Any
	 * other value is matched to one field by the snapshot key, and an unknown key or type is
	 * ignored. farmId and notes are not read in either path.
	 */
	fun updateFromSnapshot(snapshot: DataSnapshot) {
		val value = snapshot.value

		if (value is java.util.HashMap<*, *>) {
			val map = value as Map<String, Any>
			if (map["name"] is String) this.name = map["name"] as String
			if (map["capacity"] is Double) this.capacity = map["capacity"] as Double
			else if (map["capacity"] is Long) this.capacity = (map["capacity"] as Long).toDouble()
			else if (map["capacity"] is Int) this.capacity = (map["capacity"] as Int).toDouble()
			if (map["current"] is Long) this.current = (map["current"] as Long).toDouble()
			else if (map["current"] is Double) this.current = map["current"] as Double
			if (map["lat"] is Double) this.lat = map["lat"] as Double
			else if (map["lat"] is Long) this.lat = (map["lat"] as Long).toDouble()
			else if (map["lat"] is Int) this.lat = (map["lat"] as Int).toDouble()
			if (map["lng"] is Double) this.lng = map["lng"] as Double
			else if (map["lng"] is Long) this.lng = (map["lng"] as Long).toDouble()
			else if (map["lng"] is Int) this.lng = (map["lng"] as Int).toDouble()
			if (map["maxDepth"] is Double) this.maxDepth = map["maxDepth"] as Double
			else if (map["maxDepth"] is Int) this.maxDepth = (map["maxDepth"] as Int).toDouble()
			else if (map["maxDepth"] is Long) this.maxDepth = (map["maxDepth"] as Long).toDouble()
			if (map["slopeFactor"] is Double) this.slopeFactor = map["slopeFactor"] as Double
			else if (map["slopeFactor"] is Int) this.slopeFactor = (map["slopeFactor"] as Int).toDouble()
			else if (map["slopeFactor"] is Long) this.slopeFactor = (map["slopeFactor"] as Long).toDouble()
			if (map["surfaceArea"] is Double) this.surfaceArea = map["surfaceArea"] as Double
			else if (map["surfaceArea"] is Int) this.surfaceArea = (map["surfaceArea"] as Int).toDouble()
			else if (map["surfaceArea"] is Long) this.surfaceArea = (map["surfaceArea"] as Long).toDouble()
			if (map["currentUnits"] is Long) this.currentUnits = (map["currentUnits"] as Long).toInt()
			else if (map["currentUnits"] is Int) this.currentUnits = map["currentUnits"] as Int
			if (map["maxDepthUnits"] is Long) this.maxDepthUnits = (map["maxDepthUnits"] as Long).toInt()
			else if (map["maxDepthUnits"] is Int) this.maxDepthUnits = map["maxDepthUnits"] as Int
			if (map["surfaceAreaUnits"] is Long) this.surfaceAreaUnits = (map["surfaceAreaUnits"] as Long).toInt()
			else if (map["surfaceAreaUnits"] is Int) this.surfaceAreaUnits = map["surfaceAreaUnits"] as Int
			if (map["units"] is Long) this.units = (map["units"] as Long).toInt()
			else if (map["units"] is Int) this.units = map["units"] as Int
		} else {
			// Here the snapshot is a single child, for example key "capacity" with value 12.5,
			// which sets capacity to 12.5.
			when (snapshot.key) {
				"name" -> if (value is String) this.name = value;
				"capacity" -> {
					if (value is Long) this.capacity = value.toDouble()
					else if (value is Double) this.capacity = value
				}
				"current" -> {
					if (value is Long) this.current = value.toDouble()
					else if (value is Double) this.current = value
				}
				"lat" -> {
					if (value is Long) this.lat = value.toDouble()
					else if (value is Double) this.lat = value
				}
				"lng" -> {
					if (value is Long) this.lng = value.toDouble()
					else if (value is Double) this.lng = value
				}
				"maxDepth" -> {
					if (value is Long) this.maxDepth = value.toDouble()
					else if (value is Double) this.maxDepth = value
				}
				"slopeFactor" -> {
					if (value is Long) this.slopeFactor = value.toDouble()
					else if (value is Double) this.slopeFactor = value
				}
				"surfaceArea" -> {
					if (value is Long) this.surfaceArea = value.toDouble()
					else if (value is Double) this.surfaceArea = value
				}
				"currentUnits" -> {
					if (value is Long) this.currentUnits = value.toInt()
					else if (value is Int) this.currentUnits = value
				}
				"maxDepthUnits" -> {
					if (value is Long) this.maxDepthUnits = value.toInt()
					else if (value is Int) this.maxDepthUnits = value
				}
				"surfaceAreaUnits" -> {
					if (value is Long) this.surfaceAreaUnits = value.toInt()
					else if (value is Int) this.surfaceAreaUnits = value
				}
				"units" -> {
					if (value is Long) this.units = value.toInt()
					else if (value is Int) this.units = value
				}
			}
		}
	}

	/**
	 * Applies the changes to the local fields, then sends the same map to the database node with
	 * updateChildren, so keys must use the database field names. The remote write happens whenever
	 * url is set, even when the map is empty.
	 */
	fun update(updates: HashMap<String, Any>) {
		if (updates.isNotEmpty()) {
			// Text fields change only when the value is a String; a missing key keeps the old
			// text.
			when (updates["farmId"]) {
				is String -> this.farmId = updates["farmId"] as String
			}
			when (updates["name"]) {
				is String -> this.name = updates["name"] as String
			}
			when (updates["notes"]) {
				is String -> this.notes = updates["notes"] as String
			}
			// Each of the five numeric fields set here keeps its old value when its key is missing
			// from updates, matching the database, which also keeps its stored value.
			this.capacity = when(val v = updates["capacity"]) {
				is Double -> v
				is Long -> v.toDouble()
				is Int -> v.toDouble()
				else -> this.capacity
			}
			this.current = when(val v = updates["current"]) {
				is Double -> v
				is Long -> v.toDouble()
				is Int -> v.toDouble()
				else -> this.current
			}
			// lat and lng accept only Double here, and the unit fields below accept only Int. A
			// Long value therefore leaves the local field unchanged, although it is still sent to
			// the database.
			when (updates["lat"]) {
				is Double -> this.lat = updates["lat"] as Double
			}
			when (updates["lng"]) {
				is Double -> this.lng = updates["lng"] as Double
			}
			this.maxDepth = when(val v = updates["maxDepth"]) {
				is Double -> v
				is Long -> v.toDouble()
				is Int -> v.toDouble()
				else -> this.maxDepth
			}
			this.slopeFactor = when(val v = updates["slopeFactor"]) {
				is Double -> v
				is Long -> v.toDouble()
				is Int -> v.toDouble()
				else -> this.slopeFactor
			}
			this.surfaceArea = when(val v = updates["surfaceArea"]) {
				is Double -> v
				is Long -> v.toDouble()
				is Int -> v.toDouble()
				else -> this.surfaceArea
			}
			when (updates["units"]) {
				is Int -> this.units = updates["units"] as Int
			}
			when (updates["currentUnits"]) {
				is Int -> this.currentUnits = updates["currentUnits"] as Int
			}
			when (updates["maxDepthUnits"]) {
				is Int -> this.maxDepthUnits = updates["maxDepthUnits"] as Int
			}
			when (updates["surfaceAreaUnits"]) {
				is Int -> this.surfaceAreaUnits = updates["surfaceAreaUnits"] as Int
			}
		}

		if (url.isNotEmpty()) {
			FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
		}
	}

	/**
	 * Turns the stored ordinal back into an enum, falling back to Megalitres when
	 * WaterUnits.valueOf gives null.
	 */
	fun units(): WaterUnits {
		return WaterUnits.valueOf(this.units) ?: WaterUnits.Megalitres
	}

	fun currentUnits(): WaterUnits {
		return WaterUnits.valueOf(this.currentUnits) ?: WaterUnits.Megalitres
	}

	fun maxDepthUnits(): BoomHeightUnits {
		return BoomHeightUnits.valueOf(this.maxDepthUnits) ?: BoomHeightUnits.Metres
	}

	/**
	 * Falls back to the unit in the app's general settings rather than to a fixed unit.
	 */
	fun surfaceAreaUnits(): PaddockUnits {
		return PaddockUnits.valueOf(this.surfaceAreaUnits) ?: GeneralHelper.general.paddockUnits()
	}

	/**
	 * Clears the location locally. When url is set, it also removes the lat and lng children from
	 * the node, so the next snapshot does not bring them back.
	 */
	fun clearLocation() {
		this.lat = null;
		this.lng = null;
		if (url.isNotEmpty()) {
			FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("lat").removeValue();
			FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("lng").removeValue();
		}
	}

	/**
	 * A current of zero or below counts as empty. A current at or above capacity counts as full,
	 * so a capacity of 0 reports full straight away.
	 */
	fun isEmpty(): Boolean {
		return this.current <= 0.0
	}

	fun isFull(): Boolean {
		return this.current >= this.capacity
	}

	/**
	 * Volume is surface area in square metres times depth in metres times slopeFactor, which gives
	 * cubic metres; these are then converted to the storage's units. For example 1000 sqm, 2 m and
	 * a factor of 0.8 give 1600 cubic metres, which is 1.6 when units is Megalitres.
	 */
	fun calculateCapacity(): Double {
		val surArea = surfaceAreaUnits().convertToSqm(this.surfaceArea);
		val depth = maxDepthUnits().convertValue(this.maxDepth, BoomHeightUnits.Metres);
		val volCuMt = (surArea * depth * this.slopeFactor);
		return WaterUnits.CubicMetres.convertValue(volCuMt, units())
	}

	/**
	 * These two checks only predict the result. addAmountToTotal and subtractAmountFromTotal below
	 * apply no limit, so any bound must come from calling these first. For example, with current 5
	 * and capacity 10, adding 6 gives 11 and reports over capacity, and subtracting 6 gives -1 and
	 * reports negative.
	 */
	fun willSubtractAmountGoNegative(subtract: Double): Boolean {
		val newTotal = this.current - subtract;
		return newTotal < 0.0
	}

	fun willAddAmountGoOverCapacity(add: Double): Boolean {
		val newTotal = this.current + add;
		return newTotal > this.capacity
	}

	fun addAmountToTotal(add: Double) {
		this.current += add;
	}

	fun subtractAmountFromTotal(subtract: Double) {
		this.current -= subtract;
	}

	/**
	 * Both conversions treat the stored amount as being in units. capacity() and currentUsed()
	 * below convert into currentUnits.
	 */
	fun convertCapacity(waterUnits: WaterUnits): Double {
		return this.convert(this.capacity, this.units(), waterUnits);
	}

	fun convertCurrentUsed(waterUnits: WaterUnits): Double {
		// Returns exactly 0.0 for an empty storage without going through a multiplication.
		if (this.current == 0.0) return 0.0;
		return this.convert(this.current, this.units(), waterUnits);
	}

	fun capacity(): Double {
		return convertCapacity(this.currentUnits());
	}

	fun currentUsed(): Double {
		return convertCurrentUsed(this.currentUnits());
	}

	/**
	 * Table of direct factors for each pair of units, with KiloLitres and CubicMetres sharing one
	 * branch because they are equal. For example 2 Megalitres to Gallons gives 2 * 264172.052 =
	 * 528344.104. Because the when is used as a value, a new WaterUnits constant needs a branch in
	 * the outer when and in every inner one.
	 */
	fun convert(from: Double, fromUnits: WaterUnits, toUnits: WaterUnits): Double {
		return when (fromUnits) {
			WaterUnits.Litres -> {
				when (toUnits) {
					WaterUnits.Litres -> from; // same units
					WaterUnits.KiloLitres, WaterUnits.CubicMetres -> from / 1000.0; // 1 Litre = 0.001 Kilolitres/Cubic Metres
					WaterUnits.Megalitres -> from / 1000000.0; // 1 Litre = 0.000001 Megalitres
					WaterUnits.Gallons -> from * 0.264172; // 1 Litre = 0.264172 Gallons
					WaterUnits.CubicFeet -> from * 0.0353146667; // 1 Litre = 0.0353146667 Cubic Feet
					WaterUnits.CubicYards -> from * 0.0013079506; // 1 Litre = 0.0013079506 Cubic Yards
				}
			}
			WaterUnits.KiloLitres, WaterUnits.CubicMetres -> {
				when (toUnits) {
					WaterUnits.Litres -> from * 1000.0; // 1 Kilolitre/Cubic Metre = 1000 Litres
					WaterUnits.KiloLitres, WaterUnits.CubicMetres -> from; // same units
					WaterUnits.Megalitres -> from / 1000; // 1000 Kilolitre/Cubic Metre = 1 Megalitre
					WaterUnits.Gallons -> from * 264.172; // 1 Kilolitre/Cubic Metre = 264.172 Gallons
					WaterUnits.CubicFeet -> from * 35.3146667; // 1 Kilolitre/Cubic Metre = 35.3146667 Cubic Feet
					WaterUnits.CubicYards -> from * 1.3079506; // 1 Kilolitre/Cubic Metre = 1.3079506 Cubic Yards
				}
			}
			WaterUnits.Megalitres -> {
				when (toUnits) {
					WaterUnits.Litres -> from * 1000000; // 1 Megalitre = 1000000 Litres
					WaterUnits.KiloLitres, WaterUnits.CubicMetres -> from * 1000; // 1 Megalitre = 1000 Kilolitres/Cubic Metres
					WaterUnits.Megalitres -> from; // same units
					WaterUnits.Gallons -> from * 264172.052; // 1 Megalitre = 264172.052 Gallons
					WaterUnits.CubicFeet -> from * 35314.6667; // 1 Megalitre = 35314.6667 Cubic Feet
					WaterUnits.CubicYards -> from * 1307.9506; // 1 Megalitre = 1307.9506 Cubic Yards
				}
			}
			WaterUnits.Gallons -> {
				when (toUnits) {
					WaterUnits.Litres -> from * 3.78541; // 1 Gallon = 3.78541 Litres
					WaterUnits.KiloLitres, WaterUnits.CubicMetres -> from * 0.00378541; // 1 Gallon = 0.00378541 Kilolitres/Cubic Metres
					WaterUnits.Megalitres -> from * 3.78541E-6; // 1 Gallon = 3.78541E-6 Megalitre
					WaterUnits.Gallons -> from; // same units
					WaterUnits.CubicFeet -> from * 0.1336806; // 1 Gallon = 0.1336806 Cubic Feet
					WaterUnits.CubicYards -> from * 0.0049511; // 1 Gallon = 0.0049511 Cubic yards
				}
			}
			WaterUnits.CubicFeet -> {
				when (toUnits) {
					WaterUnits.Litres -> from * 28.3168466; // 1 Cubic Foot = 28.3168466 Litres
					WaterUnits.KiloLitres, WaterUnits.CubicMetres -> from * 0.0283168466; // 1 Cubic Foot = 0.0283168466 Kilolitres/Cubic Metres
					WaterUnits.Megalitres -> from * 2.83168466e-5; // 1 Cubic Foot = 2.83168466E-5 Megalitres
					WaterUnits.Gallons -> from * 7.4805195; // 1 Cubic foot = 7.4805195 Gallons
					WaterUnits.CubicFeet -> from; // same units
					WaterUnits.CubicYards -> from * 0.037037 // 1 Cubic Foot = 0.037037 Cubic Yards
				}
			}
			WaterUnits.CubicYards -> {
				when (toUnits) {
					WaterUnits.Litres -> from * 764.5549; // 1 Cubic Yard = 764.5549 Litres
					WaterUnits.KiloLitres, WaterUnits.CubicMetres -> from * 0.7645549; // 1 Cubic Yard = 0.7645549 Kilolitres/Cubic Metres
					WaterUnits.Megalitres -> from * 0.0007645549; // 1 Cubic Yard = 0.0007645549 Megalitres
					WaterUnits.Gallons -> from * 201.974026; // 1 Cubic Yard = 201.974026 Gallons
					WaterUnits.CubicFeet -> from * 27.0; // 1 Cubic Yard = 27.0 Cubic Feet
					WaterUnits.CubicYards -> from; // same units
				}
			}
		}
	}

	/**
	 * Percentage of capacity filled, kept within 0 to 100. A negative current counts as 0, a
	 * current above capacity gives 100, and a zero or negative capacity gives 0. For example, a
	 * current of 20 with a capacity of 50 gives 40.
	 */
	fun calcUsedCapacity(): Double {
		if (this.capacity <= 0) return 0.0;

		val usedAmount = if (this.current < 0) 0.0 else this.current;

		if (usedAmount > this.capacity) return 100.0;

		return (usedAmount / this.capacity) * 100;
	}

	/**
	 * Same percentage without the bounds, so current 60 of capacity 50 gives 120 and current -5
	 * gives -10. The colour methods rely on values outside 0 to 100 to spot overfilled or negative
	 * storages.
	 */
	fun calcUsedCapacityNoChecks(): Double {
		if (this.capacity <= 0) return 0.0;
		return (this.current / this.capacity) * 100;
	}

	/**
	 * Only Active tickets are stored. A ticket whose id is already in its type's list is dropped
	 * rather than replacing the stored one; updateTicket is the way to replace it.
	 */
	fun addTicket(ticket: WaterTicket) {
		semaphore.acquire();
		if (ticket.status == TicketStatus.Active) {
			if (ticket.type == TicketType.Ingoing) {
				var found = false;
				for (t in this.ingoingTickets) {
					if (t.id == ticket.id) {
						found = true;
						break
					}
				}
				// Every early return must release the permit, or the next ticket call blocks
				// forever.
				if (found) {
					semaphore.release();
					return
				}
				this.ingoingTickets.add(ticket);
			} else if (ticket.type == TicketType.Outgoing) {
				var found = false;
				for (t in this.outgoingTickets) {
					if (t.id == ticket.id) {
						found = true;
						break
					}
				}
				if (found) {
					semaphore.release();
					return
				}
				this.outgoingTickets.add(ticket);
			} else if (ticket.type == TicketType.Transfer) {
				var found = false;
				for (t in this.transferTickets) {
					if (t.id == ticket.id) {
						found = true;
						break
					}
				}
				if (found) {
					semaphore.release();
					return
				}
				this.transferTickets.add(ticket);
			}
		}
		semaphore.release();
	}

	/**
	 * Looks up the ticket by id in the list for its type and replaces it, or removes it when its
	 * status is Archived. Returns false when no ticket with that id is in the list, so an unknown
	 * ticket is not added here, and a ticket of any other type also returns false.
	 */
	fun updateTicket(ticket: WaterTicket): Boolean {
		var updated = false;
		semaphore.acquire();
		if (ticket.type == TicketType.Ingoing) {
			var index = 0;
			var item = -1;
			for (t in this.ingoingTickets) {
				if (t.id == ticket.id) {
					item = index;
					break
				}
				index++;
			}
			if (item > -1) {
				if (ticket.status == TicketStatus.Archived) {
					this.ingoingTickets.removeAt(item);
				} else {
					this.ingoingTickets[item] = ticket;
				}
				updated = true;
			}
		} else if (ticket.type == TicketType.Outgoing) {
			var index = 0;
			var item = -1;
			for (t in this.outgoingTickets) {
				if (t.id == ticket.id) {
					item = index;
					break
				}
				index++;
			}
			if (item > -1) {
				if (ticket.status == TicketStatus.Archived) {
					this.outgoingTickets.removeAt(item);
				} else {
					this.outgoingTickets[item] = ticket;
				}
				updated = true;
			}
		} else if (ticket.type == TicketType.Transfer) {
			var index = 0;
			var item = -1;
			for (t in this.transferTickets) {
				if (t.id == ticket.id) {
					item = index;
					break
				}
				index++;
			}
			if (item > -1) {
				if (ticket.status == TicketStatus.Archived) {
					this.transferTickets.removeAt(item);
				} else {
					this.transferTickets[item] = ticket;
				}
				updated = true;
			}
		}
		semaphore.release();
		return updated
	}

	/**
	 * Removes the first ticket in its type's list that has the same id; an id that is not present
	 * leaves the lists unchanged.
	 */
	fun removeTicket(ticket: WaterTicket) {
		semaphore.acquire();
		if (ticket.type == TicketType.Ingoing) {
			var index = 0;
			var item = -1;
			for (t in this.ingoingTickets) {
				if (t.id == ticket.id) {
					item = index;
					break
				}
				index++;
			}
			if (item > -1) {
				this.ingoingTickets.removeAt(item);
			}
		} else if (ticket.type == TicketType.Outgoing) {
			var index = 0;
			var item = -1;
			for (t in this.outgoingTickets) {
				if (t.id == ticket.id) {
					item = index;
					break
				}
				index++;
			}
			if (item > -1) {
				this.outgoingTickets.removeAt(item);
			}
		} else if (ticket.type == TicketType.Transfer) {
			var index = 0;
			var item = -1;
			for (t in this.transferTickets) {
				if (t.id == ticket.id) {
					item = index;
					break
				}
				index++;
			}
			if (item > -1) {
				this.transferTickets.removeAt(item);
			}
		}
		semaphore.release();
	}

	/**
	 * Clears all three lists under a single acquire, so no other ticket call sees them partly
	 * cleared.
	 */
	fun removeAllTickets() {
		semaphore.acquire();
		this.ingoingTickets.clear();
		this.outgoingTickets.clear();
		this.transferTickets.clear();
		semaphore.release();
	}

	/**
	 * Shows the empty icon up to 10 percent full and the filled icon above that, using the
	 * unbounded percentage; a zero capacity gives 0 and so shows the empty icon.
	 */
	fun icon(): Int {
		val ratio = calcUsedCapacityNoChecks();
		if (ratio <= 10.0) return R.drawable.ic_water_storage;
		return R.drawable.ic_water_storage_filled;
	}

	/**
	 * Out-of-range percentages, meaning a negative amount or more than capacity, switch to the
	 * negative inventory colour.
	 */
	fun colour(): Int {
		val ratio = calcUsedCapacityNoChecks();
		if (ratio < 0.0 || ratio > 100.0) return R.color.inventory_negative;
		return R.color.water_colour;
	}

	/**
	 * Returns raw colour ints rather than resource ids, unlike colour().
	 */
	fun textColour(): Int {
		val ratio = calcUsedCapacityNoChecks();
		if (ratio < 0.0 || ratio > 100.0) return -65536; // Color.RED
		return -16777216; // Color.BLACK;
	}

	fun hasLocation(): Boolean {
		return (this.lat != null && this.lng != null)
	}

	/**
	 * Writes 100.0 and 200.0 for a missing lat and lng, which the Parcel constructor turns back
	 * into null. The ticket lists and the semaphore are not written, so a storage read back from a
	 * parcel starts with empty lists.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(this.id)
		parcel.writeString(this.farmId)
		parcel.writeString(this.name)
		parcel.writeString(this.notes)
		parcel.writeDouble(this.capacity)
		parcel.writeDouble(this.current)
		parcel.writeDouble(this.lat ?: 100.0)
		parcel.writeDouble(this.lng ?: 200.0)
		parcel.writeDouble(this.maxDepth)
		parcel.writeDouble(this.slopeFactor)
		parcel.writeDouble(this.surfaceArea)
		parcel.writeInt(this.units)
		parcel.writeInt(this.currentUnits)
		parcel.writeInt(this.maxDepthUnits)
		parcel.writeInt(this.surfaceAreaUnits)
		parcel.writeString(this.url)
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Lets Android rebuild the storage from a parcel through the Parcel constructor.
	 */
	companion object CREATOR : Parcelable.Creator<WaterStorage> {
		override fun createFromParcel(parcel: Parcel): WaterStorage {
			return WaterStorage(parcel)
		}

		override fun newArray(size: Int): Array<WaterStorage?> {
			return arrayOfNulls(size)
		}
	}
}
