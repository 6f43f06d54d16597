/*
 * Builds a job's image record from a database snapshot and keeps the snapshot's reference as
 * dbUrl, along with an optional remote URL, a storage path and an optional decoded bitmap. The
 * constructor reads the "url", "data" and "path" entries of a map value. A value that is not a map
 * leaves every field except dbUrl at its default. When a path is present but no URL is stored, it
 * asks Firebase Storage for the download URL asynchronously and writes it to the record at dbUrl.
 * The url field of this object stays null until the snapshot is read again.
 */
package com.milenia.farmsimple.models.jobs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import java.net.URL

@Suppress("PropertyName", "MemberVisibilityCanBePrivate")
class JobImage {

    var path: String = ""
    var dbUrl: String = ""
    var url: URL? = null
    var data: Bitmap? = null

    constructor(snapshot: DataSnapshot) {

        dbUrl = snapshot.ref.toString()

        // This local data shadows the Bitmap property. The base64 text is held here and decoded
        // only after the whole map has been read.
        var data: String? = null
        var imageUrl: URL? = null

        val value = snapshot.value

        if (value is HashMap<*, *>) {

            val location = value["url"]
            if (location is String) {

                // An empty string leaves the URL null.
                imageUrl = if (location.isNotEmpty()) URL(location) else null
            }

            val theData = value["data"]
            if (theData is String && theData.isNotEmpty()) {

                data = theData
            }

            val thePath = value["path"]
            if (thePath is String) {

                path = thePath

                if (path.isNotEmpty()) {

                    val storage = FirebaseStorage.getInstance().reference.child(path)
                    val location = value["url"]

                    // Store the download URL back in the database when it is not recorded yet
                    if (location == null || (location as String).isEmpty()) {

                        storage.downloadUrl.addOnCompleteListener { image ->

                            if (image.isSuccessful) {

                                val map = HashMap<String, Any>()
                                map["url"] = image.result.toString()

                                FirebaseDatabase.getInstance().getReferenceFromUrl(dbUrl).updateChildren(map)
                            }
                        }
                    }
                }
            }
        }

        url = imageUrl

        if (data.isNullOrEmpty().not()) {

            // decodeByteArray returns null when the bytes are not an image, which leaves the
            // bitmap null.
            val decodedBase64 = Base64.decode(data, Base64.DEFAULT)
            this.data = BitmapFactory.decodeByteArray(decodedBase64, 0, decodedBase64.size)
        }
    }
}
