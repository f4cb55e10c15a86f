/*
 * Declares an empty interface; InitializeTask accepts an instance as an optional listener.
 */
package com.eltenix.analytics.external.abtest

interface DTDRemoteConfigListener
