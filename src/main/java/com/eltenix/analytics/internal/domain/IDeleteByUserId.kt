/*
 * Declares models that expose the id of their user through getUserId.
 */
package com.eltenix.analytics.internal.domain

interface IDeleteByUserId {
    fun getUserId(): Long
}
