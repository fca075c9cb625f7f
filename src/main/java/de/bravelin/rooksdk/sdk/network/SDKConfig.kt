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

    val baseUrl: String
        get() = environment.baseUrl

}
