package com.eltenix.analytics.internal.domain

/**
 * What a repository needs of every stored model: its row id (-1 until it is inserted) and its
 * column values by column name, _id left out.
 */
interface DbModel {
    var _id: Long
    fun columnValues(): Map<String, Any?>
}
