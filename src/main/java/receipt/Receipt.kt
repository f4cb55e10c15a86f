/*
 * Declares Receipt as a class with no members or state.
 */
package receipt

class Receipt
