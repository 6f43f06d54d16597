package com.milenia.farmsimple.utils

import com.google.firebase.storage.UploadTask

object FileHelper {
    /**
     * The uploaded file's storage location as a URL, which FirebaseStorage.getReferenceFromUrl turns
     * back into the file's reference.
     */
    fun getDownloadUrl(snapshot: UploadTask.TaskSnapshot): String = snapshot.storage.toString()
}
