package com.eltenix.analytics.internal.storage

import db.DbValue

/**
 * Column name paired with its value; the value can be reassigned, the name cannot.
 */
internal data class EventParam(val name:String, var value: DbValue)
