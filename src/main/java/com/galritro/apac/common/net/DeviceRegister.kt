package com.galritro.apac.common.net

/**
 * Body of the device registration request.
 */
data class DeviceRegister(
    val imei: String,
    val code: String,
    val registeredAt: String,
    val companyId: String?,
    val region: String,
    val workOrder: String?
)
