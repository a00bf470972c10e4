/*
 * Single-method sink that CommsThread hands out for outbound messages.
 */
package com.galritro.apac.common.net

interface CommsPublisher {
    fun publish(msg: CommsMessage)
}
