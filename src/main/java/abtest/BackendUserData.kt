/*
 * Declares BackendUserData as a class with no members or behavior.
 */
package abtest

class BackendUserData
