package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.utils.ActivityFileStorage

/**
 * Orders spray log files by fileName, case-sensitively.
 */
class FilesComparator : Comparator<ActivityFileStorage> {
    override fun compare(a: ActivityFileStorage, b: ActivityFileStorage): Int = compareValues(a.fileName, b.fileName)
}
