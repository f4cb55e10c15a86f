/*
 * Declares three operations: applying an AbTestMarker to remote config parameters, clearing those
 * parameters, and reading the user's config.
 */
package com.eltenix.analytics.internal.services.abtests

import lookup.AbTestMarker

internal interface IUserConfigService {
    fun toRemoteConfigParameters(marker: AbTestMarker): Boolean
    fun clearRemoteConfigParameters()
    fun getUserConfig(): Map<String, Any>
}
