/*
 * Connects the app's local mass-history and vehicle-type tables to the comms publisher, and acts
 * as the CommsNotify callback for that channel. Outgoing work (the vehicle-type manifest, mass
 * declarations and overweight alarms) is built into CommsMessage objects on background threads.
 * These go out through the publisher stored in CommonNotify by onInit. Incoming vehicle-config
 * replies are applied to the vehicle-type table, one row per entry. The two LiveData flags let the
 * UI follow a sync and a submission: isSyncing is raised when a manifest is requested and cleared
 * when any message arrives.
 */
package com.galritro.apac.massmanagement.repo

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.net.CommonNotify
import com.galritro.apac.common.net.CommonProtocol
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.net.CommsNotify
import com.galritro.apac.common.net.CommsPublisher
import com.galritro.apac.massmanagement.BuildConfig
import com.galritro.apac.massmanagement.MassApplication
import com.galritro.apac.massmanagement.db.dao.MassHistoryDao
import com.galritro.apac.massmanagement.db.dao.VehicleTypeDao
import com.galritro.apac.massmanagement.db.entity.MassHistory
import com.galritro.apac.massmanagement.db.entity.VehicleType
import com.galritro.apac.massmanagement.responsemodel.VehicleTypeBody
import com.galritro.apac.massmanagement.util.PERSISTED_VEHICLE
import com.galritro.apac.massmanagement.util.SERVICE_CODE
import org.jetbrains.anko.doAsync
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.util.Date
import java.util.UUID
import javax.inject.Inject

