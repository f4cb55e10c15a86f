/*
 * Declares AntiCheatLogic as a class with no members or behavior.
 */
package anticheat

class AntiCheatLogic
