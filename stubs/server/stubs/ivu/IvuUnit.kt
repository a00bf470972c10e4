// Stand-in for the in-vehicle unit (IVU) with its on-board mass scales, and for the shell app
// (com.galritro.apac.shell) that carries the app's IVU requests to it: it takes the service intent
// the app started for the shell, reads the request, weighs from its channel inputs and answers
// with the "ivu.<record>" broadcast, as the shell does.
package stubs.ivu

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Scales with one weight per channel (name to kg), a steer axle flag and an on/off switch. The
 * total combined mass (TCM) is the channels' sum unless [total] is given.
 */
class IvuUnit(
    private val context: Context,
    var channels: List<Pair<String, Float>> = emptyList(),
    var steerAxle: String = "",
    var enabled: Boolean = true,
    var total: Float? = null
) {
    /** Serves one request sent to the shell; returns false (and answers nothing) if it is not one. */
    fun handle(request: Intent?): Boolean {
        if (request == null || request.`package` != SHELL_PACKAGE || request.action != SEND_ACTION) return false
        val record = JSONObject(request.getStringExtra(REQUEST_EXTRA) ?: return false).optString("RecordType")
        if (record != "OBM") return false
        context.sendBroadcast(Intent("ivu.$record").putExtra(RESPONSE_EXTRA, obmReading().toString()))
        return true
    }

    private fun obmReading(): JSONObject {
        val reading = JSONObject().put("Enabled", enabled)
        if (!enabled) return reading
        val data = JSONArray()
        channels.forEachIndexed { i, (name, kg) ->
            data.put(JSONObject().put("Name", name).put("ID", (i + 1).toString()).put("Wgt", kg.toDouble()))
        }
        return reading.put("TCM", (total ?: channels.sumOf { it.second.toDouble() }.toFloat()).toDouble())
            .put("SteerAxle", steerAxle).put("ChData", data)
    }

    companion object {
        const val SHELL_PACKAGE = "com.galritro.apac.shell"
        const val SEND_ACTION = "com.galritro.ivu.action.SEND_MSG"
        const val REQUEST_EXTRA = "ivu.request.extra"
        const val RESPONSE_EXTRA = "ivu.response.extra"
    }
}
