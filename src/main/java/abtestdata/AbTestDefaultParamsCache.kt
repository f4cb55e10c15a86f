package abtestdata

/**
 * The remote config defaults the app set; remote values are typed after them.
 */
internal class AbTestDefaultParamsCache {
    var params: Map<String, Any> = emptyMap()
        private set

    fun updateValues(values: Map<String, Any>) {
        params = values.toMap()
    }
}
