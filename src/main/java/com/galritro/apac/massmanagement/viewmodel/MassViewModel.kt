/*
 * Holds a driver's in-progress mass declaration and turns it into a saved history record and
 * outgoing JSON events. Selection state (registration, vehicle type, axle type, scheme, unit) and
 * weight inputs live in fields and LiveData that screens set directly. The check methods compare
 * weights against per-scheme limits and store their results in overweight flags. createMassHistory
 * then snapshots everything into massHistory, which submitDeclaration reads to build the
 * declaration. The optional overweight event, the history save and the vehicle persistence all run
 * from that same snapshot, and restorePersistedVehicle feeds the saved selection back through
 * setSelectedVehicle.
 */
package com.galritro.apac.massmanagement.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.galritro.apac.common.ui.DropDownItem
import com.galritro.apac.massmanagement.db.entity.AxleQuantity
import com.galritro.apac.massmanagement.db.entity.MassHistory
import com.galritro.apac.massmanagement.db.entity.VehicleType
import com.galritro.apac.massmanagement.models.AxleGroup
import com.galritro.apac.massmanagement.models.MassUnit
import com.galritro.apac.massmanagement.models.OBM.OBMInfo
import com.galritro.apac.massmanagement.models.VehicleImage
import com.galritro.apac.massmanagement.repo.MassRepo
import com.galritro.apac.massmanagement.util.DECLARATION_AXLES
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_ALTERED
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_AXLE_MISMATCH
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_DECLARED_REGO
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_DECLARED_STATE
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_DRIVER_ID
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_END_LOC
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_GROUP_NUMBER
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_MASS_CONFIG_ID
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_OVER_LIMIT
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_QTY
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_QTYS
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_QTY_TYPE
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_QTY_TYPE_GROUP
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_QTY_TYPE_SINGLE
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_REFERENCE
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_START_LOC
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_TRAILER_IDS
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_UNIT
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_VEH_SELECTED_SCHEME
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_VEH_SELECTED_TYPE
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_VEH_TYPE
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_VEH_TYPE_ID
import com.galritro.apac.massmanagement.util.DECLARATION_EVENT_VEH_VERSION
import com.galritro.apac.massmanagement.util.ENDLOC
import com.galritro.apac.massmanagement.util.PERSISTED_AXLE_TYPE_ID
import com.galritro.apac.massmanagement.util.PERSISTED_MASS_CONFIG_ID
import com.galritro.apac.massmanagement.util.PERSISTED_VEHICLE_REGO
import com.galritro.apac.massmanagement.util.PERSISTED_VEHICLE_SCHEME
import com.galritro.apac.massmanagement.util.PERSISTED_VEHICLE_STATE
import com.galritro.apac.massmanagement.util.PERSISTED_VEHICLE_TYPE_ID
import com.galritro.apac.massmanagement.util.REFERENCE
import com.galritro.apac.massmanagement.util.STARTLOC
import javax.inject.Inject
import kotlin.math.abs
import org.jetbrains.anko.doAsync
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

class MassViewModel @Inject constructor(private val massRepo: MassRepo) : ViewModel() {

    val vehicleTypesList: MutableList<VehicleType> = mutableListOf()
    val availableUnits: MutableList<MassUnit> = mutableListOf()

    var selectedRego: String = ""
    var selectedRegoState: String = ""
    var selectedVehicle: MutableLiveData<VehicleType> = MutableLiveData()
    var selectedAxleTypeId: Int = -1
    /**
     * Starts as "GML" so a scheme is always present before one is chosen or restored.
     */
    var selectedScheme: MutableLiveData<String> = MutableLiveData<String>().apply { value = "GML" }
    var selectedUnit: MutableLiveData<MassUnit> = MutableLiveData()

    var singleQtyMode: Boolean = false
    /**
     * Stays -1.0 until the total is entered, and getCombinedAxleWeight returns it unchanged in
     * single-quantity mode, unlike the per-group inputs, where -1.0 counts as zero.
     */
    var totalQtyWeightInput: Double = -1.0

