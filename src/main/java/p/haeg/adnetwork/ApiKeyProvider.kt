package p.haeg.adnetwork

/** The API key that the host app gave the SDK's start. */
internal object ApiKeyProvider {

    private var apiKey = ""

    fun getApiKey(): String = apiKey

    fun setApiKey(key: String) {
        apiKey = key
    }
}
