/*
 * Lists where a DTDRemoteConfigValue came from: Defaults, Remote or Empty.
 */
package com.eltenix.analytics.external.abtest

enum class DTDRemoteConfigSource {
    Defaults, Remote, Empty
}