    var totalOverWeight: MutableLiveData<Boolean> = MutableLiveData()
    var maxHistoryLimit: Int = 0
    var fetchFromScales: Boolean = false
    var schemeActive: Boolean = false

    val axleGroupsList: MutableList<AxleGroup> = mutableListOf()

    val trailerList: MutableList<VehicleImage> = mutableListOf()

    /**
     * Only assigned by createMassHistory, so submitDeclaration throws if that has not run first.
     */
    lateinit var massHistory: MassHistory

    var allowManualEntry: Boolean = true
    var showLocationButtons: Boolean = true
    val massFieldsEditable: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply { value = true }

    var obmInfo: OBMInfo = OBMInfo()


    fun requestVehTypesManifest() = massRepo.requestVehTypesManifest()

    fun getMassHistory() = massRepo.getMassHistory()

    fun createMassHistory(additionalData: Map<String, String>){

        val axleQuantities: MutableList<AxleQuantity> = mutableListOf()

        for (axleGroup in axleGroupsList){
            axleQuantities.add(
                    AxleQuantity(
                            id = axleGroup.id,
                            label = axleGroup.label,
                            weight = axleGroup.weightInput,
                            isOverWeight = axleGroup.overWeight
                    )
            )
        }

        // The `!!` on the unit name and the vehicle config name throw if either selection is still
        // unset. Alteration and mismatch stay null unless values came from scales. In
        // single-quantity mode the per-axle list is stored empty.
        massHistory = MassHistory(
                massConfigId = selectedVehicle.value?.massConfigId ?: -1,
                createdAt = DateTime.now().millis,
                unit = selectedUnit.value?.name!!,
                totalQty = getCombinedAxleWeight().toString(),
                vehicleType = selectedVehicle.value?.vehicleConfigName!!,
                vehicleReg = selectedRego,
                vehicleState = selectedRegoState,
                scheme = if (schemeActive) selectedScheme.value else null,
                trailerIds = getTrailerIds(),
                fetchedFromScales = fetchFromScales,
                valuesAltered = if (fetchFromScales) isValuesAltered() else null,
                axleMismatch = if (fetchFromScales) isAxleGroupNumberMismatched(obmInfo) else null,
                isTotalQtyOverWeight = totalOverWeight.value,
                isOverWeight = anyOverweight(),

                isSingleQty = singleQtyMode,
                axleQtys = if (singleQtyMode) listOf() else axleQuantities,
                startLoc = additionalData[STARTLOC],
                endLoc = additionalData[ENDLOC],
                reference = additionalData[REFERENCE]

        )

    }

