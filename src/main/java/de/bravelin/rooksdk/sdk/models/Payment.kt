/*
 * Serializable payment record: method, optional settings and a status code.
 */
package de.bravelin.rooksdk.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class Payment(
    val method: PaymentMethod,
    val settings: PaymentSettings?,
    val statusCode: PaymentStatusCode,
)
