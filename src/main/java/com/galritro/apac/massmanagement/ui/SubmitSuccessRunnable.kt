package com.galritro.apac.massmanagement.ui

import com.galritro.apac.common.ui.hideLoadingDialog

/**
 * Hides the dialog with "Success", removes every observer the activity registered on the
 * submitting state, and then closes the activity.
 */
class SubmitSuccessRunnable(private val observer: SubmitDeclarationObserver): Runnable {
    override fun run() {
        hideLoadingDialog(observer.main.submittingDialog, null, "Success")
        observer.main.massViewModel.isSubmitting().removeObservers(observer.main)
        observer.main.finish()
    }
}
