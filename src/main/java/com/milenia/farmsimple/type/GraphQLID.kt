/*
 * Registers the schema's ID scalar, carried in Kotlin as a plain String.
 */
package com.milenia.farmsimple.type

import com.apollographql.apollo3.api.CustomScalarType

/**
 * Built-in ID
 */
class GraphQLID {
  companion object {
    val type = CustomScalarType("ID",
        "kotlin.String")
  }
}
