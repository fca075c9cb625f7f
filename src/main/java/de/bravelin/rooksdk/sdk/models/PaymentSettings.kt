/*
 * Pairs a token with a numeric order id as a serializable value.
 */
package de.bravelin.rooksdk.sdk.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both the kotlinx and Gson annotations map orderId to the "order_id" key, so either library uses
 * that JSON name.
 */
@Serializable
data class PaymentSettings(
    val token: String,
    @SerialName("order_id")
    @SerializedName("order_id")
    val orderId: Long
)
