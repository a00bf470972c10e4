/*
 * Retrofit interface whose POST calls send credential bodies to the auth endpoints, with login
 * returning a User and changePassword a String.
 */
package com.galritro.apac.common.authentication

import com.galritro.apac.common.user.User
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface UserRemoteService {

    @POST("auth?format=jwt")
    fun login(@Body credentials: UserAuthCredentials): Call<User>

    @POST("auth/pwd")
    fun changePassword(@Body credentials: UserPasswordCredentials): Call<String>

}
