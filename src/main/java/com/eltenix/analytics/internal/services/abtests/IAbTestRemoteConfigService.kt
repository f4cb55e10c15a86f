/*
 * Contract for syncing the stored A/B-test config, experiments and per-user experiment states with
 * remote data, and for refusing or pruning those states.
 */
package com.eltenix.analytics.internal.services.abtests

import remoteconfig.AbConfig
import remoteconfig.UserProperties

import lookup.AbTestExperiment

interface IAbTestRemoteConfigService {
    fun prepareInitialState()
    fun getAbTestsProjectVersion(): Long?
    fun getUserProperties(): UserProperties?
    fun applyRemoteConfig(remoteConfig: AbConfig)
    fun applyExperiments(remoteExperiments: List<AbTestExperiment>)
    fun createExperimentState()
    fun deleteExpiredExperiments()
    fun markAsRefused(experimentIds: List<Long>)
    fun deleteInactiveExperimentsState(userIds: List<Long>)
}
