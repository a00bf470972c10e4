/*
 * Takes a broadcast whose string extra holds a JSON scale reading, parses it on a background
 * thread and passes the object to activity.processOBMResponse. The result decides what happens:
 * fill the axle group inputs or the single total input, preselect the unit, hide the fetching
 * dialog and show any error dialog. Work that touches views runs in uiThread blocks. The reading
 * is stored as the view model's obmInfo, and the outcome ends in activity.massFetchSuccessful.
 */
package com.galritro.apac.massmanagement.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.ui.hideLoadingDialog
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.massmanagement.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import timber.log.Timber

internal class IvuBroadcastReceiver(private val activity: ActivityMain) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("Received: $intent")
        // A null intent is ignored.
        if (intent != null) {
            // Set by either catch block; the last statement of the async block turns it into the
            // success flag.
            var ex: Exception? = null
            // Parsing runs off the main thread; changes to the inputs and dialogs go through
            // uiThread.
            doAsync {
                try {
                    val parser = JsonParser()
                    val ivuResult = intent.getStringExtra(CommsConstants.IVU_INBOUND_MSG_EXTRA)
                    // A missing extra or malformed JSON throws here, and so does a non-object tree
                    // at asJsonObject; the outer catch handles it.
                    val jsonTree: JsonElement = parser.parse(ivuResult)

                    val obmResponse = activity.processOBMResponse(jsonTree.asJsonObject)
                    // A missing response resets every axle group to 0 (on the main thread, as the
                    // inputs are views) before the error dialog is shown.
                    if (obmResponse == null) {
                        uiThread {
                            activity.massViewModel.axleGroupsList.forEach {
                                it.weightInput = 0.toDouble()
                                it.weightInputView?.setWeightInputTxt("0")
                            }
                            hideLoadingDialog(activity.fetchingMassDialog)
                            activity.showFetchMassErrorDialog()
                        }
                    } else {
                        // isValuesAltered and the history compare the inputs with this reading.
                        activity.massViewModel.obmInfo = obmResponse
                        if (obmResponse.enabled) {

                            // fill the given weights
                            if (!activity.massViewModel.singleQtyMode) {
                                // A steer axle of "C", in any case, leaves the first axle group at
                                // 0 and uses up the first channel. Example: channels [a, b, c]
                                // with four groups gives 0, b, c, 0.
                                var skipSteerAxle = obmResponse.steerAxle?.uppercase() == "C"
                                // Channels are matched to groups in list order, and this index
                                // grows once per consumed channel, including the skipped one.
                                var obmChannelIndex = 0
                                // The inputs are views, so they are filled on the main thread.
                                uiThread { activity.massViewModel.axleGroupsList.forEach {

                                    // Each group is zeroed first, so a group left without a
                                    // channel shows 0.
                                    it.weightInput = 0.toDouble()
                                    it.weightInputView?.setWeightInputTxt("0")

                                    // The flag is cleared at once, so only the first group is
                                    // skipped. That group also returns before the editable flag is
                                    // posted.
                                    if (skipSteerAxle) {
                                        skipSteerAxle = false
                                        obmChannelIndex++
                                        return@forEach
                                    } else if (obmChannelIndex < obmResponse.obmChannels.size) {
                                        val axleWeight = obmResponse.obmChannels[obmChannelIndex].weight
                                        obmChannelIndex++
                                        it.weightInput = axleWeight.toDouble()
                                        it.weightInputView?.setWeightInputTxt(axleWeight.toString())
                                    }

                                    // Posted from inside the loop, once per group that is not
                                    // skipped, with the same value each time.
                                    activity.massViewModel.massFieldsEditable.postValue((activity.massViewModel.allowManualEntry))
                                } }
                            } else if (activity.massViewModel.singleQtyMode) {
                                // A failure reading or converting TCM is stored in ex, so the
                                // final flag becomes false. Unit selection and the dialog handling
                                // below still run.
                                try {
                                    activity.massViewModel.totalQtyWeightInput = obmResponse.TCM.toDouble()
                                    uiThread { activity.findViewById<WeightGroupEditText>(R.id.weight_group_total).setWeightInputTxt(obmResponse.TCM.toString()) }
                                } catch (e: Exception) {
                                    ex = e
                                    Timber.e(Log.getStackTraceString(e))
                                }
                            }

                            // null unless exactly one unit is named "Kilograms"
                            activity.massViewModel.selectedUnit.postValue(
                                    activity.massViewModel.availableUnits.singleOrNull { unitItem ->
                                        unitItem.name == "Kilograms"
                                    }
                            )

                            // On a group count mismatch, the error dialog is shown after the
                            // inputs have already been filled.
                            if (activity.massViewModel.isAxleGroupNumberMismatched(obmResponse)) {
                                activity.massFetchSuccessful = true
                                uiThread {
                                    hideLoadingDialog(activity.fetchingMassDialog)
                                    showMsgDialog(
                                        activity,
                                                    activity.getString(R.string.error),
                                        activity.getString(R.string.axle_mismatch_error_message),
                                        activity.getString(R.string.ok)
                                    )
                                }
                            } else {
                                uiThread {
                                    hideLoadingDialog(activity.fetchingMassDialog)
                                }
                            }

                        } else {
                            // A response that is not enabled leaves the inputs untouched and shows
                            // the scale error dialog.
                            activity.massFetchSuccessful = true
                            uiThread {
                                hideLoadingDialog(activity.fetchingMassDialog)
                                showMsgDialog(
                                    activity, activity.getString(R.string.error),
                                    activity.getString(R.string.obm_scale_error_message),
                                    activity.getString(R.string.ok)
                                )
                            }
                        }
                    }

                } catch (e: Exception) {
                    // Any parsing or processing failure ends here. It is logged and recorded in
                    // ex.
                    ex = e
                    Timber.d("Error parsing TS response!!!")
                    e.printStackTrace()
                }

                // This is the last write, so it replaces the true values set in the branches
                // above: the flag is true only when no exception was stored.
                activity.massFetchSuccessful = ex == null
            }
        }
    }
}
