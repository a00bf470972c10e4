package com.galritro.apac.massmanagement.ui

import com.galritro.apac.common.ui.hideLoadingDialog

/**
 * Runs when no false arrives within 10 seconds. It hides the dialog with "Timeout" and detaches
 * the observers, so a late false schedules nothing.
 */
class SubmitTimeoutRunnable(private val observer: SubmitDeclarationObserver): Runnable {
    override fun run() {
        hideLoadingDialog(observer.main.submittingDialog, null, "Timeout")
        observer.main.massViewModel.isSubmitting().removeObservers(observer.main)
    }
}
