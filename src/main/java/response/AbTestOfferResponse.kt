/*
 * Declares AbTestOfferResponse as an empty class, holding no state or methods.
 */
package response

class AbTestOfferResponse
