/*
 * Registers the schema's Float scalar as a type backed by kotlin.Float.
 */
package com.milenia.farmsimple.type

import com.apollographql.apollo3.api.CustomScalarType

/**
 * Built-in Float
 */
class GraphQLFloat {
  companion object {
    val type = CustomScalarType("Float",
        "kotlin.Float")
  }
}
