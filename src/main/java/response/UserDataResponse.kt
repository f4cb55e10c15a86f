/*
 * UserDataResponse is declared here as an empty class with no members.
 */
package response

class UserDataResponse