class MassRepo @Inject constructor(
    private val massHistoryDao: MassHistoryDao,
    private val vehicleTypeDao: VehicleTypeDao,
    context: Context) : CommsNotify {

    private val utils = Utils(context)
    private val commonProto = CommonProtocol(context)
    /**
     * The context must be a MassApplication instance, otherwise this cast throws
     * ClassCastException while the repository is being constructed.
     */
    private val appGps = (context as MassApplication).getAppGPS()

    /**
     * Set to true by requestVehTypesManifest and set back to false by onMessage for any message
     * type, so it marks the window between a manifest request and the next reply.
     */
    val isSyncing = MutableLiveData<Boolean>()
    /**
     * This class only ever posts false, after a declaration is published; raising it to true is
     * left to callers.
     */
    val isSubmitting = MutableLiveData<Boolean>()

    /**
     * Filled by a background task started in init, so reads made before that task finishes still
     * see the initial value.
     */
    var env: String = ""

    init {
        doAsync {
            env = utils.environment()
            Timber.d("ENV IS $env")
        }
    }

    // ----------------------------------------------------------------------------------------------
    // DB Functions
    // ----------------------------------------------------------------------------------------------
    fun getMassHistory(): LiveData<List<MassHistory>> = massHistoryDao.getMassHistory()


    /**
     * The insert happens before the trim, so the count checked includes the new row. For example,
     * with maxLimit 10 and 9 rows stored, the save makes 10, 10 >= 10 holds, and one row is
     * deleted.
     */
    fun saveMassHistory(massHistory: MassHistory, maxLimit: Int) {
        massHistoryDao.saveMassData(massHistory)
        deleteOldMassHistory(maxLimit)
    }


    fun getVehicleTypes(): LiveData<List<VehicleType>> = vehicleTypeDao.getVehicleTypes()


    fun getVehicleTypeById(id: Int, massConfigId: Int) = vehicleTypeDao.getVehicleType(id, massConfigId)


    fun insertVehicleType(vehicleType: VehicleType) { vehicleTypeDao.insertVehicleType(vehicleType) }


    fun clearVehicleTypes() {
        vehicleTypeDao.clearVehicleTypes()
    }

    fun deleteVehicleType(id: Int, massConfigId: Int) { vehicleTypeDao.deleteVehicleTypeById(id, massConfigId) }

    /**
     * check max limit of mass history. if max limit exists, delete old record.
     */
    fun deleteOldMassHistory(maxLimit: Int) {
        // The LiveData only loads while observed, so one observer on the main thread reads it once.
        val history = massHistoryDao.getMassHistory()
        // LiveData.observeForever must be called on the main thread, which is why the registration
        // is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            history.observeForever(object : Observer<List<MassHistory>> {
                override fun onChanged(list: List<MassHistory>?) {
                    // The observer removes itself on the first delivery, so only one snapshot is
                    // handled. Later changes, including the delete it triggers, do not re-enter
                    // this callback.
                    history.removeObserver(this)
                    // onChanged runs on the main thread, so the DAO delete is moved to a
                    // background task.
                    doAsync {
                        if (list != null && list.size >= maxLimit) {
                            // At most one row is removed per call: the last element in whatever
                            // order the DAO query returns. A table far over the limit therefore
                            // shrinks by only one row each save.
                            list.last().id.let { massHistoryDao.delete(it) }
                        }
                    }
                }
            })
        }
    }


    // ----------------------------------------------------------------------------------------------
    // Communication
    // ----------------------------------------------------------------------------------------------
    fun updateVehicleTypes(msg: CommsMessage) {

        Timber.d("Received VT-MFT response: ${msg.body?.let { String(it) }}")

        // The body is decoded with the platform default charset and must be a JSON object holding
        // a "Types" array.
        val jsonObject = JsonParser().parse(msg.body?.let { String(it) }).asJsonObject
        val resultsArray = jsonObject.getAsJsonArray("Types")

        for (item in resultsArray) {
            val properties = item.asJsonObject


            // The Command value picks the database action; entries with any other value are
            // skipped without effect.
            val dbCommand = properties["Command"].asString
            when (dbCommand) {

                "DELETE" -> {
                    doAsync {

                        // Each entry is parsed inside its own async task, so the database work
                        // runs off the caller's thread.
                        val vehicleToDelete =
                            Gson().fromJson(properties["Type"], VehicleTypeBody::class.java)

                        // A missing id or massConfigId becomes -1, so the delete then targets the
                        // (-1, -1) key pair.
                        deleteVehicleType(
                            vehicleToDelete.id ?: -1,
                            vehicleToDelete.massConfigId ?: -1
                        )
                    }
                }

                "ADD" -> {
                    doAsync {

                        val newVehicle =
                            Gson().fromJson(properties["Type"], VehicleTypeBody::class.java)

                        insertVehicleType(newVehicle.toEntity())
                    }
                }

                "UPDATE" -> {
                    doAsync {

                        val vehicleToUpdate =
                            Gson().fromJson(properties["Type"], VehicleTypeBody::class.java)

                        // UPDATE reuses the same insert call as ADD, so its effect on an existing
                        // row depends on the DAO's insert behaviour.
                        insertVehicleType(vehicleToUpdate.toEntity())
                    }
                }
            }
        }


        // This is posted once the loop has scheduled the tasks, not after they complete.
        isSyncing.postValue(false)

    }

    fun persistVehicle(vehicleJson: JsonObject) {
        Timber.d("Persisting vehicle details to db: $vehicleJson")
        // The vehicle is stored as its JSON text under the service scope; getPersistedVehicle
        // parses it back.
        utils.setConfig(key = PERSISTED_VEHICLE, value = vehicleJson.toString(), scope = SERVICE_CODE)
    }

    /**
     * Returns null when no string is stored under that key.
     */
    fun getPersistedVehicle(): JsonObject? {
        return utils.getString(SERVICE_CODE, PERSISTED_VEHICLE)
            ?.let { JsonParser().parse(it) }?.asJsonObject
    }


    // ****** Communication Service ************************************************************* //
    override fun onInit(p: CommsPublisher) {
        Timber.d("Init")
        // Storing the publisher in the shared CommonNotify lets every publish call in this class
        // use it. Before onInit runs, those calls do nothing because of the safe-call operator.
        CommonNotify.publisher = p
    }
    @Throws(JSONException::class)
    override fun onConnect(sendReg: Boolean): Boolean {
        Timber.d("Connected")
        // Registration is requested before config, and only when sendReg is set; the flag is
        // returned unchanged.
        if (sendReg) {
            requestRegistration()
            requestConfig()
        }
        return sendReg
    }
    override fun onDisconnect() { Timber.i("Disconnected :(") }
    override fun onMessage(msg: CommsMessage) {
        // If the header is missing, toString on null gives the text "null", which falls through to
        // the else branch.
        val msgType = msg.headers?.get(CommsConstants.AMQP_MESSAGE_TYPE).toString()
        Timber.i("%s%s", "Received comms message: " + msgType +
                ", routing key ", msg.routingKey)
        // The value is lowercased before matching, so the header's case does not matter. The
        // matched type is the one manifestRequestCommsMsg puts in its own header.
        when (msgType.lowercase()) {
            "transtech.vehicleconfig" -> { updateVehicleTypes(msg) }
            else -> { isSyncing.postValue(false) }
        }
    }
    @Throws(JSONException::class)
    override fun requestRegistration() {
        CommonNotify.publisher?.publish(commonProto.registrationReq())
    }

    override fun requestConfig(externalServices: ArrayList<String>) {
        // externalServices is not used; the request always asks for this service's code alone.
        CommonNotify.publisher?.publish(commonProto.configReq(arrayOf(SERVICE_CODE)))
    }
    override fun requestConfigOnRequestedService(serviceCode: String, externalServices: ArrayList<String>) {
        if (serviceCode == SERVICE_CODE) {
            requestConfig(externalServices)
        }
    }

    fun requestVehTypesManifest() {
        // The flag is posted before the background publish, so observers see syncing begin at
        // once.
        isSyncing.postValue(true)
        doAsync {
            CommonNotify.publisher?.publish(manifestRequestCommsMsg())
        }
    }

    fun sendDeclarationEvent(eventJSON: JSONObject) {
        doAsync {
            CommonNotify.publisher?.publish(declarationCommsMsg(eventJSON))
            isSubmitting.postValue(false)
        }
    }


    fun sendOverweightEvent(eventJSON: JSONObject) {
        doAsync {
            CommonNotify.publisher?.publish(overweightCommsMsg(eventJSON))
        }
    }


    /**
     * The DAO is read synchronously here, so this is only called from within doAsync.
     */
    private fun manifestRequestCommsMsg(): CommsMessage {

        val config = JSONArray()

        // Put ids and versions of each stored vehicle type into the manifest
        for (vehicle in vehicleTypeDao.getVehicleTypesIMD()) {
            val vehicleConfig = JSONObject()
            vehicleConfig.put("Id", vehicle.vehicleConfigId)
            vehicleConfig.put("Version", vehicle.vehicleConfigVersion)

            // Both mass fields depend on the same check. A row with massConfigId -1 yields only Id
            // and Version, while a row with 3 also adds MassConfigId 3 and its version.
            if (vehicle.massConfigId > -1)
                vehicleConfig.put("MassConfigId", vehicle.massConfigId)

            if (vehicle.massConfigId > -1)
                vehicleConfig.put("MassConfigVersion", vehicle.massConfigVersion)

            config.put(vehicleConfig)
        }

        val msg = CommsMessage(UUID.randomUUID().toString())

        val vtManifest = JSONObject()
        vtManifest.put(CommsConstants.COMMS_RECORD_TYPE_FIELD, "VT-MFT")
        vtManifest.put(CommsConstants.MSG_DEVICE_ID, utils.deviceImei())
        // The time is Joda DateTime's default ISO text, whereas overweightCommsMsg formats the
        // time with utils' formatter.
        vtManifest.put(CommsConstants.COMMS_EVENT_DATE_TIME_FIELD, DateTime.now().toString())
        vtManifest.put("GPS", utils.toJsonGps(AppGps.currentGps()))
        vtManifest.put("Odo", appGps.odo)
        vtManifest.put("Types", config)

        Timber.d(" Sending VT-MFT request: $vtManifest")

        msg.body = vtManifest.toString().toByteArray()
        msg.headers = mapOf(
            CommsConstants.AMQP_APPLICATION_NAME to utils.applicationName(),
            CommsConstants.AMQP_APPLICATION_VERSION to BuildConfig.VERSION_NAME,
            CommsConstants.AMQP_MESSAGE_TYPE to "transtech.vehicleconfig",
            CommsConstants.AMQP_MESSAGE_VERSION to "1.0.0"
        )
        // The routing key is the lowercased application name followed by the message kind, the
        // same pattern used for the nmm and ar keys below.
        msg.routingKey = "${utils.applicationName().lowercase()}.vehicleconfig"

        return msg
    }


    private fun declarationCommsMsg(eventJSON: JSONObject): CommsMessage {
        val msg = CommsMessage(UUID.randomUUID().toString())
        // The caller's JSONObject is changed in place. Any keys the caller already set with these
        // names are overwritten.
        eventJSON.put(CommsConstants.COMMS_RECORD_TYPE_FIELD, "NMM")
        eventJSON.put(CommsConstants.MSG_DEVICE_ID, utils.deviceImei())
        eventJSON.put(CommsConstants.COMMS_EVENT_DATE_TIME_FIELD, DateTime.now().toString())
        eventJSON.put("GPS", utils.toJsonGps(AppGps.currentGps()))
        eventJSON.put("Odo", appGps.odo)

        msg.body = eventJSON.toString().toByteArray()
        msg.headers = mapOf(
            CommsConstants.AMQP_APPLICATION_NAME to utils.applicationName(),
            CommsConstants.AMQP_APPLICATION_VERSION to BuildConfig.VERSION_NAME,
            CommsConstants.AMQP_MESSAGE_TYPE to "transtech.nmm",
            CommsConstants.AMQP_MESSAGE_VERSION to "1.0.0"
        )
        msg.routingKey = "${utils.applicationName().lowercase()}.nmm"
        Timber.d("Sending completed mass declaration : $eventJSON")

        return msg
    }


    private fun overweightCommsMsg(eventJSON: JSONObject): CommsMessage {
        val msg = CommsMessage(UUID.randomUUID().toString())
        // Unlike the other two builders, this message also sets a JSON format header, and it
        // labels the record "AR" with the overweight alarm code.
        eventJSON.put("Code", CommsConstants.AR_CODE_MASS_OVERWEIGHT)
        eventJSON.put(CommsConstants.MSG_DEVICE_ID, utils.deviceImei())
        // The timestamp comes from utils' formatter applied to java.util.Date, not from Joda's ISO
        // text.
        eventJSON.put(CommsConstants.COMMS_EVENT_DATE_TIME_FIELD, utils.getDateTimeFormatter().format(Date()))
        eventJSON.put("GPS", utils.toJsonGps(AppGps.currentGps()))
        eventJSON.put("Odo", appGps.odo)
        eventJSON.put(CommsConstants.COMMS_RECORD_TYPE_FIELD, "AR")

        Timber.d(" Sending AR: $eventJSON")

        msg.body = eventJSON.toString().toByteArray()
        msg.headers = mapOf(
            CommsConstants.AMQP_APPLICATION_NAME to utils.applicationName(),
            CommsConstants.AMQP_APPLICATION_VERSION to BuildConfig.VERSION_NAME,
            CommsConstants.AMQP_MESSAGE_TYPE to CommsConstants.AMQP_MSG_TYPE_ALARM_RECORD,
            CommsConstants.AMQP_MESSAGE_VERSION to "1.0.0",
            CommsConstants.AMQP_MESSAGE_FORMAT to CommsConstants.MIME_TYPE_JSON
        )
        msg.routingKey = "${utils.applicationName().lowercase()}.ar"

        return msg
    }

}
