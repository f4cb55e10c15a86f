/*
 * An event gives its code and its content as JSON text.
 */
package tracking

internal interface Event {
    val code: String
    val json: String
}
