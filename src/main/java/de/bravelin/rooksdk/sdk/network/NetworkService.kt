/*
 * Declares the SDK's two POST endpoints, whose request objects go out as JSON bodies and whose
 * replies are parsed into the matching response types.
 */
package de.bravelin.rooksdk.sdk.network

import de.bravelin.rooksdk.sdk.models.PaymentRequest
import de.bravelin.rooksdk.sdk.models.PaymentResponse
import de.bravelin.rooksdk.sdk.models.UserValidationRequest
import de.bravelin.rooksdk.sdk.models.UserValidationResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

internal interface NetworkService {
    /**
     * The path is relative, so it resolves under whichever base URL SDKConfig supplied.
     */
    @POST("user-payments")
    @Headers("Content-Type: application/json")
    fun createPayment(
        @Body paymentRequest: PaymentRequest
    ): Call<PaymentResponse>

    @POST("user-validation")
    @Headers("Content-Type: application/json")
    fun validateUser(
        @Body userValidationRequest: UserValidationRequest
    ): Call<UserValidationResponse>
}
