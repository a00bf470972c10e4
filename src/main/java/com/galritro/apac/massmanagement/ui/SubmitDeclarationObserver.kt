/*
 * Drives the submit progress UI from a Boolean LiveData. True opens a loading dialog stored on the
 * activity and arms a 10-second timeout. False cancels that timeout and runs the success step 2
 * seconds later.
 */
package com.galritro.apac.massmanagement.ui

import androidx.lifecycle.Observer
import com.galritro.apac.common.ui.showLoadingDialog

class SubmitDeclarationObserver(val main: ActivityMain): Observer<Boolean> {
    /**
     * One instance is kept so that removeCallbacks matches the exact runnable that was posted.
     */
    private val timeoutRunnable = SubmitTimeoutRunnable(this)

    override fun onChanged(isSubmittingMassDeclaration: Boolean?) {
        when (isSubmittingMassDeclaration) {
            true -> {
                main.submittingDialog = showLoadingDialog(main, "Submitting\nDeclaration")
                main.handler.postDelayed(timeoutRunnable, 10000)
            }
            false -> {
                // The submission is over, so its timeout is cancelled.
                main.handler.removeCallbacks(timeoutRunnable)
                main.handler.postDelayed(SubmitSuccessRunnable(this), 2000)
            }
            // A null value changes nothing.
            null -> {}
        }
    }
}
