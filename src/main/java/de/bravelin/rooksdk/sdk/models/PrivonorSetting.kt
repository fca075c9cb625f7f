/*
 * Holds project, merchant and login-project identifiers for kotlinx serialization; only appId is
 * mutable and optional.
 */
package de.bravelin.rooksdk.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class PrivonorSetting(
    val projectId: Int,
    val merchantId: Int,
    val loginProjectId: String,
    var appId: String? = null,
)
