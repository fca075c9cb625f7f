/*
 * Names each backend with the base URL SDKConfig uses by default.
 */
package de.bravelin.rooksdk.sdk.network

enum class Environment(internal val baseUrl: String) {
    DEV("https://dev.rooklogic.io"),
    STAGING("https://stg.rooklogic.io"),
    PRODUCTION("https://rooklogic.io")
}
