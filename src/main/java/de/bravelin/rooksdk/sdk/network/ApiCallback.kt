/*
 * Sorts each Retrofit result into one subclass hook: onSuccess for a 2xx response with a body,
 * onError for an empty or failing response, and onException when no response arrived.
 */
package de.bravelin.rooksdk.sdk.network

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class ApiCallback<T>: Callback<T> {
    override fun onResponse(
        call: Call<T>,
        response: Response<T>
    ) {
        if (response.isSuccessful) {
            val data = response.body()
            // A 2xx response can still have no body, such as a 204, so onSuccess never receives
            // null.
            if (data != null) {
                onSuccess(data)
            } else {
                onError("Empty body", response.code())
            }
        } else {
            val errorBodyString = response.errorBody()?.string() ?: "Unknown error"
            onError(errorBodyString, response.code())
        }
    }

    override fun onFailure(
        call: Call<T>,
        t: Throwable
    ) {
        Log.e("API", "Failure: ${t.message}", t)
        onException(t)
    }

    abstract fun onSuccess(data: T)
    abstract fun onError(message: String, code: Int? = null)
    abstract fun onException(t: Throwable)
}
