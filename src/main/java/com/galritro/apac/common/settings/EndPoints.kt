package com.galritro.apac.common.settings

import com.galritro.apac.common.net.CommsConstants

object EndPoints {

    /**
     * Base URL (ending in "/") of the NextGen REST API for an environment and region. The system
     * property "galritro.nextgen.endpoint" replaces it, e.g. to point a run at a local server.
     */
    @JvmStatic
    fun getNextGenEndPoint(env: String, region: String): String =
        System.getProperty("galritro.nextgen.endpoint")
            ?: "https://nextgen-${region.lowercase()}.${if (env == "production") "" else "$env."}${CommsConstants.API_REFERRER}/"
}
