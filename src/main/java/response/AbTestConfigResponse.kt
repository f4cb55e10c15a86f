/*
 * AbTestConfigResponse is declared here as an empty class without members.
 */
package response

class AbTestConfigResponse
