/*
 * AnalyticReport is declared here as an empty class without members.
 */
package report

class AnalyticReport
