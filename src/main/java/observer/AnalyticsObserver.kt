/*
 * Declares AnalyticsObserver as a class with no members or behavior.
 */
package observer

class AnalyticsObserver
