/*
 * Registers the schema's String scalar, carried in Kotlin as kotlin.String values.
 */
package com.milenia.farmsimple.type

import com.apollographql.apollo3.api.CustomScalarType

/**
 * Built-in String
 */
class GraphQLString {
  companion object {
    val type = CustomScalarType("String",
        "kotlin.String")
  }
}
