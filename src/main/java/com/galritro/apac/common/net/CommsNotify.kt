package com.galritro.apac.common.net

import org.json.JSONException

/**
 * Callbacks from CommsThread to the app's repository.
 */
interface CommsNotify {
    /**
     * Called on every successful connect with the publisher, before consuming starts.
     */
    fun onInit(p: CommsPublisher)

    /**
     * Returns whether registration was sent.
     */
    @Throws(JSONException::class)
    fun onConnect(sendReg: Boolean): Boolean

    fun onDisconnect()
    fun onMessage(msg: CommsMessage)
    fun requestRegistration()
    /**
     * The default empty list lets callers leave out external services.
     */
    fun requestConfig(externalServices: ArrayList<String> = arrayListOf())
    fun requestConfigOnRequestedService(serviceCode: String, externalServices: ArrayList<String>)
}
