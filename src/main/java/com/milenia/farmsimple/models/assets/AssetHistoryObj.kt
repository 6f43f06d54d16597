/*
 * Holds one row of an asset's history: its kind, id, text, colour resource, date and an untyped
 * payload.
 */
package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.R

class AssetHistoryObj {

    var type = AssetHistoryType.Job
    var id = ""
    var description = ""
    var statusColour = R.color.status_completed
    var date = 0.0

    var obj: Any? = null

}
