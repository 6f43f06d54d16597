/*
 * Registers the schema's Int scalar as a type backed by kotlin.Int.
 */
package com.milenia.farmsimple.type

import com.apollographql.apollo3.api.CustomScalarType

/**
 * Built-in Int
 */
class GraphQLInt {
  companion object {
    val type = CustomScalarType("Int",
        "kotlin.Int")
  }
}
