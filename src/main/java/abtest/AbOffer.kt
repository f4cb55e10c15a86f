/*
 * Declares AbOffer as a class with no members, parameters or behavior.
 */
package abtest

class AbOffer
