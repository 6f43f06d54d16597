/*
 * Describes one stored file and locates it in Firebase Storage. An instance starts empty, or is
 * filled from a key/value map or from a Parcel. Only id, name, type and origin go through a
 * Parcel, so fileRef has to be rebuilt afterwards with reloadFileReference, which reuses the
 * stored origin. setFileReference resolves the same path but also sets the origin first. Both
 * methods build the path under the current subscription id and set a null reference when that id
 * is empty.
 */
package com.milenia.farmsimple.utils

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

class ActivityFileStorage() : Parcelable {
    var id: String = ""
    var fileName: String = ""
    var fileType: FileStorageType = FileStorageType.Pdf
    var storageOrigin: FirebaseStorageOrigin = FirebaseStorageOrigin.General
    /**
     * Stays null until a reference method runs with a non-empty subscription id, and it is not
     * parcelled, so an instance read back from a Parcel starts with it null.
     */
    var fileRef: StorageReference? = null
    // Upload details written with a file's entry; they are not parcelled
    var uploadedMillis: Double = 0.0
    var uploadedById: String = ""
    var uploadedByName: String = ""
    var size: Int = 0

    /**
     * Reads in exactly the order writeToParcel writes, two strings then two ints; a null string
     * becomes empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString().orEmpty()
        fileName = parcel.readString().orEmpty()
        fileType = FileStorageType.fromInt(parcel.readInt())
        storageOrigin = FirebaseStorageOrigin.fromInt(parcel.readInt())
    }

    /**
     * Only fileName and fileType are read from the map; a missing or differently typed value keeps
     * the default, and storageOrigin stays General. A numeric type may arrive as Long or Int.
     */
    constructor(id: String, data:HashMap<String, *>): this() {
        this.id = id
        when (val f = data["fileName"]) {
            is String -> fileName = f
        }
        when (val f = data["fileType"]) {
            is Long -> fileType = FileStorageType.fromInt(f.toInt())
            is Int -> fileType = FileStorageType.fromInt(f)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(fileName)
        // Ordinals are written here and passed to fromInt when read back, so enum order and
        // fromInt numbering must agree.
        parcel.writeInt(fileType.ordinal)
        parcel.writeInt(storageOrigin.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun setFileReference(origin: FirebaseStorageOrigin, folderId: String) {
        storageOrigin = origin
        if (GeneralHelper.subscription.id.isNotEmpty()) {
            val storage = FirebaseStorage.getInstance()
            // Builds the path /subscription id/origin string/folderId, with fileName appended as
            // the last segment.
            val storageRef = storage.reference.child("/${GeneralHelper.subscription.id}/${origin.databaseString()}/${folderId}")
            fileRef = storageRef.child(fileName)
        } else {
            fileRef = null
        }
    }

    fun reloadFileReference(folderId: String) {
        if (GeneralHelper.subscription.id.isNotEmpty()) {
            val storage = FirebaseStorage.getInstance()
            val storageRef = storage.reference.child("/${GeneralHelper.subscription.id}/${storageOrigin.databaseString()}/${folderId}")
            fileRef = storageRef.child(fileName)
        } else {
            fileRef = null
        }
    }

    companion object CREATOR : Parcelable.Creator<ActivityFileStorage> {
        override fun createFromParcel(parcel: Parcel): ActivityFileStorage {
            return ActivityFileStorage(parcel)
        }

        override fun newArray(size: Int): Array<ActivityFileStorage?> {
            return arrayOfNulls(size)
        }
    }
}
