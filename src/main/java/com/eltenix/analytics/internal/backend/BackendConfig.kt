/*
 * Declares BackendConfig as a class with no members or behavior.
 */
package com.eltenix.analytics.internal.backend

class BackendConfig
