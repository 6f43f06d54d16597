/*
 * Exposes a schema object type named WeatherStation, built with only its name.
 */
package com.milenia.farmsimple.type

import com.apollographql.apollo3.api.ObjectType

class WeatherStation {
  companion object {
    val type = ObjectType.Builder("WeatherStation")
        .build()
  }
}
