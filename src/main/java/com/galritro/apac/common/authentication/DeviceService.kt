package com.galritro.apac.common.authentication

import com.galritro.apac.common.net.DeviceRegister
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Relative path, resolved against the base URL of the Retrofit instance that builds the service.
 */
interface DeviceService {

    /**
     * The reply body is read as plain text, the message shown for the result.
     */
    @POST("devices")
    fun register(@Body body: DeviceRegister): Call<ResponseBody>
}
