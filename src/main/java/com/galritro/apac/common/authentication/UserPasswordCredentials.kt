/*
 * Holds a username, the old and new password, and the domain, compared by value.
 */
package com.galritro.apac.common.authentication

data class UserPasswordCredentials(
    val username: String,
    val oldPassword: String,
    val newPassword: String,
    val domain: String
)
