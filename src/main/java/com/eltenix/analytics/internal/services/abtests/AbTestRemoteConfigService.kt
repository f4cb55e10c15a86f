/*
 * Keeps the locally stored A/B-test data in step with remote data for the active project and user.
 * There is one stored config row per project, holding the version and user properties. Experiment
 * rows are scoped by project and experiment-state rows by user, and every read loads a whole table
 * through getAll and then filters in memory. applyRemoteConfig and applyExperiments merge incoming
 * data: they update existing rows by _id, insert new rows and delete rows the remote no longer
 * sends. The other methods create missing per-user states, purge completed experiments, and mark
 * or remove states, while the AB test manager's configVersion and suitableExperiments are kept in
 * line with the database.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository

import remoteconfig.AbConfig
import remoteconfig.UserProperties

import lookup.AbTestExperiment
import abtest.ExperimentState
import abtest.StoredAbConfig

import database.ColumnDefinition
import database.ColumnTypeBoolean
import database.ColumnTypeInt
import database.ColumnTypeString
import database.DbValue
import database.DeleteMode

/**
 * The three IRepository arguments are separate tables, for StoredAbConfig, AbTestExperiment and
 * ExperimentState rows in that order, and the casts in the readers below depend on each being
 * passed the right one.
 */
internal class AbTestRemoteConfigService(
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val abTestRepository: IRepository,
    private val abTestExperimentsStorage: IRepository,
    private val abTestExperimentsStateStorage: IRepository,
): IAbTestRemoteConfigService {

    /**
     * Seeds the manager's configVersion from the active project's stored row, leaving it null when
     * nothing has been stored for this project yet.
     */
    override fun prepareInitialState() {
        val storedConfig = findStoredConfig()
        abTestManager.configVersion = storedConfig?.version
    }

    override fun getAbTestsProjectVersion(): Long? {
        return findStoredConfig()?.version
    }

    override fun getUserProperties(): UserProperties? {
        return findStoredConfig()?.userProperties
    }

    override fun applyRemoteConfig(remoteConfig: AbConfig) {
        val project = stateManager.activeProject
        val storedConfig = findStoredConfig()
        // Updates the existing row in place, matched by its _id, so this method never writes a
        // second config row for a project that already has one; otherwise it inserts a new row.
        if (storedConfig != null) {
            storedConfig.userProperties = remoteConfig.userProperties
            storedConfig.version = remoteConfig.version
            abTestRepository.update(
                rules = listOf(EventParam("_id", DbValue.LongValue(storedConfig.id))),
                data = storedConfig
            )
        } else {
            val newStoredConfig = StoredAbConfig(
                projectId = project.idKey,
                version = remoteConfig.version,
                userProperties = remoteConfig.userProperties
            )
            abTestRepository.insert(newStoredConfig)
        }
        // Set only after the row is written, so the manager's version matches what is now stored.
        abTestManager.configVersion = remoteConfig.version

        // Everything from here only builds a debug log; for each condition it prints the event
        // code, only the last entry of the condition list (or an empty string when that list is
        // empty), and the comparison's name and value.
        val sb = StringBuffer()
        remoteConfig.experiments.forEach { exp ->
            sb.append("\t\t [experimentId: ${exp.experimentId}")
            sb.append("\n\t\t updateDate: ${exp.updateDate}")
            sb.append("\n\t\t creationDate: ${exp.creationDate}")
            sb.append("\n\t\t completionDate: ${exp.completionDate}")
            sb.append("\n\t\t conditions:")
            exp.conditions.forEach { condition ->
                sb.append("\n\t\t\t[eventCode: ${condition.eventCode}")
                sb.append("\n\t\t\tcondition: ${condition.conditions.lastOrNull() ?: ""} ${condition.comparison.name} ${condition.comparison.value}]")
            }
            sb.append("]\n")
        }

        Logger.debug(
            "[A/B-Test Module] For user [${stateManager.activeUser.userId}] the remote configuration has been received:\n" +
                    "\tcurrent config version: ${remoteConfig.version}\n" +
                    "\texpriments:\n$sb")
    }

    /**
     * Remote experiments whose experimentId is already stored update that row, unknown ones are
     * inserted together with a suitable state for the active user, and stored ones absent from the
     * remote list are deleted along with their states.
     */
    override fun applyExperiments(remoteExperiments: List<AbTestExperiment>) {
        val project = stateManager.activeProject
        val user = stateManager.activeUser
        val experiments = getExperiments()
        // Starts as all stored ids, and each remote id is removed as it is seen, so what remains
        // is deletions; for example, stored [1, 2, 3] against remote [2, 4] leaves [1, 3].
        val expIdsForDeletion = experiments.map { experiment -> experiment.experimentId }.toMutableList()
        remoteExperiments.forEach { remoteExperiment ->
            expIdsForDeletion.remove(remoteExperiment.experimentId)
            val storedExperiment = experiments.find { it.experimentId == remoteExperiment.experimentId }

            if (storedExperiment != null) {
                // True only when both sides are inactive and both dates match, and such rows are
                // skipped entirely; a stored and remote pair that are both inactive with the same
                // updateDate but a new completionDate is not unchanged, so the row is rewritten.
                val isUnchanged =
                    !storedExperiment.isActive &&
                            storedExperiment.completionDate == remoteExperiment.completionDate &&
                            storedExperiment.updateDate == remoteExperiment.updateDate &&
                            !remoteExperiment.isActive
                if (!isUnchanged) {
                    // The user's state is made suitable again when the experiment was updated or is active
                    val experimentId = if (remoteExperiment.updateDate != storedExperiment.updateDate ||
                        storedExperiment.isActive || remoteExperiment.isActive) {
                        storedExperiment.experimentId
                    } else null
                    storedExperiment.completionDate = remoteExperiment.completionDate
                    storedExperiment.updateDate = remoteExperiment.updateDate
                    storedExperiment.conditions = remoteExperiment.conditions
                    storedExperiment.tags = remoteExperiment.tags
                    storedExperiment.isActive = remoteExperiment.isActive
                    abTestExperimentsStorage.update(
                        rules = listOf(EventParam("_id", DbValue.LongValue(storedExperiment.id))),
                        data = storedExperiment
                    )
                    if (experimentId != null) {
                        // Only the active user's states are searched, so other users' states for
                        // this experiment are not reset here.
                        val storedState = getExperimentStates().find { it.experimentId == experimentId }
                        if (storedState != null) {
                            storedState.isSuitable = true
                            abTestExperimentsStateStorage.update(
                                rules = listOf(EventParam("_id", DbValue.LongValue(storedState.id))),
                                data  = storedState
                            )
                        }
                    }
                }
            } else {
                // The remote object itself is stamped with the project key and stored.
                remoteExperiment.projectId = project.idKey
                abTestExperimentsStorage.insert(remoteExperiment)
                // Passes -1L as the id, the active user's key, the experiment id, true and null,
                // the same values createExperimentState uses.
                abTestExperimentsStateStorage.insert(ExperimentState(
                    -1L,
                    user.idKey,
                    remoteExperiment.experimentId,
                    true,
                    null
                ))
            }
        }
        // Filters the list read before the loop, so rows inserted above can never be picked for
        // deletion.
        val expiredExperiments = experiments.filter { expIdsForDeletion.contains(it.experimentId) }
        deleteExperiments(expiredExperiments)

        // States are read for all users, not only the active one, so removing an experiment drops
        // every user's state for it.
        val expStatesForDeletion = abTestExperimentsStateStorage.getAll(
            listOf(
                ColumnDefinition("_id", ColumnTypeInt),
                ColumnDefinition("userId", ColumnTypeInt),
                ColumnDefinition("experimentId", ColumnTypeInt),
                ColumnDefinition("runAbility", ColumnTypeBoolean),
                ColumnDefinition("involvement", ColumnTypeString)
            )
        ).map { it as ExperimentState }.filter {
            expIdsForDeletion.contains(it.experimentId)
        }
        deleteExperimentStates(expStatesForDeletion)
    }

    /**
     * Inserts a suitable state for the active user for each of the project's stored experiments
     * that has none; existing states, including refused ones, are not touched.
     */
    override fun createExperimentState() {
        val user = stateManager.activeUser

        val experimentStates = getExperimentStates()
        val expExperimentStatesIds = experimentStates.map { it.experimentId }

        val experiments = getExperiments()
        val expExperimentsIds = experiments.map { it.experimentId }

        expExperimentsIds.forEach { experimentId ->
            if (!expExperimentStatesIds.contains(experimentId)) {
                abTestExperimentsStateStorage.insert(ExperimentState(
                    -1L,
                    user.idKey,
                    experimentId,
                    true,
                    null
                ))
            }
        }
    }

    override fun deleteExpiredExperiments() {
        val experiments = getExperiments()
        // A completionDate of 0 is never treated as expired; any other value expires once the
        // current time reaches it, so completionDate 1000 counts at a time of 1000 or later.
        val expiredExperiments = experiments.filter {
            val t = it.completionDate
            System.currentTimeMillis() >= t && t != 0L
        }
        val experimentIds = expiredExperiments.map { it.experimentId }
        deleteExperiments(expiredExperiments)

        // As in applyExperiments, states matching those experiment ids are removed for every user.
        val expiredExperimentStates = abTestExperimentsStateStorage.getAll(
            listOf(
                ColumnDefinition("_id", ColumnTypeInt),
                ColumnDefinition("userId", ColumnTypeInt),
                ColumnDefinition("experimentId", ColumnTypeInt),
                ColumnDefinition("runAbility", ColumnTypeBoolean),
                ColumnDefinition("involvement", ColumnTypeString)
            )
        )
            .map { it as ExperimentState }
            .filter { experimentIds.contains(it.experimentId) }
        deleteExperimentStates(expiredExperimentStates)
    }

    /**
     * Persists isSuitable = false on the active user's states for the given ids, then drops those
     * ids from the manager's in-memory list; ids with no stored state are still removed from that
     * list.
     */
    override fun markAsRefused(experimentIds: List<Long>) {
        val experimentStatesForUpdating = getExperimentStates().filter { experimentIds.contains(it.experimentId) }
        experimentStatesForUpdating.forEach { item ->
            item.isSuitable = false
            abTestExperimentsStateStorage.update(
                rules = listOf(EventParam("_id", DbValue.LongValue(item.id))),
                data = item
            )
        }
        // Copies into a mutable list and assigns it back rather than changing the manager's list
        // in place.
        abTestManager.suitableExperiments = abTestManager.suitableExperiments.toMutableList().apply {
            removeAll(experimentIds)
        }
    }

    /**
     * Deletes every stored state whose userId is listed, across all projects and experiments; an
     * empty list returns before the table is read.
     */
    override fun deleteInactiveExperimentsState(userIds: List<Long>) {
        if (userIds.isEmpty()) return
        val experimentStatesForDelete = abTestExperimentsStateStorage.getAll(
            listOf(
                ColumnDefinition("_id", ColumnTypeInt),
                ColumnDefinition("userId", ColumnTypeInt),
                ColumnDefinition("experimentId", ColumnTypeInt),
                ColumnDefinition("runAbility", ColumnTypeBoolean),
                ColumnDefinition("involvement", ColumnTypeString)
            )
        )
            .map { it as ExperimentState }
            .filter { userIds.contains(it.userId) }
        deleteExperimentStates(experimentStatesForDelete)
    }

    /**
     * Reads every config row and returns the first whose projectId matches the active project, or
     * null if none does.
     */
    private fun findStoredConfig(): StoredAbConfig? {
        val activeProject = stateManager.activeProject
        val allConfigs = abTestRepository.getAll(
            listOf(
                ColumnDefinition("_id", ColumnTypeInt),
                ColumnDefinition("projectId", ColumnTypeInt),
                ColumnDefinition("version", ColumnTypeInt),
                ColumnDefinition("userProperties", ColumnTypeString)
            )
        ).map { it as StoredAbConfig }
        return allConfigs.find { it.projectId == activeProject.idKey }
    }

    private fun deleteExperiments(experiments: List<AbTestExperiment>) {
        // One _id rule is built per experiment and both lists go to a single delete call; an empty
        // list skips that call.
        if (experiments.isEmpty()) return
        val rules = experiments.map { EventParam("_id", DbValue.LongValue(it.id)) }
        abTestExperimentsStorage.delete(
            data = experiments,
            rules = rules,
            type = DeleteMode.JEST_ONE
        )
    }

    private fun deleteExperimentStates(statesForDelete: List<ExperimentState>) {
        if (statesForDelete.isEmpty()) return
        val rules = statesForDelete.map { EventParam("_id", DbValue.LongValue(it.id)) }
        abTestExperimentsStateStorage.delete(
            data = statesForDelete,
            rules = rules,
            type = DeleteMode.JEST_ONE
        )
    }

    /**
     * Scoped to the active project, with columns taken from AbTestExperiment.tableColumns().
     */
    private fun getExperiments(): List<AbTestExperiment> {
        val activeProject = stateManager.activeProject
        return abTestExperimentsStorage.getAll(AbTestExperiment.tableColumns())
            .map { it as AbTestExperiment }
            .filter { it.projectId == activeProject.idKey }
    }

    /**
     * Scoped to the active user, unlike the direct getAll reads in applyExperiments,
     * deleteExpiredExperiments and deleteInactiveExperimentsState.
     */
    private fun getExperimentStates(): List<ExperimentState> {
        val activeUser = stateManager.activeUser
        return abTestExperimentsStateStorage.getAll(
            listOf(
                ColumnDefinition("_id", ColumnTypeInt),
                ColumnDefinition("userId", ColumnTypeInt),
                ColumnDefinition("experimentId", ColumnTypeInt),
                ColumnDefinition("runAbility", ColumnTypeBoolean),
                ColumnDefinition("involvement", ColumnTypeString)
            )
        )
            .map { it as ExperimentState }
            .filter { it.userId == activeUser.idKey }
    }
}
