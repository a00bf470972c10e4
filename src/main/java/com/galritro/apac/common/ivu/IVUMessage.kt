package com.galritro.apac.common.ivu

import com.galritro.apac.common.net.CommsConstants
import org.json.JSONObject

/**
 * A request to the in-vehicle unit; its answer comes back as the broadcast "ivu." + record name.
 */
class IVUMessage(val record: Record) {

    /**
     * Only OBM exists; its name is the value toJson sends.
     */
    enum class Record { OBM }

    /**
     * The JSON holds only the record name under the record type field, e.g. "OBM".
     */
    fun toJson(): JSONObject = JSONObject().put(CommsConstants.COMMS_RECORD_TYPE_FIELD, record.name)

    companion object {
        // @JvmStatic, so Java can call IVUMessage.getOBMMessage() without going through Companion.
        @JvmStatic
        fun getOBMMessage(): IVUMessage = IVUMessage(Record.OBM)
    }
}
