/*
 * Declares AnalyticResponse as a class with no members or behavior.
 */
package response

class AnalyticResponse
