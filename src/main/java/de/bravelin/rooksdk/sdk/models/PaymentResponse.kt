/*
 * Wraps a list of Payment objects as one kotlinx-serializable value.
 */
package de.bravelin.rooksdk.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class PaymentResponse(
    val payments: List<Payment>
)
