/*
 * Orders stored activity files by file name with case-sensitive string comparison, so "B.pdf"
 * sorts before "a.pdf".
 */
package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.utils.ActivityFileStorage

class FileNameComparator : Comparator<ActivityFileStorage> {
    override fun compare(a: ActivityFileStorage, b: ActivityFileStorage): Int =
        when {
            a.fileName < b.fileName -> -1
            a.fileName > b.fileName -> 1
            else -> 0
        }
}
