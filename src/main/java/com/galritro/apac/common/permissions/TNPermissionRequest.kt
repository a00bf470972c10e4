/*
 * Wraps a permission name. It checks which of several permissions are still missing and asks the
 * user for those through the activity's result registry. The success action runs only when every
 * requested permission comes back granted.
 */
package com.galritro.apac.common.permissions

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * A runtime permission the app needs, e.g. TNPermissionRequest(Manifest.permission.CAMERA).
 */
class TNPermissionRequest(val permission: String) {

    companion object {
        /**
         * Requests the permissions not yet granted and runs runnableOnSuccess once all are granted.
         */
        fun requestAppPermissions(activity: ComponentActivity, vararg permissions: TNPermissionRequest, runnableOnSuccess: Runnable) {
            val missing = permissions.map { it.permission }
                .filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isEmpty()) {
                runnableOnSuccess.run()
                return
            }
            // lateinit lets the result callback reach its own launcher, so it can unregister after
            // the first result.
            lateinit var launcher: ActivityResultLauncher<Array<String>>
            launcher = activity.activityResultRegistry.register(
                "TNPermissionRequest", ActivityResultContracts.RequestMultiplePermissions()
            ) { results ->
                launcher.unregister()
                // If any permission is denied, nothing runs; this function has no failure
                // callback.
                if (results.values.all { it }) runnableOnSuccess.run()
            }
            launcher.launch(missing.toTypedArray())
        }
    }
}
