package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.storage.IRepository

/**
 * The project of the app key and its user, read from storage or created there on the first start.
 */
internal class StateManager(
    projectRepository: IRepository,
    userRepository: IRepository,
    appKey: String
) : IStateManager {

    override val activeProject: Project =
        projectRepository.getAll(Project.columnsTypes).map { it as Project }.firstOrNull { it.appKey == appKey }
            ?: Project(appKey = appKey).also { projectRepository.insert(it) }

    override val activeUser: User =
        userRepository.getAll(User.columnsTypes).map { it as User }.firstOrNull { it.projectId == activeProject.idKey }
            ?: User(projectId = activeProject.idKey).also { userRepository.insert(it) }
}
