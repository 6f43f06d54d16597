/*
 * Builds a list of cultivars. The list starts with optional "Empty" and "Fallow" placeholder
 * entries, followed by every cultivar in GeneralHelper.cultivars at the time of construction.
 */
package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.utils.GeneralHelper

class Cultivars(withEmpty: Boolean, withFallow: Boolean) {
    var items = ArrayList<Cultivar>()

    init {
        if (withEmpty) {
            appendEmptyCultivar()
        }

        if (withFallow) {
            appendFallowCultivar()
        }

        // Adds the same objects to a separate list, so later changes to GeneralHelper.cultivars do
        // not show up in items.
        for (cultivar in GeneralHelper.cultivars) {
            items.add(cultivar)
        }
    }

    /**
     * Clears everything, placeholders included. It then adds back the requested placeholders in
     * the same order as init, Empty before Fallow. With the defaults the list ends up empty.
     */
    fun removeAll(keepEmptyCultivar: Boolean = false, keepFallowCultivar: Boolean = false) {
        items.clear()

        if (keepEmptyCultivar) {
            appendEmptyCultivar()
        }

        if (keepFallowCultivar) {
            appendFallowCultivar()
        }
    }

    /**
     * Each placeholder is marked by the id Cultivar supplies, not by its display name.
     */
    private fun appendEmptyCultivar() {
        val empty = Cultivar()
        empty.id = Cultivar.getEmptyId()
        empty.name = "Empty"
        items.add(empty)
    }

    private fun appendFallowCultivar() {
        val empty = Cultivar()
        empty.id = Cultivar.getFallowId()
        empty.name = "Fallow"
        items.add(empty)
    }
}
