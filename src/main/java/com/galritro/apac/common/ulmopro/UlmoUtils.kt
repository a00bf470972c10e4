/*
 * Tells whether the shell package is installed on the device, and reads two IAP-scoped settings
 * from the config store for a given environment.
 */
package com.galritro.apac.common.ulmopro

import android.content.Context
import android.content.pm.PackageManager
import com.galritro.apac.common.db.CommonDatabase

/**
 * Ulmo Pro devices run the AF shell; their IAP settings reach this app's config store.
 */
object UlmoUtils {
    private const val SHELL_PACKAGE = "transtech.AF.Android.Shell"
    private const val SCOPE = "IAP"

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * becomes false.
     */
    fun isRunningOnUlmoPro(ctx: Context): Boolean = try {
        ctx.packageManager.getPackageInfo(SHELL_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun ivuId(ctx: Context, env: String): String? =
        CommonDatabase.get(ctx).configDao().findConfig(env, SCOPE, "ivu.id")?.value

    /**
     * A missing row, and any value other than "true" in any letter case, both give false.
     */
    fun isPanEnabled(ctx: Context, env: String): Boolean =
        CommonDatabase.get(ctx).configDao().findConfig(env, SCOPE, "pan.enabled")?.value?.toBoolean() ?: false
}
