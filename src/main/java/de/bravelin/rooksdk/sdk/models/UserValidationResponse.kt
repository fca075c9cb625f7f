/*
 * Gson-mapped response whose payments field carries a list of plain strings.
 */
package de.bravelin.rooksdk.sdk.models

import com.google.gson.annotations.SerializedName

data class UserValidationResponse(
    @SerializedName("payments") val payments: List<String>,
)
