/*
 * Implements AbTestProxy by keeping a copy of the user config read from the user config service.
 * Until InitializeTask assigns the service fields, load stores an empty map and reset only clears
 * the copy.
 */
package abtest

import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.services.abtests.IAbTestRemoteConfigService
import com.eltenix.analytics.internal.services.abtests.IUserConfigService

/**
 * Holds the A/B parts that InitializeTask built; before that it loads nothing.
 */
internal class AbTestProxyImpl : AbTestProxy {
    var abTestManager: IAbTestManager? = null
    var abTestRemoteConfigService: IAbTestRemoteConfigService? = null
    var userConfigService: IUserConfigService? = null
    private var config: Map<String, Any> = emptyMap()

    override fun load() {
        // A null service leaves config as an empty map instead of failing.
        config = userConfigService?.getUserConfig() ?: emptyMap()
    }

    override fun getConfig(): Map<String, Any> = config

    override fun reset() {
        config = emptyMap()
        userConfigService?.clearRemoteConfigParameters()
    }
}
