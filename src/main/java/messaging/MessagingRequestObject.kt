/*
 * Declares MessagingRequestObject as an empty class without members.
 */
package messaging

class MessagingRequestObject
