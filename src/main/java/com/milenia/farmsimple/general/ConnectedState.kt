/*
 * Names three connection states and gives each the label text shown for it.
 */
package com.milenia.farmsimple.general

enum class ConnectedState {
    Unknown,
    Offline,
    Online;

    fun string(): String {
    return when(this) {
        Unknown -> ""
        Offline -> "Offline"
        Online -> "Online"
    }
}
}
