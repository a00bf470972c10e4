/*
 * Sends the remote user, vehicle and device calls. Each method builds a Retrofit service for the
 * given environment and region, enqueues one asynchronous call, and returns a LiveData at once.
 * Callers observe that LiveData, which gets a value only when the request completes or fails.
 * Login maps its HTTP outcome into an ApiResponse inline; the other methods hand a fresh
 * ApiResponse or the LiveData to separate callback classes. registerDevice reads this repo's env
 * field instead of a parameter, so that field must be set before it is called.
 */
package com.galritro.apac.common.login.repo

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galritro.apac.common.authentication.DeviceService
import com.galritro.apac.common.authentication.UserAuthCredentials
import com.galritro.apac.common.authentication.UserPasswordCredentials
import com.galritro.apac.common.authentication.UserRemoteService
import com.galritro.apac.common.authentication.VehicleRemoteService
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.net.DeviceRegister
import com.galritro.apac.common.net.TNNetworkServiceGenerator
import com.galritro.apac.common.settings.EndPoints
import com.galritro.apac.common.user.User

import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class TNUserRepo {
    /**
     * Only registerDevice reads this field; in every other method the env parameter hides it.
     */
    var env: String = ""
    /**
     * Posted by registerDevice; message has a default, so a result can be built from the success
     * flag alone.
     */
    data class DeviceRegisterResult(val message: String = "" , val success: Boolean)

    fun loginUser(
        username: String,
        password: String,
        env: String,
        region: String
    ): LiveData<ApiResponse> {
        /**
         * Starts with no value, so observers see nothing until a callback posts.
         */
        val loginData: MutableLiveData<ApiResponse> = MutableLiveData()
        val apiService =
            TNNetworkServiceGenerator.createService(
                UserRemoteService::class.java,
                EndPoints.getNextGenEndPoint(env, region)
            )
        val login =
            apiService.login(UserAuthCredentials(username, password, "fleetvendor.example"))

        /**
         * One ApiResponse per call, with both fields null at first, filled by whichever callback
         * branch runs.
         */
        val apiResponse = ApiResponse(null, null)
        login.enqueue(
            object : Callback<User> {
                override fun onResponse(call: Call<User>, response: Response<User>) {
                    // A non-null body counts as success whatever the status code; the code is only
                    // checked when the body is missing.
                    val user = response.body()
                    if (user != null) {
                        Timber.d("User Returned: $user")
                        Timber.d(user.licenceState)

                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.SUCCESS
                        apiResponse.responseObject = response.body()
                        // postValue may be called from any thread and delivers the value to
                        // observers on the main thread.
                        loginData.postValue(apiResponse)
                    } else {
                        // With no body, 200 gives EMPTY_RESPONSE, 401 gives UNAUTHORIZED plus
                        // attempt counts from the error body, and any other code, for example 500,
                        // gives COMMS_ERROR.
                        if (response.code() == 200) {
                            Timber.e("no user was returned")
                            apiResponse.responseCode = CommsConstants.ApiResponseCodes.EMPTY_RESPONSE
                            loginData.postValue(apiResponse)
                        } else if (response.code() == 401) {
                            Timber.e("no user was returned")
                            apiResponse.responseCode = CommsConstants.ApiResponseCodes.UNAUTHORIZED
                            /*** Retrieving the error body from response **/
                            val jsonObject = try { JSONObject(response.errorBody()!!.charStream().readText()) } catch (e: JSONException) { JSONObject() }
                            // optInt gives 0 for a missing key, so both counts read 0 if the error
                            // body leaves them out or is empty or not JSON.
                            apiResponse.failedAttempts = jsonObject.optInt("failedAttempts")
                            apiResponse.maxAttempts = jsonObject.optInt("maxAttempts")
                            loginData.postValue(apiResponse)
                        } else {
                            Timber.e("Error Response Code: ${response.code()}")
                            apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                            loginData.postValue(apiResponse)
                        }
                    }
                }

                // Failures with no HTTP response end here and are reported the same way as an
                // unexpected status code.
                override fun onFailure(call: Call<User>, t: Throwable) {
                    Timber.e("Error - $t")
                    apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                    loginData.postValue(apiResponse)
                }
            }
        )
        return loginData
    }

    fun changeUserPassword(
        username: String,
        oldPassword: String,
        newPassword: String,
        token: String,
        env: String,
        region: String
    ): LiveData<ApiResponse> {

        val loginViewModelData: MutableLiveData<ApiResponse> = MutableLiveData()
        // The token goes to the service generator here, unlike in login, which has no token yet.
        val service = TNNetworkServiceGenerator.createService(
            UserRemoteService::class.java,
            EndPoints.getNextGenEndPoint(env, region),
            token
        )
        val changePassword =
            service.changePassword(UserPasswordCredentials(username, oldPassword, newPassword, "fleetvendor.example"))
        val apiResponse = ApiResponse(null, null)
        // ChangeUserPasswordCallback gets both the empty response and the LiveData, so it sets the
        // fields and posts.
        changePassword.enqueue(ChangeUserPasswordCallback(apiResponse, loginViewModelData))
        return loginViewModelData
    }

    fun lookupVehicles(partialText: String, apiKey: String, env: String, region: String): LiveData<ApiResponse> {

        val loginViewModelData: MutableLiveData<ApiResponse> = MutableLiveData()
        val service = TNNetworkServiceGenerator.createService(
            VehicleRemoteService::class.java,
                EndPoints.getNextGenEndPoint(env, region)
        )
        val lookupVehicles =
            service.lookupVehicles(partialText, 20, apiKey)
        val apiResponse = ApiResponse(null, null)
        // Same pattern as changeUserPassword: a separate callback class fills and posts the
        // result.
        lookupVehicles.enqueue(LookupVehiclesCallback(apiResponse, loginViewModelData))
        return loginViewModelData
    }

    fun fetchVehicle(id: Long, apiKey: String, env: String, region: String): LiveData<ApiResponse> {

        val loginViewModelData: MutableLiveData<ApiResponse> = MutableLiveData()
        val service = TNNetworkServiceGenerator.createService(
            VehicleRemoteService::class.java,
            EndPoints.getNextGenEndPoint(env, region)
        )
        val fetchVehicle = service.fetchVehicle(id, apiKey)
        val apiResponse = ApiResponse(null, null)
        fetchVehicle.enqueue(FetchVehicleCallback(apiResponse, loginViewModelData))
        return loginViewModelData
    }

    fun registerDevice(
        code: String,
        region: String,
        imei: String,
        companyId: String? = null,
        workOrder: String? = null): LiveData<DeviceRegisterResult> {

        val registerViewModelData: MutableLiveData<DeviceRegisterResult> = MutableLiveData()
        val service = TNNetworkServiceGenerator.createService(
            DeviceService::class.java,
            EndPoints.getNextGenEndPoint(env, region)
        )
        // The request is stamped with the current device time as a string; companyId and workOrder
        // stay null when the caller leaves them out.
        val register =
            service.register(
                DeviceRegister(
                    imei,
                    code,
                    DateTime.now().toString(),
                    companyId,
                    region,
                    workOrder,
                )
            )
        // The callback gets only the LiveData, so it builds the DeviceRegisterResult itself.
        register.enqueue(RegisterDeviceCallback(registerViewModelData))

        return registerViewModelData
    }
}
