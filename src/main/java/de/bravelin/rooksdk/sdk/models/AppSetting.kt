/*
 * Serializable app settings pairing a PrivonorSetting with an integer app id.
 */
package de.bravelin.rooksdk.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class AppSetting(
    val privonor: PrivonorSetting,
    val appId: Int,
)
