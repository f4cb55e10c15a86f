package referrer

/**
 * Hears that the referrer connection was closed after a failed outcome.
 */
internal interface CloseCallback {
    fun onServiceUnavailableClose()
    fun onDeveloperErrorClose()
}
