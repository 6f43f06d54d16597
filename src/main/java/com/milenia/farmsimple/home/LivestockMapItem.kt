/*
 * Mutable record linking a livestock id and name to a paddock id and an Int colour.
 */
package com.milenia.farmsimple.home

class LivestockMapItem(
    paddockId:String,
    livestockId:String,
    livestockName:String,
    colour:Int
) {
    var paddockId:String = paddockId
    var livestockId:String = livestockId
    var livestockName:String = livestockName
    var colour:Int = colour
}
