package com.galritro.apac.common.net

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object TNNetworkServiceGenerator {

    /**
     * Builds a Retrofit service with Gson bodies. A token is sent as "Authorization: Bearer …" on
     * every request; timeout (seconds) applies to connect, read and write.
     */
    fun <S> createService(serviceClass: Class<S>, baseUrl: String, token: String? = null, timeout: Long = 30L): S {
        // A new client is built per service, so each one has its own timeouts and token.
        val client = OkHttpClient.Builder()
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .writeTimeout(timeout, TimeUnit.SECONDS)
        if (token != null) {
            // header() replaces any Authorization header the request already carries.
            client.addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
            }
        }
        // Retrofit rejects a baseUrl that does not end in "/".
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(serviceClass)
    }
}