    /**
     * Reads massHistory, so createMassHistory must run before it; only the vehicle config ID and
     * version come from selectedVehicle, which must also be set.
     */
    fun submitDeclaration(driverId: Long) {

        massRepo.isSubmitting.value = true

        val declarationEvent = JSONObject()

        val selectedType = JSONObject()
        selectedType.put(DECLARATION_EVENT_VEH_TYPE_ID, selectedVehicle.value !!.vehicleConfigId)
        selectedType.putOpt(DECLARATION_EVENT_VEH_SELECTED_SCHEME, massHistory.scheme)
        selectedType.put(DECLARATION_EVENT_VEH_VERSION, selectedVehicle.value !!.vehicleConfigVersion)
        selectedType.put("Type", massHistory.vehicleType)

        declarationEvent.put(DECLARATION_EVENT_VEH_SELECTED_TYPE, selectedType)

        declarationEvent.put(DECLARATION_EVENT_MASS_CONFIG_ID, massHistory.massConfigId)
        declarationEvent.put(DECLARATION_EVENT_OVER_LIMIT, massHistory.isOverWeight)

        declarationEvent.put(DECLARATION_EVENT_VEH_TYPE, massHistory.vehicleType)
        declarationEvent.put(DECLARATION_EVENT_DECLARED_REGO, massHistory.vehicleReg)
        declarationEvent.put(DECLARATION_EVENT_DECLARED_STATE, massHistory.vehicleState)

        declarationEvent.put(DECLARATION_EVENT_DRIVER_ID, driverId.toString())
        declarationEvent.put(DECLARATION_EVENT_UNIT, massHistory.unit)

        // Records whether the weights below are per axle group or a single total.
        declarationEvent.put(DECLARATION_EVENT_QTY_TYPE, if (!singleQtyMode) DECLARATION_EVENT_QTY_TYPE_GROUP else DECLARATION_EVENT_QTY_TYPE_SINGLE)
        declarationEvent.put(DECLARATION_EVENT_ALTERED, massHistory.valuesAltered)
        declarationEvent.put(DECLARATION_EVENT_AXLE_MISMATCH, massHistory.axleMismatch)

        // The axle count is looked up in axleCounts by selectedAxleTypeId; if no vehicle or entry
        // matches, 0 is sent.
        val axles = selectedVehicle.value?.let { type ->
            type.axleCounts.firstOrNull { it.id == selectedAxleTypeId }?.count
        } ?: 0
        declarationEvent.put(DECLARATION_AXLES, axles)

        if (!singleQtyMode) {
            // Each group weight is keyed by its axle quantity ID, and the number of groups is
            // added alongside. For example, two groups give two weight entries plus a group number
            // of 2.
            val valuesJson = JSONObject()
            massHistory.axleQtys.forEach { qty ->
                valuesJson.put(qty.id, qty.weight)
            }
            valuesJson.put(DECLARATION_EVENT_GROUP_NUMBER, massHistory.axleQtys.size)
            declarationEvent.put(DECLARATION_EVENT_QTYS, valuesJson)
        } else {
            declarationEvent.put(DECLARATION_EVENT_QTY, massHistory.totalQty)
        }


        declarationEvent.putOpt(DECLARATION_EVENT_REFERENCE, massHistory.reference)
        declarationEvent.putOpt(DECLARATION_EVENT_START_LOC, massHistory.startLoc)
        declarationEvent.putOpt(DECLARATION_EVENT_END_LOC, massHistory.endLoc)
        // The Gson array is rebuilt as an org.json array by going through its string form, so the
        // event holds the same IDs in the type JSONObject accepts.
        declarationEvent.putOpt(DECLARATION_EVENT_TRAILER_IDS, JSONArray(massHistory.trailerIds.toString()))

        // The overweight event wraps a copy of the declaration under "event" (both are sent from
        // worker threads, which add their own fields) and is sent before the declaration itself.
        if (anyOverweight()) {
            val event = JSONObject()
            // Re-parsing the string gives a separate deep copy, so the declaration object is not
            // shared with the overweight event.
            event.put("event", JSONObject(declarationEvent.toString()))
            massRepo.sendOverweightEvent(event)
        }

        // The history save and vehicle persistence run off the calling thread, and the declaration
        // is sent without waiting for them.
        doAsync {
            massRepo.saveMassHistory(massHistory, maxHistoryLimit)
            persistVehicle()
        }
        massRepo.sendDeclarationEvent(declarationEvent)
    }

    fun isSyncing(): LiveData<Boolean> = massRepo.isSyncing

    fun isSubmitting(): LiveData<Boolean> = massRepo.isSubmitting

    /**
     * The fields are assigned and the LiveData values posted on a background thread, so callers
     * that read the selection right after this returns may still see the old values.
     */
    fun setSelectedVehicle(rego: String, state: String, vehicleId: Int, massConfigId: Int, axleId: Int, scheme: String) {
        doAsync {
            selectedRego = rego
            selectedRegoState = state
            selectedAxleTypeId = axleId
            selectedVehicle.postValue(massRepo.getVehicleTypeById(vehicleId, massConfigId))
            selectedScheme.postValue(scheme)
        }
    }

    /**
     * In group mode, unentered groups (-1.0) add nothing. For example, inputs 6.5, -1.0 and 17.0
     * sum to 23.5.
     */
    private fun getCombinedAxleWeight() = if (!singleQtyMode){
        axleGroupsList.sumByDouble {
            if (it.weightInput == -1.0) 0.0 else it.weightInput
        }
    } else totalQtyWeightInput

