/*
 * Declares PeopleProxy as an empty class, holding no state or methods.
 */
package people

class PeopleProxy
