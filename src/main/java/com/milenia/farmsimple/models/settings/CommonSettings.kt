/*
 * Holds app-wide string settings read from a Firebase Realtime Database snapshot, and the empty
 * constructor leaves every field as an empty string.
 */
package com.milenia.farmsimple.models.settings

import com.google.firebase.database.DataSnapshot

class CommonSettings {
    var goannaAgApiKey: String = ""
    var ibmWeatherApiKey: String = ""
    var currentPrivacyId: String = ""
    var currentTermsId: String = ""
    var johnDeereClientSecret: String = ""

    constructor() { }

    constructor(snapshot: DataSnapshot) {
        val snap = snapshot.value

        // Only a map value is read, so any other snapshot value, or a missing or non-string key,
        // leaves that field empty.
        if (snap is HashMap<*,*>) {
            goannaAgApiKey = (snap["goannaAgApiKey"] as? String) ?: ""
            ibmWeatherApiKey = (snap["ibmWeatherApiKey"] as? String) ?: ""
            currentPrivacyId = (snap["currentPrivacyId"] as? String) ?: ""
            currentTermsId = (snap["currentTermsId"] as? String) ?: ""
            johnDeereClientSecret = (snap["johnDeereClientSecret"] as? String) ?: ""
        }
    }
}
