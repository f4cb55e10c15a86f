/*
 * Pairs a column name with a database value for writes and filters.
 */
package com.eltenix.analytics.internal.storage

import database.DbValue

internal data class EventParam(val field:String, var value: DbValue)
