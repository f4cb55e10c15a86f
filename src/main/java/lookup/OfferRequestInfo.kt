/*
 * Declares OfferRequestInfo as an empty class with no members.
 */
package lookup

class OfferRequestInfo
