/*
 * Names the two backend targets; RookSdk.init maps each onto a network Environment.
 */
package de.bravelin.rooksdk.sdk

enum class RookEnvironment {
    STAGING,
    PRODUCTION,
}
