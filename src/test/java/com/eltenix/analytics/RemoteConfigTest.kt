/*
 * Checks the remote config: defaults, waiting values, stored config and experiments per project
 * and user, experiment states, and how an experiment group's values become config values.
 * DTDRemoteConfig and Core are shared objects, so setUp puts them back to a known state before
 * each test. That state is: not initialized, fixed waiting values, a reset A/B proxy and no
 * defaults. Tests start the SDK where they need storage, then read the abTestExperiments and
 * abTestExperimentsStates tables back.
 */
package com.eltenix.analytics

import abtest.AbTestProxyImpl
import abtest.ExperimentState
import com.eltenix.analytics.external.abtest.DTDRemoteConfig
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.external.abtest.DTDRemoteConfigValue
import com.eltenix.analytics.internal.core.Core
import database.ColumnDefinition
import database.ColumnTypeBoolean
import database.ColumnTypeInt
import database.ColumnTypeString
import lookup.AbTestExperiment
import lookup.AbTestMarker
import lookup.Comparison
import lookup.ExperimentCondition
import lookup.ExperimentParam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import remoteconfig.AbConfig
import remoteconfig.UserProperties

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    /**
     * These are getters, so each use sees the proxy of the latest start; service throws
     * NullPointerException while no start has built it.
     */
    private val proxy get() = Core.abTestProxy as AbTestProxyImpl
    private val service get() = proxy.abTestRemoteConfigService!!

    @Before
    fun setUp() {
        resetAdvertisingId()
        // Not initialized, so the waiting setters in the next test still take effect.
        Core.isInitialized = false
        Core.abTestInitialData.apply {
            // These are the values that waitingValuesAreCheckedAndOnlySetBeforeInitialization
            // expects to stay when its settings are rejected.
            remoteConfigWaiting = 0.0
            groupDefinitionWaiting = 10.0
            cacheTestExperiment = false
        }
        Core.abTestProxy.reset()
        DTDRemoteConfig.defaults = emptyMap()
    }

    /**
     * Each param gives group B the value passed in and group A a fixed one. The single condition
     * is an lu event compared with >= 5.
     */
    private fun experiment(id: Long, completionDate: Long = 0L, params: Map<String, String> = mapOf("color" to "blue", "size" to "2")) =
        AbTestExperiment(
            experimentId = id, updateDate = 1L, creationDate = 1L, completionDate = completionDate,
            conditions = listOf(ExperimentCondition("lu", listOf("5"), Comparison(">=", "5"))),
            tags = listOf("tag"), isActive = true,
            params = params.map { (name, value) -> ExperimentParam(name, mapOf("A" to "", "B" to value)) }
        )

    private fun storedExperiments() = storedRows("abTestExperiments", AbTestExperiment.tableColumns()).map { it as AbTestExperiment }

    /**
     * Column types for reading state rows back as ExperimentState.
     */
    private fun storedStates() = storedRows("abTestExperimentsStates", listOf(
        ColumnDefinition("_id", ColumnTypeInt), ColumnDefinition("userId", ColumnTypeInt),
        ColumnDefinition("experimentId", ColumnTypeInt), ColumnDefinition("runAbility", ColumnTypeBoolean),
        ColumnDefinition("involvement", ColumnTypeString)
    )).map { it as ExperimentState }

    @Test
    fun defaultsFillTheConfigUntilRemoteValuesAreLoaded() {
        DTDRemoteConfig.defaults = mapOf("color" to "red", "size" to 1)

        // Before remote values load, a default comes back with source Defaults and an unknown key
        // with source Empty.
        assertEquals(DTDRemoteConfigValue("red", DTDRemoteConfigSource.Defaults), DTDRemoteConfig.config["color"])
        assertEquals(DTDRemoteConfigValue("", DTDRemoteConfigSource.Empty), DTDRemoteConfig.config["missing"])
        assertFalse(DTDRemoteConfig.config.hasKey("missing"))
        // applyConfig with nothing loaded keeps the defaults with their own types, so size stays
        // the Int 1.
        DTDRemoteConfig.applyConfig()
        assertEquals(DTDRemoteConfigValue(1, DTDRemoteConfigSource.Defaults), DTDRemoteConfig.config["size"])
    }

    @Test
    fun waitingValuesAreCheckedAndOnlySetBeforeInitialization() {
        // 5.0 is accepted. -1.0 and 0.05 are below their minimums, so each is logged and ignored,
        // leaving 5.0 and the 10.0 from setUp.
        DTDRemoteConfig.remoteConfigWaiting = 5.0
        DTDRemoteConfig.remoteConfigWaiting = -1.0
        DTDRemoteConfig.groupDefinitionWaiting = 0.05
        assertEquals(5.0, DTDRemoteConfig.remoteConfigWaiting, 0.0)
        assertEquals(10.0, DTDRemoteConfig.groupDefinitionWaiting, 0.0)
        assertEquals(2, logs().count { it.contains("is less than the minimum") })

        // Once the SDK has started, both setters and cacheTestExperiment are refused with a log,
        // so only the earlier 5.0 differs from setUp's data.
        startSdk()
        DTDRemoteConfig.remoteConfigWaiting = 7.0
        DTDRemoteConfig.groupDefinitionWaiting = 7.0
        DTDRemoteConfig.cacheTestExperiment()
        assertEquals(Core.abTestInitialData.copy(remoteConfigWaiting = 5.0), Core.abTestInitialData)
        assertEquals(3, logs().count { it.contains("can't be") })
    }

    @Test
    fun remoteConfigAndExperimentsAreStoredForTheProjectAndUser() {
        startSdk()
        // The version and user properties are stored for the active project, and the A/B manager
        // sees version 3.
        service.applyRemoteConfig(AbConfig(3L, UserProperties("""{"level":2}"""), emptyList()))
        assertEquals(3L, service.getAbTestsProjectVersion())
        assertEquals(UserProperties("""{"level":2}"""), service.getUserProperties())
        assertEquals(3L, proxy.abTestManager!!.configVersion)

        val first = experiment(1L)
        val second = experiment(2L)
        // Each experiment is stored with one state row for the active user, and every state is
        // marked suitable.
        service.applyExperiments(listOf(first, second))
        assertEquals(listOf(first, second), storedExperiments())
        val userId = Core.analyticsProxy.stateManager.activeUser.idKey
        assertEquals(listOf(1L to userId, 2L to userId), storedStates().map { it.experimentId to it.userId })
        assertTrue(storedStates().all { it.isSuitable })

        // Applying a list without experiment 1 deletes it and its state.
        service.applyExperiments(listOf(experiment(2L)))
        assertEquals(listOf(second), storedExperiments())
        assertEquals(listOf(2L), storedStates().map { it.experimentId })
    }

    @Test
    fun storedConfigIsKeptPerProjectAndReadAtTheStart() {
        // Both applies happen while app-key-2 is active, so 4 overwrites 3 in its config and
        // app-key-1 keeps none.
        startSdk("app-key-1")
        startSdk("app-key-2")
        service.applyRemoteConfig(AbConfig(3L, UserProperties("{}"), emptyList()))
        service.applyRemoteConfig(AbConfig(4L, UserProperties("{}"), emptyList()))

        // At each start the manager reads the stored version of that project, or null when the
        // project has none.
        startSdk("app-key-2")
        assertEquals(4L, proxy.abTestManager!!.configVersion)
        startSdk("app-key-1")
        assertEquals(null, service.getAbTestsProjectVersion())
        assertEquals(null, proxy.abTestManager!!.configVersion)
    }

    @Test
    fun experimentStatesFollowExpiryRefusalAndInactiveUsers() {
        startSdk()
        // Experiment 1 has completionDate 1, which has passed, so it and its state are deleted.
        // The others have 0 and stay.
        service.applyExperiments(listOf(experiment(1L, completionDate = 1L), experiment(2L), experiment(3L)))
        service.deleteExpiredExperiments()
        assertEquals(listOf(2L, 3L), storedExperiments().map { it.experimentId })
        assertEquals(listOf(2L, 3L), storedStates().map { it.experimentId })

        // Refusing experiment 2 marks its state unsuitable and drops it from the manager's
        // suitable list.
        proxy.abTestManager!!.suitableExperiments = listOf(2L, 3L)
        service.markAsRefused(listOf(2L))
        assertEquals(listOf(false, true), storedStates().map { it.isSuitable })
        assertEquals(listOf(3L), proxy.abTestManager!!.suitableExperiments)

        // Deleting the active user's states clears the table; createExperimentState builds them
        // again for the stored experiments.
        service.deleteInactiveExperimentsState(listOf(Core.analyticsProxy.stateManager.activeUser.idKey))
        assertEquals(emptyList<ExperimentState>(), storedStates())
        service.createExperimentState()
        assertEquals(listOf(2L, 3L), storedStates().map { it.experimentId })
    }

    @Test
    fun experimentGroupValuesBecomeTheRemoteConfigUntilReset() {
        DTDRemoteConfig.defaults = mapOf("color" to "red", "size" to 1)
        startSdk()
        service.applyExperiments(listOf(experiment(1L)))

        // Group B's text values take the types of the defaults: blue stays text and 2 becomes the
        // Int 2, both with source Remote.
        assertTrue(proxy.userConfigService!!.toRemoteConfigParameters(AbTestMarker(1L, "B")))
        DTDRemoteConfig.applyConfig()
        assertEquals(DTDRemoteConfigValue("blue", DTDRemoteConfigSource.Remote), DTDRemoteConfig.config["color"])
        assertEquals(DTDRemoteConfigValue(2, DTDRemoteConfigSource.Remote), DTDRemoteConfig.config["size"])

        // resetConfig brings back the defaults and empties the user config.
        DTDRemoteConfig.resetConfig()
        assertEquals(DTDRemoteConfigValue("red", DTDRemoteConfigSource.Defaults), DTDRemoteConfig.config["color"])
        assertEquals(emptyMap<String, Any>(), proxy.userConfigService!!.getUserConfig())
    }

    @Test
    fun groupValuesWithoutADefaultAreSkipped() {
        startSdk()
        service.applyExperiments(listOf(experiment(1L, params = mapOf("color" to "blue", "speed" to "9"))))
        // With no defaults set, the call reports false.
        assertFalse(proxy.userConfigService!!.toRemoteConfigParameters(AbTestMarker(1L, "B")))

        DTDRemoteConfig.defaults = mapOf("color" to "red")
        // speed has no default, so it is skipped with a log. color is still taken, yet the call
        // reports false.
        assertFalse(proxy.userConfigService!!.toRemoteConfigParameters(AbTestMarker(1L, "B")))
        assertTrue(logs().any { it.contains("[speed] can't be cast") })
        assertEquals(mapOf<String, Any>("color" to "blue"), proxy.userConfigService!!.getUserConfig())

        DTDRemoteConfig.defaults = mapOf("color" to "red", "speed" to 1)
        // Group C isn't in the experiment's values, so the call reports false and color is set as
        // the assertion shows.
        assertFalse(proxy.userConfigService!!.toRemoteConfigParameters(AbTestMarker(1L, "C")))
        assertEquals(mapOf<String, Any>("color" to ""), proxy.userConfigService!!.getUserConfig())
    }
}
