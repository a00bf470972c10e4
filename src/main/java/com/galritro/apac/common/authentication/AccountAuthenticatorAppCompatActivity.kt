package com.galritro.apac.common.authentication

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * AccountAuthenticatorActivity on AppCompat: the result set with setAccountAuthenticatorResult is
 * returned to the authenticator response in finish(), or the request is reported as cancelled.
 */
open class AccountAuthenticatorAppCompatActivity : AppCompatActivity() {
    private var authenticatorResponse: AccountAuthenticatorResponse? = null
    private var resultBundle: Bundle? = null

    fun setAccountAuthenticatorResult(result: Bundle?) {
        resultBundle = result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the activity was not started with an authenticator response; finish() then
        // reports nothing.
        authenticatorResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        // Tells the caller the request is still in progress, so it waits for finish().
        authenticatorResponse?.onRequestContinued()
    }

    override fun finish() {
        authenticatorResponse?.let {
            val result = resultBundle
            if (result != null) it.onResult(result) else it.onError(AccountManager.ERROR_CODE_CANCELED, "canceled")
            // Cleared so a second finish() does not answer the same response again.
            authenticatorResponse = null
        }
        super.finish()
    }
}
