package com.milenia.farmsimple.models.assets

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

/**
 * Class to define a checklist item that belongs to a checklist.
 */
@SuppressLint("ParcelCreator")
class ChecklistItem() : Parcelable {

  /**
   * Empty until assigned, and commit writes nothing while it stays empty.
   */
  var id: String = ""

  var description: String = ""
  var type: Int = ChecklistItemType.Checkbox.ordinal
  var index: Int = 0

  var value: Any? = null

  /**
   * Fields are read in the exact order writeToParcel writes them; index comes before type in both.
   */
  constructor(parcel: Parcel) : this() {
    id = parcel.readString() ?: ""
    description = parcel.readString() ?: ""
    index = parcel.readInt()
    type = parcel.readInt()
    // The type read just above decides which single payload follows, so a written null comes back
    // as false, 0.0 or "" rather than null.
    value = when (type) {
      ChecklistItemType.Checkbox.ordinal -> {
        parcel.readByte().toInt() != 0
      }
      ChecklistItemType.NumberEntry.ordinal -> {
        parcel.readDouble()
      }
      else -> {
        // Covers TextEntry and any type outside the enum, matching the writer's else branch.
        parcel.readString()
      }
    }
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {

    parcel.writeString(id)
    parcel.writeString(description)
    parcel.writeInt(index)
    parcel.writeInt(type)

    // A payload is written even for null so the reader, which branches only on type, always finds
    // one.
    if (value == null) {
      when (type) {
        ChecklistItemType.Checkbox.ordinal -> {
          parcel.writeByte(0)
        }
        ChecklistItemType.NumberEntry.ordinal -> {
          parcel.writeDouble(0.0)
        }
        else -> {
          parcel.writeString("")
        }
      }
    } else {
      when (type) {
        ChecklistItemType.Checkbox.ordinal -> {
          parcel.writeByte((if (value as Boolean) 1 else 0).toByte())
        }
        ChecklistItemType.NumberEntry.ordinal -> {
          parcel.writeDouble(value as Double)
        }
        else -> {
          parcel.writeString(value as String)
        }
      }
    }
  }

  constructor(id: String, snapshot: DataSnapshot) : this() {
    this.id = id
    (snapshot.value as? HashMap<String, Any?>)?.let { data ->
      (data["description"] as? String)?.let {
        description = it
      }
      // Database numbers can arrive as Long, so both Long and Int are accepted; any other value
      // keeps the default.
      when (val i = data["index"]) {
        is Long -> {
          index = i.toInt()
        }
        is Int -> {
          index = i
        }
      }
      when (val t = data["type"]) {
        is Long -> {
          type = t.toInt()
        }
        is Int -> {
          type = t
        }
      }
      // Kept as stored, except that a whole number for a number entry becomes a Double.
      value = data["value"].let { v ->
        if (type == ChecklistItemType.NumberEntry.ordinal && v is Long) v.toDouble() else v
      }
    }
  }

  /**
   * Custom init from a data map, whose entries can then be pushed to the node
   * @param inId                String
   * @param data                HashMap<String, *>
   */
  constructor(inId: String, data: HashMap<String, *>) : this() {
    this.id = inId
    (data["description"] as? String)?.let {
      description = it
    }
    when (val i = data["index"]) {
      is Long -> {
        index = i.toInt()
      }
      is Int -> {
        index = i
      }
    }
    when (val t = data["type"]) {
      is Long -> {
        type = t.toInt()
      }
      is Int -> {
        type = t
      }
    }
    val v = data["value"]
    // An int type outside the enum makes type() throw here.
    value = when (type()) {
      ChecklistItemType.Checkbox -> {
        (v as? Boolean) ?: false
      }
      ChecklistItemType.NumberEntry -> {
        when (v) {
          is Double -> v
          is Long -> v.toDouble()
          else -> 0.0
        }
      }
      ChecklistItemType.TextEntry -> {
        (v as? String) ?: ""
      }
    }
  }

  companion object CREATOR : Parcelable.Creator<ChecklistItem> {
    override fun createFromParcel(parcel: Parcel): ChecklistItem {
      return ChecklistItem(parcel)
    }

    override fun newArray(size: Int): Array<ChecklistItem?> {
      return arrayOfNulls(size)
    }
  }

  /**
   * Function to update a checklist item in the nodes
   * @param updates             HashMap<String, Any>
   * @param ref             DatabaseReference
   */
  fun update(updates: HashMap<String, Any?>, ref: DatabaseReference) {
    // An empty map neither changes the item nor writes to the node.
    if (updates.isNotEmpty()) {
      (updates["description"] as? String)?.let { description = it }
      (updates["index"] as? Int)?.let { index = it }
      (updates["type"] as? Int)?.let { type = it }
      val v = updates["value"]
      when (v) {
        is String -> {
          value = v
        }
        is Double -> {
          value = v
        }
        is Boolean -> {
          value = v
        }
      }
      // The whole map is sent, including keys and value types not applied locally above.
      ref.updateChildren(updates)
    }
  }

  /**
   * Set the values in the node for this item
   * @param ref             DatabaseReference
   */
  fun commit(ref: DatabaseReference) {
    if (id.isNotEmpty()) {
      // A TextEntry item needs a non-null String value here, or the cast throws.
      val v: Any = when (type()) {
        ChecklistItemType.Checkbox -> {
          getValueBoolean()
        }
        ChecklistItemType.NumberEntry -> {
          getValueDouble()
        }
        ChecklistItemType.TextEntry -> {
          value as String
        }
      }
      val updates: HashMap<String, Any?> = hashMapOf(
          "description" to description,
          "index" to index,
          "type" to type,
          "value" to v
      )
      ref.updateChildren(updates)
    }
  }

  /**
   * Function to define the type of checklist item this item is for
   * @return                        ChecklistItemType
   */
  fun type(): ChecklistItemType {
    return ChecklistItemType.fromInt(type)
  }

  /**
   * Get the Checkbox status of this checklist item
   * @return                    Boolean
   */
  fun getValueBoolean(): Boolean {
    return (value as? Boolean) ?: false
  }

  /**
   * Checkbox items have no text form, so they give an empty string.
   */
  fun getValueString(): String {
    return when (type()) {
      ChecklistItemType.Checkbox -> {
        ""
      }
      ChecklistItemType.NumberEntry -> {
        value?.let {
          GeneralHelper.doubleToString(it as Double)
        } ?: ""
      }
      ChecklistItemType.TextEntry -> {
        value as String
      }
    }
  }

  /**
   * Get the Number Entry value of this checklist item
   * @return                    Double
   */
  fun getValueDouble(): Double {
    return (value as? Double) ?: 0.0
  }

  /**
   * Toggles the boolean value so updates can be easily made to CheckBox entries
   */
  fun toggleBoolean() {
    value = !getValueBoolean()
  }

  /**
   * Describe the kinds of special objects contained in this Parcelable's marshaled representation
   * @return                    Int
   */
  override fun describeContents(): Int {
    return 0
  }
}
