/*
 * Calls MassViewModel directly on the app's repository, with no activity, to check its overweight
 * rules and the lists behind the vehicle dialog. Each test sets the selected vehicle, axle type,
 * unit and scheme flag before adding AxleGroups. Limits are stored in kilograms, and entered
 * figures are multiplied by the unit's factor. The total is checked against the selected axle
 * type's limit for the selected scheme. It is the sum of the groups, or the single quantity in
 * single mode.
 */
package com.galritro.apac.massmanagement.viewmodel

import com.galritro.apac.massmanagement.MassApplication
import com.galritro.apac.massmanagement.models.AxleGroup
import com.galritro.apac.massmanagement.models.MassUnit
import com.galritro.apac.massmanagement.responsemodel.VehicleTypeBody
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MassViewModelTest {
    private val app = RuntimeEnvironment.getApplication() as MassApplication
    /**
     * This view model is not tied to any screen, so its state lives only for this test.
     */
    private val vm = MassViewModel(app.applicationComponent.massRepo)

    /**
     * This builds a Semi with two axle types: id 5 has count 6, allows GML and HML, with totals of
     * 42500 and 45500 kg, and id 6 has count 5 with GML only at 39000 kg. It is parsed with Gson
     * and turned into an entity as the app would.
     */
    private fun type(id: Int, massConfigId: Int, massConfigName: String) = Gson().fromJson(
        """{"id":$id,"version":1,"name":"Semi","massConfigId":$massConfigId,"massConfigVersion":1,"massConfigName":"$massConfigName",
           "axleCounts":[{"id":5,"count":6},{"id":6,"count":5}],
           "axles":[{"id":5,"allowedSchemes":["GML","HML"],"maxWeights":{"GML":42500,"HML":45500},"axleLayouts":[]},
                    {"id":6,"allowedSchemes":["GML"],"maxWeights":{"GML":39000},"axleLayouts":[]}],
           "vehicleLayouts":[]}""", VehicleTypeBody::class.java).toEntity()

    /**
     * The group has a GML limit in kilograms and no HML entry. Its input is in the selected unit.
     */
    private fun group(id: String, gml: Int, input: Double) =
        AxleGroup(id, "tandem", id, 3).apply { maxWeights["GML"] = gml; weightInput = input }

    @Test
    fun groupsAndTotalAreOverweightOnlyInKgAgainstTheActiveSchemesLimit() {
        vm.selectedVehicle.value = type(11, 3, "GML")
        vm.selectedAxleTypeId = 5
        // A factor of 1000 turns tonnes into kilograms, so 6.5 t is compared as 6500 against 6000.
        vm.selectedUnit.value = MassUnit("Tonnes", true, 1000)
        vm.schemeActive = true
        val steer = group("g1", 6000, 6.5)
        // An input of -1.0 stands for an empty group. It is never overweight and adds 0 to the
        // total.
        val drive = group("g2", 16500, -1.0)
        vm.axleGroupsList.addAll(listOf(steer, drive))

        assertTrue(vm.checkAxleGroupOverWeight(steer))
        assertFalse(vm.checkAxleGroupOverWeight(drive))
        // Group mode sums the entered groups (an empty one counts as 0): 6.5 t is under 42.5 t.
        assertFalse(vm.checkTotalOverWeight())
        assertTrue(vm.anyOverweight())
        // 6.5 + 36.5 = 43 t, which becomes 43000 kg and exceeds axle type 5's 42500 kg GML limit.
        drive.weightInput = 36.5
        assertTrue(vm.checkTotalOverWeight())

        // The same figures in kilograms are light.
        vm.selectedUnit.value = MassUnit("Kilograms", true, 1)
        assertFalse(vm.checkAxleGroupOverWeight(steer))
        assertFalse(vm.checkTotalOverWeight())

        // Under HML the 43 t total is within 45.5 t, and a group with no HML limit is not checked.
        vm.selectedUnit.value = MassUnit("Tonnes", true, 1000)
        // The 43 t total is 43000 kg, which is within HML's 45500 kg. The steer group has no HML
        // limit, so it is not flagged.
        vm.selectedScheme.value = "HML"
        assertFalse(vm.checkAxleGroupOverWeight(steer))
        assertFalse(vm.checkTotalOverWeight())

        // With the scheme off (a unit that is not scheme-eligible) nothing is overweight.
        vm.selectedScheme.value = "GML"
        vm.schemeActive = false
        assertFalse(vm.checkAxleGroupOverWeight(steer))
        assertFalse(vm.checkTotalOverWeight())
        // The check also publishes its result in totalOverWeight.
        assertEquals(false, vm.totalOverWeight.value)
    }

    @Test
    fun singleModeChecksTheTotalQuantityAndIgnoresTheGroups() {
        vm.selectedVehicle.value = type(11, 3, "GML")
        vm.selectedAxleTypeId = 5
        vm.selectedUnit.value = MassUnit("Tonnes", true, 1000)
        vm.schemeActive = true
        val steer = group("g1", 6000, 30.0)
        vm.axleGroupsList.add(steer)
        // The steer group's 30 t is flagged here against its 6 t limit, and that flag stays set
        // after the mode changes.
        vm.checkAxleGroupOverWeight(steer)

        vm.singleQtyMode = true
        // Only the total quantity counts in single mode: 42 t is under 42.5 t, and 43 t is over
        // it.
        vm.totalQtyWeightInput = 42.0
        assertFalse(vm.checkTotalOverWeight())
        assertFalse(vm.anyOverweight())
        vm.totalQtyWeightInput = 43.0
        assertTrue(vm.checkTotalOverWeight())
        assertTrue(vm.anyOverweight())

        vm.singleQtyMode = false
        assertFalse(vm.checkTotalOverWeight())
        // Back in group mode, the total is 30 t and under the limit. anyOverweight still holds
        // because of the steer group.
        assertTrue(vm.anyOverweight())
    }

    @Test
    fun dialogListsFollowTypeThenAxleTypeThenScheme() {
        vm.vehicleTypesList.addAll(listOf(type(11, 3, "GML"), type(12, -1, "")))

        val types = vm.getVehicleTypeDropDownItems()
        assertEquals(listOf("Semi [GML]", "Semi"), types.map { it.name })
        // idStr joins the type id and the mass config id with "|". A massConfigId of -1 with an
        // empty name gives the plain label "Semi".
        assertEquals(listOf("11|3", "12|-1"), types.map { it.idStr })

        // Each item is named by its axle count and keyed by its axle type id, in axleCounts order.
        assertEquals(listOf("6" to 5, "5" to 6), vm.getAxleTypeDropDownItems(11, 3).map { it.name to it.id })
        assertEquals(listOf("GML", "HML"), vm.getAllowedSchemeDropDownItems(11, 3, 5))
        assertEquals(listOf("GML"), vm.getAllowedSchemeDropDownItems(12, -1, 6))
        // A type and mass config that do not belong together, or an unknown axle type, give nothing.
        assertTrue(vm.getAxleTypeDropDownItems(11, -1).isEmpty())
        assertTrue(vm.getAllowedSchemeDropDownItems(11, 3, 99).isEmpty())
    }
}
