/*
 * Declares MessagingConfig as a class with no members or state.
 */
package messaging

class MessagingConfig
