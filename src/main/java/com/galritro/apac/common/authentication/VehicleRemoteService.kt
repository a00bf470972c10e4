/*
 * Retrofit calls for vehicles. Each sends the key in an apiKey header and returns a Call that does
 * nothing until it is executed or enqueued.
 */
package com.galritro.apac.common.authentication

import com.galritro.apac.common.vehicle.Vehicle
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface VehicleRemoteService {

    /**
     * Vehicles whose name or registration contains partialText, at most limit of them.
     */
    @GET("vehicles")
    fun lookupVehicles(
        @Query("search") partialText: String,
        @Query("limit") limit: Int,
        @Header("apiKey") apiKey: String
    ): Call<List<Vehicle>>

    /**
     * The id fills the {id} path segment, e.g. 42 requests vehicles/42.
     */
    @GET("vehicles/{id}")
    fun fetchVehicle(@Path("id") id: Long, @Header("apiKey") apiKey: String): Call<Vehicle>
}
