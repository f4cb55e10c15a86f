/*
 * Declares LevelResource as a class with no members or state.
 */
package resources

class LevelResource
