/*
 * PeopleParameter is declared here as an empty class without members.
 */
package people

class PeopleParameter
