/*
 * Holds an id and display name pair, both empty by default.
 */
package com.milenia.farmsimple.models

class SubscriptionListItem(var id: String = "", var name: String = "")
