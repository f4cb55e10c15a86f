/*
 * Declares GooglePurchase as a class with no members or behavior.
 */
package billing

class GooglePurchase