    /**
     * Sets totalOverWeight with setValue, so it must be called on the main thread. With no active
     * scheme the flag is cleared, whatever the weights are.
     */
    fun checkTotalOverWeight(): Boolean {
        var isOverweight = false
        if (!schemeActive) {
            totalOverWeight.value = false
            return isOverweight
        }

        // The limit comes from the vehicle's axles entry for the selected axle type, keyed by
        // scheme name. If there is no entry, no limit for the scheme or no unit multiplier, the
        // result stays false.
        selectedVehicle.value?.axles?.firstOrNull { it.id == selectedAxleTypeId }?.let {
            val maxWeight = it.maxWeights[selectedScheme.value] ?: return@let
            if (selectedUnit.value?.kgMultiplier != null) {
                // The combined weight is converted with the unit's kg multiplier before comparing,
                // and only a strictly greater value counts. For example, 40.0 × 1000 = 40000
                // against a 42500 limit is not over.
                isOverweight = getCombinedAxleWeight() * (selectedUnit.value?.kgMultiplier!!) > maxWeight
            }
        }
        totalOverWeight.value = isOverweight
        return isOverweight
    }

    /**
     * Works the same way as checkTotalOverWeight but for one group, writing the result into that
     * group's own flag. An unentered -1.0 input converts to a negative weight and is never over.
     */
    fun checkAxleGroupOverWeight(axleGroup: AxleGroup): Boolean {
        var isOverweight = false
        if (!schemeActive) {
            axleGroup.overWeight = false
            return isOverweight
        }

        axleGroup.maxWeights[selectedScheme.value]?.let {

            if (selectedUnit.value?.kgMultiplier != null) {
                isOverweight = axleGroup.weightInput * (selectedUnit.value?.kgMultiplier!!) > it
            }
        }
        axleGroup.overWeight = isOverweight
        return isOverweight
    }

    /**
     * Relies on flags already set by the check methods. A true total flag wins in either mode;
     * otherwise single-quantity mode uses the total flag alone and group mode uses any group flag.
     */
    fun anyOverweight() = if (totalOverWeight.value == true) true else {
        if (singleQtyMode) totalOverWeight.value ?: false
        else axleGroupsList.any { it.overWeight }
    }

    fun getVehicleTypes(): LiveData<List<VehicleType>> = massRepo.getVehicleTypes()

    fun getVehicleTypeDropDownItems(): ArrayList<DropDownItem> {
        val result = ArrayList<DropDownItem>()
        vehicleTypesList.forEach {
            // The combined ID carries both keys a vehicle choice needs. For example, vehicle
            // config 12 with mass config 3 gives "12|3".
            val ids = "${it.vehicleConfigId}|${it.massConfigId}"
            // The mass config name is appended in brackets only when it is non-empty.
            val name: String = if (it.massConfigName.isEmpty()) it.vehicleConfigName else "${it.vehicleConfigName} [${it.massConfigName}]"
            result.add(DropDownItem(name, idStr = ids))
        }
        return result
    }

    /**
     * Each item shows the axle count as its label and keeps the axle count entry's ID.
     */
    fun getAxleTypeDropDownItems(vehicleId: Int, massConfigId: Int): ArrayList<DropDownItem> {
        val result = ArrayList<DropDownItem>()
        vehicleTypesList.forEach { vehicle ->
            if (vehicle.vehicleConfigId == vehicleId && vehicle.massConfigId == massConfigId) {
                vehicle.axleCounts.forEach {
                    result.add(DropDownItem(it.count.toString(), it.id))
                }
            }
        }
        return result
    }

    fun getAllowedSchemeDropDownItems(vehicleId: Int, massConfigId: Int, axleTypeId: Int): ArrayList<String> {
        val result = ArrayList<String>()
        // singleOrNull gives an empty list when no vehicle or axle entry matches, and also when
        // more than one does.
        vehicleTypesList.filter { it.vehicleConfigId == vehicleId && it.massConfigId == massConfigId }.singleOrNull()?.let { vehicle ->
            vehicle.axles.filter { it.id == axleTypeId }.singleOrNull()?.let {
                it.allowedSchemes.forEach {
                    result.add(it)
                }
            }
        }
        return result
    }

