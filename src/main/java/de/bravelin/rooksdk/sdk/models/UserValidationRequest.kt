/*
 * Gson-mapped request pairing a numeric appId with a string userId; customParameters defaults to
 * null, which Gson omits unless serializeNulls is enabled.
 */
package de.bravelin.rooksdk.sdk.models

import com.google.gson.annotations.SerializedName

data class UserValidationRequest(
    @SerializedName("appId") val appId: Int,
    @SerializedName("userId") val userId: String,
    @SerializedName("customParameters") val customParameters: Map<String, CustomValue>? = null,
)
