package abtest

internal interface AbTestProxy {
    /**
     * Takes the user's current remote config.
     */
    fun load()

    /**
     * What load took; empty when nothing was loaded.
     */
    fun getConfig(): Map<String, Any>
    fun reset()
}
