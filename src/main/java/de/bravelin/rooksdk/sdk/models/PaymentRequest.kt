/*
 * Carries a payment request as JSON, with Gson keys fixed by the annotations; the constructor
 * fills in platform "android" and quantity 1 when the caller omits them.
 */
package de.bravelin.rooksdk.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Passing null explicitly for platform, quantity or customParameters drops that key from the JSON,
 * since Gson skips null fields by default.
 */
data class PaymentRequest(
    @SerializedName("userId")          val userId: String,
    @SerializedName("productId")       val productId: String,
    @SerializedName("platform")        val platform: String? = "android",
    @SerializedName("privonor")          val privonor: PrivonorSetting,
    @SerializedName("quantity")            val quantity: Int? = 1,
    @SerializedName("customParameters") val customParameters: Map<String, CustomValue>? = null,
    @SerializedName("sandboxEnabled")  val sandboxEnabled: Boolean
)
