package com.galritro.apac.common.region

import retrofit2.Call
import retrofit2.http.GET

/**
 * Looks up the country of the device's public IP address.
 */
interface IPLocationService {

    /**
     * The path is relative to the base URL. country_name is null when the reply lacks it.
     */
    @GET("json/")
    fun ipLocation(): Call<IPLocation>
}

/**
 * Field names follow the JSON reply.
 */
data class IPLocation(val country_name: String?)
