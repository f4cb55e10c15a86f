/*
 * Exposes the active project and its user to the services built on it.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User

internal interface IStateManager {
    val activeProject: Project
    val activeUser: User
}
