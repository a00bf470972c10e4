/*
 * Holds one user's username, password and domain; equality compares all three values.
 */
package com.galritro.apac.common.authentication

data class UserAuthCredentials(val username: String, val password: String, val domain: String)
