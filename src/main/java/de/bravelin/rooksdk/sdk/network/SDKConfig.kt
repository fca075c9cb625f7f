package de.bravelin.rooksdk.sdk.network

object SDKConfig {
    var environment = Environment.PRODUCTION
        private set

    /**
     * Call this before any network use, because NetworkClient reads the environment only once.
     */
    fun initialize(env: Environment) {
        environment = env
    }

    /**
     * The system property rook.baseUrl, when set, points the client at another backend.
     */
    val baseUrl: String
        get() = System.getProperty("rook.baseUrl") ?: environment.baseUrl

}