    /**
     * The IDs are stored as strings, and restorePersistedVehicle reads them back with asInt, which
     * parses numeric strings.
     */
    private fun persistVehicle() {
        val vehicleDetails = JsonObject()
        vehicleDetails.addProperty(PERSISTED_VEHICLE_REGO, selectedRego)
        vehicleDetails.addProperty(PERSISTED_VEHICLE_STATE, selectedRegoState)
        vehicleDetails.addProperty(PERSISTED_VEHICLE_TYPE_ID, selectedVehicle.value?.vehicleConfigId.toString())
        vehicleDetails.addProperty(PERSISTED_MASS_CONFIG_ID, selectedVehicle.value?.massConfigId.toString())
        vehicleDetails.addProperty(PERSISTED_AXLE_TYPE_ID, selectedAxleTypeId.toString())
        vehicleDetails.addProperty(PERSISTED_VEHICLE_SCHEME, selectedScheme.value)

        massRepo.persistVehicle(vehicleDetails)
    }

    /**
     * Does nothing when nothing was persisted. Otherwise the restored values go through
     * setSelectedVehicle and so arrive asynchronously.
     */
    fun restorePersistedVehicle() {
        val persistedVehicleDetails = massRepo.getPersistedVehicle()
        if (persistedVehicleDetails != null) {
            Timber.d("Restoring persisted vehicle details: $persistedVehicleDetails")

            val rego = persistedVehicleDetails[PERSISTED_VEHICLE_REGO].asString
            val state = persistedVehicleDetails[PERSISTED_VEHICLE_STATE].asString
            val typeId = persistedVehicleDetails[PERSISTED_VEHICLE_TYPE_ID].asInt
            val massConfigId = persistedVehicleDetails[PERSISTED_MASS_CONFIG_ID].asInt
            val axleTypeId = persistedVehicleDetails[PERSISTED_AXLE_TYPE_ID].asInt
            val scheme = persistedVehicleDetails[PERSISTED_VEHICLE_SCHEME].asString

            setSelectedVehicle(rego, state, typeId, massConfigId, axleTypeId, scheme)
        }
    }

    private fun getTrailerIds(): JsonArray {
        val array = JsonArray()
        trailerList.forEach {
            array.add(it.trailerId)
        }
        return array
    }

    /**
     * Only the number of entered axle groups is compared with the number of on-board channels;
     * their contents are not checked.
     */
    fun isAxleGroupNumberMismatched(info: OBMInfo) = axleGroupsList.count() != info.obmChannels.count()

    // Compares the entered weights with the on-board mass readings; no steer axle reading counts as altered
    fun isValuesAltered(): Boolean {
        if (obmInfo.steerAxle == null) return true
        // A steer reading of "C" (any case) in group mode skips every per-group comparison, so the
        // method then reports no alteration.
        val steerCombined = !singleQtyMode && obmInfo.steerAxle?.uppercase() == "C"
        var axleGroupIndex = 0
        if (!singleQtyMode) {
            axleGroupsList.forEach {
                try {
                    // Groups are matched to channels by position. Groups beyond the last channel
                    // are not compared, and the first difference of 0.001 or more reports an
                    // alteration. For example, 12.3 against 12.3004 differs by 0.0004 and is not
                    // altered.
                    if (!steerCombined && axleGroupIndex < obmInfo.obmChannels.count()) {
                        val differenceInVal = it.weightInput - (obmInfo.obmChannels[axleGroupIndex].weight.toDouble())
                        if (abs(differenceInVal) >= 0.001) return true
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
                axleGroupIndex++
            }
        } else {
            try {
                // In single-quantity mode only the entered total is compared with the TCM reading,
                // using the same 0.001 tolerance. If that throws, the error is logged and the
                // method falls through to false.
                val differenceInVal = totalQtyWeightInput - (obmInfo.TCM.toDouble())
                return (abs(differenceInVal) >= 0.001)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
        return false
    }
}
