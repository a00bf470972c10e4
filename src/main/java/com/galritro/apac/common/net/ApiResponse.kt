package com.galritro.apac.common.net

/**
 * Payload that API calls return.
 */
data class ApiResponse(
	var responseCode: CommsConstants.ApiResponseCodes?,
	var responseObject: Any?,

	/**
	 * HTTP status code of the call, such as 400 or 503, if any
	 */
	var httpResponseCode: Int? = null,

	/**
	 * Upper bound to the number of failed attempts allowed.
	 */
	var maxAttempts: Int = 0,
	
	/**
	 * Which of the [maxAttempts] this was.
	 *
	 * .. 1 for first, 2 for second, etc.
	 */
	var failedAttempts: Int = 0
)
