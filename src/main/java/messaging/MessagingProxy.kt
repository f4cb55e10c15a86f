/*
 * MessagingProxy is declared here with no members or state.
 */
package messaging

class MessagingProxy
