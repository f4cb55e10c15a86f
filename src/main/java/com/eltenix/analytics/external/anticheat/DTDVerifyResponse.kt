/*
 * Declares DTDVerifyResponse as a class with no members or behavior.
 */
package com.eltenix.analytics.external.anticheat

class DTDVerifyResponse
