/*
 * Exposes the schema object type named Query, built with only its name.
 */
package com.milenia.farmsimple.type

import com.apollographql.apollo3.api.ObjectType

class Query {
  companion object {
    val type = ObjectType.Builder("Query")
        .build()
  }
}
