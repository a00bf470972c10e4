package com.galritro.apac.common.user

import java.util.Date

/**
 * A driver as returned by login and stored as JSON in the account's "user.data".
 */
class User {
    var id: Long = 0
    var firstName: String? = null
    var lastName: String? = null
    var externalPin: String? = null
    var licenceState: String? = null
    /**
     * Defaults to the moment the object is made, not to zero.
     */
    var lastLoginTime: Date = Date()
    var isLoggedIn: Boolean = false
    /**
     * Null until a login response supplies it.
     */
    var auth: Auth? = null

    class Auth {
        var token: String? = null
    }
}
