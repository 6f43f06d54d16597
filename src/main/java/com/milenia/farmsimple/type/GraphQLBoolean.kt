/*
 * Declares the schema's Boolean scalar, mapped onto kotlin.Boolean in generated code.
 */
package com.milenia.farmsimple.type

import com.apollographql.apollo3.api.CustomScalarType

/**
 * Built-in Boolean
 */
class GraphQLBoolean {
  companion object {
    val type = CustomScalarType("Boolean",
        "kotlin.Boolean")
  }
}
