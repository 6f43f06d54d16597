/*
 * Names the two kinds of cultivar report: a summary or details.
 */
package com.milenia.farmsimple.inventory.grain

enum class CultivarReportType {
    Summary, Details
}
