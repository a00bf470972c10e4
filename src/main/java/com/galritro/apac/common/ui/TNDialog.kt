package com.galritro.apac.common.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager

/**
 * Shows a non-cancelable dialog with a spinner and the message; close it with hideLoadingDialog.
 */
fun showLoadingDialog(ctx: Context, msg: String): Dialog =
    AlertDialog.Builder(ctx).setMessage(msg).setView(ProgressBar(ctx)).setCancelable(false).show()

fun Activity.showLoadingDialog(msg: String): Dialog = showLoadingDialog(this, msg)

/**
 * Dismisses the dialog if it is still showing (then toasts successMsg, if any) and runs the runnable.
 */
@JvmOverloads
fun hideLoadingDialog(dialog: Dialog?, runnable: Runnable? = null, successMsg: String? = null) {
    // Only a showing dialog is dismissed. The runnable runs either way, even for a null dialog.
    if (dialog?.isShowing == true) {
        dialog.dismiss()
        // The toast uses the application context rather than the dialog's.
        successMsg?.let { showToast(dialog.context.applicationContext, it) }
    }
    runnable?.run()
}

/**
 * A message with one button; onDismiss runs however the dialog is closed.
 */
@JvmOverloads
fun showMsgDialog(
    ctx: Context,
    title: String,
    msg: String,
    buttonText: String = ctx.getString(R.string.ok),
    onDismiss: Runnable? = null
) {
    // The dialog is cancelable, so onDismiss also runs after back or an outside touch, not only
    // after the button.
    AlertDialog.Builder(ctx).setTitle(title).setMessage(msg)
        .setPositiveButton(buttonText, null)
        .setOnDismissListener { onDismiss?.run() }
        .show()
}

fun Activity.showMsgDialog(title: String, msg: String) = showMsgDialog(this, title, msg)

/**
 * rightText is the positive (right) button, running runnableOnRight; leftText is the negative (left)
 * one, running runnableOnLeft. runnableOnCancel runs when the dialog is cancelled with neither.
 */
fun showConfirmDialog(
    ctx: Context,
    title: String,
    message: String,
    rightText: String = ctx.getString(R.string._yes),
    leftText: String = ctx.getString(R.string._no),
    runnableOnLeft: Runnable? = null,
    runnableOnRight: Runnable? = null,
    runnableOnCancel: Runnable? = null,
    iconResId: Int = 0
) {
    // An iconResId of 0 shows no icon. The cancel action runs on back or an outside touch, never
    // after a button.
    AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setIcon(iconResId)
        .setPositiveButton(rightText) { _, _ -> runnableOnRight?.run() }
        .setNegativeButton(leftText) { _, _ -> runnableOnLeft?.run() }
        .setOnCancelListener { runnableOnCancel?.run() }
        .show()
}

fun Activity.showConfirmDialog(message: String, action: Runnable) =
    showConfirmDialog(this, getString(R.string.confirmation), message, runnableOnRight = action)

/**
 * Shows the view in a dialog. The right (positive) button runs runnableOnRight and closes the dialog
 * only when isDismissOnAction is true; the left button, shown only with leftText, runs runnableOnLeft.
 */
fun showCustomViewDialog(
    ctx: Context,
    title: String,
    view: View,
    rightText: String,
    leftText: String? = null,
    runnableOnRight: Runnable? = null,
    runnableOnLeft: Runnable? = null,
    isDismissOnAction: Boolean = true,
    iconResId: Int = 0,
    isScrollable: Boolean = false
): Dialog {
    // The view is added to a new ScrollView, so it must not already have a parent.
    val content = if (isScrollable) ScrollView(ctx).apply { addView(view) } else view
    val builder = AlertDialog.Builder(ctx).setTitle(title).setView(content).setIcon(iconResId)
        .setPositiveButton(rightText, null)
    // Without leftText there is no left button and runnableOnLeft never runs.
    if (leftText != null) builder.setNegativeButton(leftText) { _, _ -> runnableOnLeft?.run() }
    val dialog = builder.show()
    // Set after show() so the button does not always dismiss the dialog
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
        runnableOnRight?.run()
        // With isDismissOnAction false, the caller closes the returned dialog, e.g. after checking
        // the view's input.
        if (isDismissOnAction) dialog.dismiss()
    }
    return dialog
}

fun showToast(ctx: Context, msg: String, duration: Int = Toast.LENGTH_SHORT) =
    Toast.makeText(ctx, msg, duration).show()

fun Activity.showToast(msg: String) = showToast(this, msg)

/**
 * The header menu: driver login, or the login screen opened straight on vehicle selection.
 */
fun showAppMenu(activity: Activity) {
    // The order matters: index 1 (vehicle) opens the login screen directly on vehicle selection.
    val items = arrayOf(activity.getString(R.string._driver_login), activity.getString(R.string._vehicle))
    AlertDialog.Builder(activity).setItems(items) { _, which ->
        TNUserManager.showLoginScreenForResult(activity, directVehicleSelection = which == 1)
    }.show()
}

/**
 * Not cancelable: the login button is the only way to close it.
 */
fun showLoginRequiredDialog(activity: Activity): Dialog =
    AlertDialog.Builder(activity).setTitle(R.string.login_required).setCancelable(false)
        .setPositiveButton(R.string._login) { _, _ -> TNUserManager.showLoginScreenForResult(activity) }
        .show()

/**
 * Tells the user the service is disabled; its button sends pendingIntent.
 */
fun showServiceDisabledDialog(ctx: Context, serviceCode: String, pendingIntent: PendingIntent) {
    // Not cancelable, so the button, which sends pendingIntent, is the only way out.
    AlertDialog.Builder(ctx).setTitle(R.string.warning).setMessage("The $serviceCode service is disabled.")
        .setCancelable(false)
        .setPositiveButton(R.string.ok) { _, _ -> pendingIntent.send() }
        .show()
}
