/*
 * Declares DTDAnalyticsConfiguration as a class with no members; InitializeTask receives one.
 */
package com.eltenix.analytics.external.analytics

class DTDAnalyticsConfiguration
