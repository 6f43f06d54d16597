/*
 * Mutable holder tying an activity's type, date and id to an untyped payload.
 */
package com.milenia.farmsimple.models

import java.util.Date

class ActivityObj {
    var type = ActivityType.Job
    var date = Date()
    var id = ""
    var updated = false
    var valid = false
    var obj: Any? = null
}
