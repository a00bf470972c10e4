package com.galritro.apac.common.device

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.hardware.Camera
import android.os.Build

import com.galritro.apac.common.R
import com.galritro.apac.common.ivu.IVUMessage
import com.galritro.apac.common.ulmopro.UlmoUtils

import timber.log.Timber

const val REQUEST_PERMISSIONS = 0

/**
 * Sends an IVU command.
 */
fun sendIVUCommand(ctx: Context, message: IVUMessage) {
    // Only the non-Ulmo Pro path names a target package and may start in the foreground; the Ulmo
    // Pro path sends an implicit intent through a plain startService.
    if (!UlmoUtils.isRunningOnUlmoPro(ctx)) {
        val intent = Intent("com.galritro.ivu.action.SEND_MSG")
        intent.putExtra("ivu.request.extra", message.toJson().toString())
        startServiceNow(ctx, intent, "com.galritro.apac.shell")
    } else{
        Timber.d("Sending IVU request for Ulmo Pro")
        val intent = Intent("transtech.AF.Android.ivu.action.SEND_MSG")
        intent.putExtra("ivu.request.extra", message.toJson().toString())
        ctx.startService(intent)
    }
}

fun startServiceNow(ctx: Context, intent: Intent) {
    startServiceNow(ctx, intent, ctx.packageName)
}

/**
 * On O and later a service started this way must call startForeground soon after starting, or the
 * system stops the app. Setting the package keeps the intent explicit.
 */
fun startServiceNow(ctx: Context, intent: Intent, targetPackage: String = ctx.packageName) {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        intent.setPackage(targetPackage)
        ctx.startForegroundService(intent)
    } else {
        intent.setPackage(targetPackage)
        ctx.startService(intent)
    }
}


@JvmOverloads
fun checkAndStartServiceNow(context: Context, newAppAction: String, oldAppAction: String, targetPackage: String = context.packageName) {
    val isRunningOnUlmoPro = UlmoUtils.isRunningOnUlmoPro(context)

    // Ulmo Pro gets the old action with no package and no foreground start; other devices get the
    // new action aimed at targetPackage.
    val intent = Intent(if (isRunningOnUlmoPro) oldAppAction else newAppAction)

    if (isRunningOnUlmoPro) {
        context.startService(intent)
    } else {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setPackage(targetPackage)
            context.startForegroundService(intent)
        } else {
            intent.setPackage(targetPackage)
            context.startService(intent)
        }
    }
}

fun isCameraSupported(): Boolean {
    return try {
        // Opening claims the camera, so it is released at once or others cannot open it. A null
        // result, meaning no back-facing camera, and any exception both count as unsupported.
        val camera = Camera.open()
        if (camera == null) {
            false
        } else {
            camera.release()
            true
        }
    } catch (e: Exception) {
        Timber.e("Error checking for camera support")
        false
    }
}

fun getAppIcon(context: Context, packageName: String): Drawable {
    // Falls back from logo to icon to ic_block, so a drawable is always returned.
    if (packageName.isBlank()) {
        return context.resources.getDrawable(R.drawable.ic_block)
    }
    return try {
        context.packageManager.getApplicationLogo(packageName)
    } catch (e: Exception) {
        try {
            context.packageManager.getApplicationIcon(packageName)
        } catch (e: Exception) {
            context.resources.getDrawable(R.drawable.ic_block)
        }
    }
}
