/*
 * A job category's id, type, icon drawable, name and details, with no behaviour.
 */
package com.milenia.farmsimple.models.jobs

import com.milenia.farmsimple.R

class JobCategory {
    var id = ""
    var type = JobCategoryType.None
    var icon = R.drawable.ic_equipment
    var name = ""
    var details = ""
}
