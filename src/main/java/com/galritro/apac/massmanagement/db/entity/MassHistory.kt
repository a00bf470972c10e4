/*
 * Stores one recorded mass declaration as a Room row, with the axle list persisted through
 * AxleQuantityConverter. getTableFormattedData turns the record into ordered label/value rows for
 * display. Values flagged overweight, per axle or for the total, are wrapped in HTML font tags so
 * they render red. formattedDate supplies the timestamp text for those rows.
 */
package com.galritro.apac.massmanagement.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.galritro.apac.massmanagement.db.typeconverters.AxleQuantityConverter
import com.google.gson.JsonArray
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

@Entity(tableName = "massHistory")
@TypeConverters(AxleQuantityConverter::class)
data class MassHistory(
    var massConfigId: Int,

    var createdAt: Long,

    var unit: String,

    var isSingleQty: Boolean,

    var axleQtys: List<AxleQuantity>,

    var totalQty: String,

    var startLoc: String? = null,

    var endLoc: String? = null,

    var vehicleType: String,

    var vehicleReg: String,

    var vehicleState: String,

    var reference: String? = null,

    var scheme: String? = null,
    var trailerIds: JsonArray,

    var fetchedFromScales: Boolean,

    var valuesAltered: Boolean? = null,

    var axleMismatch: Boolean? = null,

    var isTotalQtyOverWeight: Boolean? = null,

    var isOverWeight: Boolean
) {
    /**
     * Leaving id at 0 lets Room assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L

    /**
     * Joda reads createdAt as epoch milliseconds and renders day/month/two-digit year with 12-hour
     * time and an AM/PM marker.
     */
    val formattedDate: String
        get() = DateTime(createdAt).toString(DateTimeFormat.forPattern("dd/MM/YY h:mm a"))

    /**
     * LinkedHashMap keeps insertion order, so rows display in the order added; scheme is skipped
     * only when null, while the other optional fields are also skipped when empty.
     */
    fun getTableFormattedData(): LinkedHashMap<String, String> {
        val data: LinkedHashMap<String, String> = LinkedHashMap()
        data["Declaration Time:"] = formattedDate
        data["Vehicle Reg:"] = vehicleReg
        data["Vehicle State:"] = vehicleState
        data["Vehicle Type:"] = vehicleType
        scheme?.let { data["Scheme:"] = it }
        reference?.takeIf { it.isNotEmpty() }?.let { data["Reference:"] = it }
        startLoc?.takeIf { it.isNotEmpty() }?.let { data["Start Location:"] = it }
        endLoc?.takeIf { it.isNotEmpty() }?.let { data["End Location:"] = it }
        data["Quantity Type:"] = if (isSingleQty) "Single" else "Group"
        // Reassigning an existing key keeps its first position, so this only rewrites the same
        // value.
        data["Declaration Time:"] = formattedDate
        if (!isSingleQty) {
            val axles = StringBuilder()
            axleQtys.forEachIndexed { index, axleQty ->
                val axleWeight = axleQty.weight.toString().replace("-1.0", "0.0")
                if (axleQty.isOverWeight) {
                    axles.append("<font color='red'>${axleQty.label}: $axleWeight $unit</font>")
                } else {
                    axles.append("${axleQty.label}: $axleWeight $unit")
                }
                // Separators go only between axles, so three axles yield two line breaks.
                if (index < axleQtys.size - 1) {
                    axles.append("<br/>")
                }
            }
            data["Axle Loads:"] = axles.toString()
        }
        val totalWeight = StringBuilder()
        // A null flag displays the total as not overweight.
        if (isTotalQtyOverWeight == true) {
            totalWeight.append("<font color='red'>$totalQty $unit</font>")
        } else {
            totalWeight.append("$totalQty $unit")
        }
        data["Total Quantity:"] = totalWeight.toString()

        return data
    }

    /**
     * True when at least one axle is flagged; the total and entity-level flags are not consulted.
     */
    fun isOverweight(): Boolean = axleQtys.any { it.isOverWeight }
}
