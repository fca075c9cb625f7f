package de.bravelin.rooksdk.sdk.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
enum class PaymentMethod {
    /**
     * SerializedName affects Gson only; kotlinx.serialization still uses the name PRIVONOR.
     */
    @SerializedName("Privonor")
    PRIVONOR
}
