/*
 * Builds the one Retrofit instance the SDK's services share, with an OkHttp client using 30-second
 * connect and read timeouts and a Gson converter that handles CustomValue. The base URL and the
 * logging choice are read from SDKConfig when this object first initializes. SDKConfig.initialize
 * must therefore run before NetworkClient is first used, because later changes are ignored.
 */
package de.bravelin.rooksdk.sdk.network

import com.google.gson.GsonBuilder
import de.bravelin.rooksdk.sdk.models.CustomValue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object NetworkClient {

    private val client by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)

        // Full request/response logging outside production only
        if (SDKConfig.environment != Environment.PRODUCTION) {
            val logging = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
            }
            builder.addInterceptor(logging)
        }
        builder.build()
    }

    /**
     * CustomValue gets both its serializer and its deserializer, so request and response JSON use
     * its custom form.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(CustomValue::class.java, CustomValue.CustomValueSerializer())
        .registerTypeAdapter(CustomValue::class.java, CustomValue.CustomValueDeserializer())
        .create()

    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(SDKConfig.baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
}
