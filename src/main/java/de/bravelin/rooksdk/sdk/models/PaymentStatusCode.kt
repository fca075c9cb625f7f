/*
 * Holds a numeric code with its message text as a serializable value.
 */
package de.bravelin.rooksdk.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class PaymentStatusCode(
    val code: Int,
    val message: String
)
