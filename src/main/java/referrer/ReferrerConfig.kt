/*
 * Holds the repository that ReferrerStateDispatcher uses to register close callbacks.
 */
package referrer

import playservice.PlayServiceRepository

internal class ReferrerConfig(
    val playServiceRepository: PlayServiceRepository
)
