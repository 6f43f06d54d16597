/*
 * Exposes a schema object type named PageWeatherStation, built with only its name.
 */
package com.milenia.farmsimple.type

import com.apollographql.apollo3.api.ObjectType

class PageWeatherStation {
  companion object {
    val type = ObjectType.Builder("PageWeatherStation")
        .build()
  }
}
