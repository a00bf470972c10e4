/*
 * Retrofit callbacks that turn the outcome of a call into one LiveData post. ApiResponseCallback
 * writes the HTTP code, the body and a classified result code into the ApiResponse it was given,
 * then posts that same object. The three typed subclasses only fix the body type.
 * RegisterDeviceCallback instead builds a DeviceRegisterResult from the reply text and the success
 * flag. Because postValue is used, observers get the result on the main thread, and quick
 * successive posts may merge into one.
 */
package com.galritro.apac.common.login.repo

import androidx.lifecycle.MutableLiveData
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.vehicle.Vehicle
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * Fills apiResponse with the outcome and body of the call, then posts it once.
 */
open class ApiResponseCallback<T>(
    private val apiResponse: ApiResponse,
    private val data: MutableLiveData<ApiResponse>
) : Callback<T> {

    override fun onResponse(call: Call<T>, response: Response<T>) {
        apiResponse.httpResponseCode = response.code()
        // Retrofit leaves body() null for non-2xx replies, so here an error reply stores null.
        apiResponse.responseObject = response.body()
        // The checks run in order, so any body counts as SUCCESS. A 2xx reply without a body, such
        // as 204, gives EMPTY_RESPONSE. Otherwise 401 and 409 are mapped, and any other code, such
        // as 500, gives COMMS_ERROR.
        apiResponse.responseCode = when {
            response.body() != null -> CommsConstants.ApiResponseCodes.SUCCESS
            response.isSuccessful -> CommsConstants.ApiResponseCodes.EMPTY_RESPONSE
            response.code() == 401 -> CommsConstants.ApiResponseCodes.UNAUTHORIZED
            response.code() == 409 -> CommsConstants.ApiResponseCodes.CONFLICT
            else -> CommsConstants.ApiResponseCodes.COMMS_ERROR
        }
        // The posted object is the same instance passed in, so observers read the fields just set.
        data.postValue(apiResponse)
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        Timber.e("Error - $t")
        // On a transport failure, httpResponseCode and responseObject keep whatever they held
        // before; only responseCode changes.
        apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
        data.postValue(apiResponse)
    }
}

class ChangeUserPasswordCallback(apiResponse: ApiResponse, data: MutableLiveData<ApiResponse>) :
    ApiResponseCallback<String>(apiResponse, data)

class LookupVehiclesCallback(apiResponse: ApiResponse, data: MutableLiveData<ApiResponse>) :
    ApiResponseCallback<List<Vehicle>>(apiResponse, data)

class FetchVehicleCallback(apiResponse: ApiResponse, data: MutableLiveData<ApiResponse>) :
    ApiResponseCallback<Vehicle>(apiResponse, data)

/**
 * Posts whether the device was registered, with the reply text (or the failure) as the message.
 */
class RegisterDeviceCallback(private val data: MutableLiveData<TNUserRepo.DeviceRegisterResult>) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // A 2xx reply reads the body text and any other reply reads the error body. A missing body
        // gives an empty message.
        val message = (if (response.isSuccessful) response.body() else response.errorBody())?.string().orEmpty()
        data.postValue(TNUserRepo.DeviceRegisterResult(message, response.isSuccessful))
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Timber.e("Error - $t")
        // A throwable without a message posts an empty string with success false.
        data.postValue(TNUserRepo.DeviceRegisterResult(t.message.orEmpty(), false))
    }
}
