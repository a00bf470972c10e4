/*
 * Builds a horizontal diagram of the selected vehicle, with trailer images on one row and axle
 * groups, hitches and per-group weight inputs on another, and keeps the screen in step with the
 * activity-scoped MassViewModel. Observers on vehicle types, selected vehicle, unit, total
 * overweight and scheme switch panels and activity controls on and off, and mark inputs and the
 * scheme button as overweight. All widths are whole or fractional multiples of sectionWidth, one
 * eighteenth of the scroll view's measured width, so the rows can only be built after that view
 * has been measured. Views are chained with RelativeLayout END_OF rules through generated ids. Two
 * fields carry state from one item to the next: drawableLeftMargin holds a gap's margin until the
 * next positioned view takes it, and lastAxleGroupId names the axle-row view that the next group,
 * hitch or weight input attaches to.
 */
package com.galritro.apac.massmanagement.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import kotlin.jvm.internal.Ref
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galritro.apac.common.ui.CustomHorizontalScrollView
import com.galritro.apac.common.ui.CustomInputDropDown
import com.galritro.apac.massmanagement.MassApplication
import com.galritro.apac.massmanagement.R
import com.galritro.apac.massmanagement.db.entity.Axle
import com.galritro.apac.massmanagement.db.entity.VehicleType
import com.galritro.apac.massmanagement.models.AxleGroup
import com.galritro.apac.massmanagement.models.MassUnit
import com.galritro.apac.massmanagement.models.VehicleImage
import com.galritro.apac.massmanagement.util.VEH_CONFIG_VEH_TYPE_CAB
import com.galritro.apac.massmanagement.util.VEH_CONFIG_VEH_TYPE_HITCH_A
import com.galritro.apac.massmanagement.util.VEH_CONFIG_VEH_TYPE_HITCH_B
import com.galritro.apac.massmanagement.util.VEH_CONFIG_VEH_TYPE_RIGID_CAB
import com.galritro.apac.massmanagement.util.VEH_CONFIG_VEH_TYPE_SINGLE_WHEEL
import com.galritro.apac.massmanagement.util.VEH_CONFIG_VEH_TYPE_STEER_WHEEL
import com.galritro.apac.massmanagement.util.VEH_CONFIG_VEH_TYPE_TRAILER
import com.galritro.apac.massmanagement.util.VEH_CONFIG_VEH_TYPE_TWIN_CAB
import com.galritro.apac.massmanagement.util.VEH_CONFIG_VEH_TYPE_TWIN_STEER_WHEEL
import com.galritro.apac.massmanagement.viewmodel.MassViewModel
import javax.inject.Inject
import kotlin.math.abs
import kotlin.math.roundToInt
import timber.log.Timber

class FragmentMassManagement : Fragment() {

    /**
     * Filled by the application component in onCreate, and must be set before the
     * ViewModelProvider call that reads it.
     */
    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Built with the activity as owner, so every fragment of the same activity that asks this way
     * gets the same instance and its state.
     */
    internal lateinit var massViewModel: MassViewModel
    /**
     * Not assigned in this class; reading it before other code assigns it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var totalLoadInput: WeightGroupEditText

    /**
     * Pixel margin put before the first and after the last item of each row, so the diagram does
     * not touch the scroll view edges.
     */
    internal val massLayoutHorizontalMargin = 50
    /**
     * Pixel width of one layout unit, set by createTrailerLayout. For example, a measured width of
     * 1080 gives 60, so a width of 2.5 draws 150 px wide. It stays 0 until that method runs.
     */
    private var sectionWidth: Int = 0
    /**
     * Pending start margin left by a gap entry. The next view that checks it copies it into its
     * marginStart and resets it to 0, so each gap shifts only one view.
     */
    private var drawableLeftMargin: Int = 0
    /**
     * Id of the last view added to the axle row, group or hitch; -1 before any. It is not cleared
     * between rebuilds, but after removeAllViews a stale id matches no view, so lookups on it
     * return null.
     */
    private var lastAxleGroupId: Int = -1

    companion object {
        /**
         * Takes no arguments; everything the screen shows comes from the shared view model.
         */
        fun newInstance(): FragmentMassManagement {
            return FragmentMassManagement()
        }
    }

    /**
     * Injection has to come before the view model lookup, because the lookup reads the lateinit
     * factory.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (activity?.application as MassApplication).applicationComponent?.inject(this)

        // activity!! throws if the fragment is not attached to an activity.
        massViewModel = ViewModelProvider(activity!!, viewModelFactory)[MassViewModel::class.java]
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView (inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {
        return inflater.inflate(R.layout.fragment_mass_management, container, false)
    }

    /**
     * Casting to ActivityMain here and in the observers means this fragment only works when hosted
     * by that activity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as ActivityMain).setFragmentType(ActivityMain.FRAGMENT_MASS_MANAGEMENT)

        // Observers only receive values once the view lifecycle reaches STARTED, so their
        // callbacks come after setupUI has run.
        addObservers()
        // setupUI ends in setInputModeAxleGroup, which goes through the view model's current axle
        // group list.
        setupUI()
    }

    private fun addObservers() {
        // Replaces the view model's cached vehicle type list with each new emission, then picks
        // one of three screen states.
        massViewModel.getVehicleTypes().observe(viewLifecycleOwner, object: Observer<List<VehicleType>> {
            override fun onChanged(vehicles: List<VehicleType>) {
                massViewModel.vehicleTypesList.clear()
                massViewModel.vehicleTypesList.addAll(vehicles)

                // Three cases: no types shows the no-types message, types without a selection
                // shows the no-selection message, and a selection shows the diagram.
                if (!vehicles.isEmpty()) {
                    // Manage main screen UI
                    if (null == massViewModel.selectedVehicle.value) {
                        (activity!! as ActivityMain).toggleSendButtonEnabled(false)

                        // These views belong to the activity layout, so they are found through the
                        // activity and not through requireView.
                        val vehicleGroupBtn = (activity!! as ActivityMain).findViewById<Group>(R.id.btn_vehicle_group)
                        vehicleGroupBtn.visibility = View.VISIBLE

                        val selectedVehicleTxt = (activity!! as ActivityMain).findViewById<TextView>(R.id.txt_selected_vehicle_type)
                        selectedVehicleTxt.visibility = View.GONE

                        // The same text view carries both empty-state messages; only the string
                        // differs between this branch and the no-types branch.
                        requireView().findViewById<TextView>(R.id.no_vehicle_selected).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.no_vehicle_selected).text = getString(R.string.no_vehicle_selected)

                        // Everything that needs a selected vehicle is hidden along with the
                        // diagram.
                        requireView().findViewById<LinearLayout>(R.id.axle_group_toggle).visibility    = View.GONE
                        requireView().findViewById<CustomInputDropDown>(R.id.units_spinner).visibility = View.GONE
                        requireView().findViewById<Button>(R.id.rego_btn).visibility                      = View.GONE
                        requireView().findViewById<Button>(R.id.scheme_btn).visibility                    = View.GONE
                        requireView().findViewById<CustomHorizontalScrollView>(R.id.mass_layout_scroll_view).visibility = View.GONE

                    } else {
                        // Only the message and the scroll view change here; the axle toggle, units
                        // spinner, rego and scheme buttons keep whatever visibility they had.
                        requireView().findViewById<TextView>(R.id.no_vehicle_selected).visibility = View.GONE
                        requireView().findViewById<CustomHorizontalScrollView>(R.id.mass_layout_scroll_view).visibility = View.VISIBLE

                        (activity!! as ActivityMain).toggleSendButtonEnabled(true)

                        val vehicleGroupBtn = (activity!! as ActivityMain).findViewById<Group>(R.id.btn_vehicle_group)
                        vehicleGroupBtn.visibility = View.VISIBLE

                        val selectedVehicleTxt = (activity!! as ActivityMain).findViewById<TextView>(R.id.txt_selected_vehicle_type)
                        selectedVehicleTxt.visibility = View.VISIBLE
                    }
                } else {

                    // Manage main screen UI
                    (activity!! as ActivityMain).toggleSendButtonEnabled(false)

                    // Unlike the no-selection case, the vehicle picker group is hidden too, since
                    // there is no type to pick from.
                    val vehicleGroupBtn = (activity!! as ActivityMain).findViewById<Group>(R.id.btn_vehicle_group)
                    vehicleGroupBtn.visibility = View.GONE

                    val selectedVehicleTxt = (activity!! as ActivityMain).findViewById<TextView>(R.id.txt_selected_vehicle_type)
                    selectedVehicleTxt.visibility = View.GONE

                    requireView().findViewById<TextView>(R.id.no_vehicle_selected).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.no_vehicle_selected).text = getString(R.string.no_vehicle_types)

                    requireView().findViewById<LinearLayout>(R.id.axle_group_toggle).visibility    = View.GONE
                    requireView().findViewById<CustomInputDropDown>(R.id.units_spinner).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.rego_btn).visibility                      = View.GONE
                    requireView().findViewById<Button>(R.id.scheme_btn).visibility                    = View.GONE
                    requireView().findViewById<CustomHorizontalScrollView>(R.id.mass_layout_scroll_view).visibility = View.GONE
                }
            }
        })

        // Changes to the selected vehicle go to a separate observer object that is given this
        // fragment.
        massViewModel.selectedVehicle.observe(viewLifecycleOwner, VehicleTypeObserver(this))

        // Null units are ignored, and nothing happens until a vehicle is selected.
        massViewModel.selectedUnit.observe(viewLifecycleOwner, object: Observer<MassUnit> {
            override fun onChanged(newSelectedUnit: MassUnit?) {
                newSelectedUnit?.let {
                    Timber.d("Unit selected: $newSelectedUnit")
                    massViewModel.selectedVehicle.value?.let {

                        // Apply scheme select to all views
                        massViewModel.schemeActive = newSelectedUnit.schemeEligible
                        Timber.d("Scheme active: ${massViewModel.schemeActive}")
                        // The scheme button is shown only for scheme-eligible units, and
                        // schemeActive keeps the same flag for the view model's own checks.
                        if (!massViewModel.schemeActive) {
                            requireView().findViewById<Button>(R.id.scheme_btn).visibility = View.GONE
                        } else {
                            requireView().findViewById<Button>(R.id.scheme_btn).visibility = View.VISIBLE
                        }

                        // A change of unit or scheme can change the overweight result, so the
                        // total is checked again here.
                        massViewModel.checkTotalOverWeight()
                    }
                }
            }
        })

        // Marks overweight state on the inputs of the current mode and sets the scheme button's
        // error background.
        massViewModel.totalOverWeight.observe(viewLifecycleOwner, object: Observer<Boolean> {
            override fun onChanged(totalOverWeight: Boolean) {

                // In single-quantity mode only the total input is marked, and the scheme button
                // follows the total flag alone.
                if(massViewModel.singleQtyMode) {
                    requireView().findViewById<WeightGroupEditText>(R.id.weight_group_total).setOverweight(totalOverWeight)
                    schemeBtnShowError(totalOverWeight)
                } else {
                    // With no axle groups there is nothing to mark, so the button follows the
                    // total flag.
                    if(massViewModel.axleGroupsList.isNullOrEmpty()) {
                        schemeBtnShowError(totalOverWeight)
                    } else {
                        // Each group input is marked from its own check. The scheme error is
                        // computed again on each pass: true when the total is over, otherwise true
                        // if any group has overWeight set. For example, total false with group
                        // flags [false, true] gives an error background. The value from the last
                        // pass is what remains.
                        for (axleGroup in massViewModel.axleGroupsList!!) {
                            axleGroup.weightInputView?.setOverweight(massViewModel.checkAxleGroupOverWeight(axleGroup))
                            schemeBtnShowError(if(!totalOverWeight) massViewModel.axleGroupsList!!.stream().anyMatch {
                                axle -> axle.overWeight
                            } else true)
                        }
                    }
                }
            }
        })

        // Posting the current unit back makes the unit observer run again, which refreshes scheme
        // button visibility and the overweight check. postValue delivers later on the main thread,
        // so the label below is set first.
        massViewModel.selectedScheme.observe(viewLifecycleOwner, object: Observer<String> {
            override fun onChanged(schemeName: String?) {
                massViewModel.selectedUnit.postValue(massViewModel.selectedUnit.value)
                requireView().findViewById<Button>(R.id.scheme_btn).text = massViewModel.selectedScheme.value
            }
        })
    }

    private fun setupUI() {
        // Vehicle selection is handled by a dialog owned by the activity.
        requireView().findViewById<Button>(R.id.rego_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as ActivityMain).showVehicleDialog()
            }
        })

        // Scheme details are also shown by a dialog owned by the activity.
        requireView().findViewById<Button>(R.id.scheme_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as ActivityMain).showSchemeInfoDialog()
            }
        })

        val spinner: CustomInputDropDown = requireView().findViewById(R.id.units_spinner)

        // Spinner entries are unit names in availableUnits order, and selection events go to
        // UnitSelectionRunnable together with this fragment.
        val unitData = ArrayList<String>()
        for (unit in massViewModel.availableUnits) {
            unitData.add(unit.name)
        }
        spinner.setStringValues(unitData)
        spinner.setOnItemSelectedEvent(UnitSelectionRunnable(spinner, this))
        // The initial choice is passed as a display name, so it has to match one of the unit.name
        // strings built above.
        spinner.setSelectedValue("Tonnes")

        // Setup group mode toggle
        requireView().findViewById<LinearLayout>(R.id.axle_group_toggle).setOnClickListener(object : View.OnClickListener {
            // Each tap on the toggle row switches between the two input modes.
            override fun onClick(v: View?) {
                toggleInputMode()
            }
        })
        // The screen starts in axle-group mode, with the per-group inputs shown and the total
        // input gone.
        setInputModeAxleGroup()
    }

    /**
     * Hides every group border, switches the mode, then runs the overweight checks again for the
     * mode just entered.
     */
    private fun toggleInputMode() {
        // hide border
        for (group in massViewModel.axleGroupsList!!) {
            group.borderView?.visibility = View.GONE
        }

        // singleQtyMode true means the screen is in single-quantity mode now, so it switches to
        // axle-group mode.
        if (massViewModel.singleQtyMode) {
            setInputModeAxleGroup()

            // Every group is checked, and the total is checked after each one. With zero groups,
            // no check runs in this branch.
            for (axleGroup in massViewModel.axleGroupsList!!) {
                massViewModel.checkAxleGroupOverWeight(axleGroup)
                massViewModel.checkTotalOverWeight()
            }
        } else {
            // Only the total matters in single-quantity mode, so only it is checked again.
            setInputModeSingleQty()

            massViewModel.checkTotalOverWeight()
        }
    }

    /**
     * The selected mode button is drawn with no background and baseBackground text, and the other
     * with its toggle drawable and gray text.
     */
    private fun setInputModeSingleQty() {
        massViewModel.singleQtyMode = true
        requireView().findViewById<TextView>(R.id.axle_group_mode_btn).setBackgroundResource(R.drawable.axle_group_toggle_left_bg)
        requireView().findViewById<TextView>(R.id.axle_group_mode_btn).setTextColor(ContextCompat.getColor(requireContext(), R.color.gray))
        requireView().findViewById<TextView>(R.id.single_qty_mode_btn).background = null
        requireView().findViewById<TextView>(R.id.single_qty_mode_btn).setTextColor(ContextCompat.getColor(requireContext(), R.color.baseBackground))
        requireView().findViewById<WeightGroupEditText>(R.id.weight_group_total).visibility = View.VISIBLE
        // Group inputs become INVISIBLE, not GONE, so they still take up their layout space while
        // hidden.
        for (axleGroup in massViewModel.axleGroupsList!!) {
            axleGroup.weightInputView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Sets the mode flag before touching views, so checks that run afterwards see axle-group mode.
     * The total input is GONE and every group input is visible.
     */
    internal fun setInputModeAxleGroup() {
        massViewModel.singleQtyMode = false
        requireView().findViewById<TextView>(R.id.axle_group_mode_btn).background = null
        requireView().findViewById<TextView>(R.id.axle_group_mode_btn).setTextColor(ContextCompat.getColor(requireContext(), R.color.baseBackground))
        requireView().findViewById<TextView>(R.id.single_qty_mode_btn).setBackgroundResource(R.drawable.axle_group_toggle_right_bg)
        requireView().findViewById<TextView>(R.id.single_qty_mode_btn).setTextColor(ContextCompat.getColor(requireContext(), R.color.gray))
        requireView().findViewById<WeightGroupEditText>(R.id.weight_group_total).visibility = View.GONE
        for (axleGroup in massViewModel.axleGroupsList!!) {
            axleGroup.weightInputView?.visibility = View.VISIBLE
        }
    }

    internal fun createVehLayout() {
        // The progress bar is shown at once, and the build runs from a later message on the main
        // thread. view?.post does nothing if the view is already gone.
        requireView().findViewById<ProgressBar>(R.id.layout_progress_bar).visibility = View.VISIBLE

        view?.post(CreateVehLayoutRunnable(this))
    }

    /**
     * Rebuilds the trailer row from the selected vehicle's layout entries, then builds the axle
     * row. The scroll view must already be measured.
     */
    internal fun createTrailerLayout() {
        requireView().findViewById<RelativeLayout>(R.id.trailer_layout).removeAllViews()

        // Stays -1 until the first image is placed, so that image is not recorded in trailerList.
        var lastVehicleItemId = -1
        // The scroll view's width is split into 18 sections; integer division drops any remainder.
        sectionWidth = requireView()!!.findViewById<HorizontalScrollView>(R.id.mass_layout_scroll_view).measuredWidth / 18

        massViewModel.selectedVehicle.value?.let {
            val trailerLayouts = it.vehicleLayouts

            trailerLayouts?.let {
                Timber.d("Creating trailer layout: $trailerLayouts")
                var trailerPos = -1
                // Entries with positive width are drawn as images. Entries with zero or negative
                // width only set a margin for the next drawn entry.
                for (layoutIndex in 0 until trailerLayouts.size) {
                    val trailerItem = trailerLayouts[layoutIndex]

                    // Guard against invalid width values
                    if(trailerItem.width > 0) {

                        // Drawn entries must be one of these four types; any other type gives
                        // null, and trailerItemBg!! below throws on it.
                        val trailerItemBg = when (trailerItem.type) {
                            VEH_CONFIG_VEH_TYPE_CAB -> R.drawable.cab
                            VEH_CONFIG_VEH_TYPE_TRAILER -> R.drawable.trailer
                            VEH_CONFIG_VEH_TYPE_RIGID_CAB -> R.drawable.rigid_cab
                            VEH_CONFIG_VEH_TYPE_TWIN_CAB -> R.drawable.cab
                            else -> null
                        }

                        // Widths may be fractional: 2.5 sections at 60 px rounds to 150 px.
                        val vehWidth = (sectionWidth * trailerItem.width!!).roundToInt()

                        val vehLayoutParams = RelativeLayout.LayoutParams(vehWidth, RelativeLayout.LayoutParams.WRAP_CONTENT)
                        // The first entry is pinned to the start with the outer margin, and later
                        // ones chain END_OF the previous image. The last entry also gets an end
                        // margin so the scroll content reaches past it.
                        if (layoutIndex == 0) {
                            vehLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                            vehLayoutParams.marginStart = massLayoutHorizontalMargin
                        } else {
                            vehLayoutParams.addRule(RelativeLayout.END_OF, lastVehicleItemId)

                            if (layoutIndex == trailerLayouts.size - 1) {
                                vehLayoutParams.marginEnd = massLayoutHorizontalMargin
                            }
                        }

                        // if there is a value > 0 set this as the layoutParams.setMarginStart
                        if (drawableLeftMargin > 0) {
                            // A pending gap replaces any margin set above, including the outer
                            // margin of the first entry. For example, a leading gap of -1 at 60 px
                            // gives a start margin of 60 instead of 50.
                            vehLayoutParams.marginStart = drawableLeftMargin
                            drawableLeftMargin = 0
                        }

                        // Drawn entries after the first are numbered from 0. For example, [cab,
                        // trailer, gap, trailer] records the trailers as positions 0 and 1.
                        if (lastVehicleItemId != -1) {
                            trailerPos++
                            massViewModel.trailerList.add(VehicleImage(trailerItem.type, trailerPos))
                        }

                        val vehicleImage = ImageView(requireContext())
                        // Each image gets a generated id so the next entry's END_OF rule can refer
                        // to it.
                        vehicleImage.id = View.generateViewId()
                        // keep track on last trailer item id that has been added
                        lastVehicleItemId = vehicleImage.id

                        // FIT_XY stretches the drawable to the computed width.
                        vehicleImage.scaleType = ImageView.ScaleType.FIT_XY
                        vehicleImage.setImageResource(trailerItemBg!!)
                        requireView().findViewById<RelativeLayout>(R.id.trailer_layout).addView(vehicleImage, vehLayoutParams)

                        // Only non-cab entries get a trailer ID button, and it receives the same
                        // position that was recorded in trailerList.
                        if (trailerItem.type != VEH_CONFIG_VEH_TYPE_CAB && trailerItem.type != VEH_CONFIG_VEH_TYPE_RIGID_CAB && trailerItem.type != VEH_CONFIG_VEH_TYPE_TWIN_CAB) {
                            createTrailerIDBtn(vehicleImage, trailerPos)
                        }
                    } else {
                        // The gap's size is stored for the next drawn entry, for example -1.5 at
                        // 60 px becomes 90. A gap at the end of the list stays pending and is used
                        // by the first axle-row view that checks it.
                        drawableLeftMargin = (abs(trailerItem.width!!)*sectionWidth).roundToInt()
                    }
                }

                // The axle row is built only when the vehicle has a layout list. Visualisation
                // counts as present when that list has any entries.
                createAxleGroupLayouts(!trailerLayouts.isEmpty())
            }
        }
    }

    private fun createTrailerIDBtn(trailerImageView: ImageView, trailerPos: Int) {
        // Styling comes from actionButtonStyle through the theme wrapper, with a defStyleAttr of
        // 0.
        val btn = Button(ContextThemeWrapper(requireContext(), R.style.actionButtonStyle), null, 0)

        btn.minWidth = 150
        btn.text = "TRAILER ID"
        btn.textAlignment = View.TEXT_ALIGNMENT_CENTER
        // The button starts INVISIBLE and is added with default layout params. The runnable posted
        // below runs after the button has gone through layout and receives the image and trailer
        // position.
        btn.visibility = View.INVISIBLE
        btn.id = View.generateViewId()

        requireView().findViewById<RelativeLayout>(R.id.trailer_layout).addView(btn)

        btn.post(TrailerIdButtonRunnable(btn, this, trailerImageView, trailerPos))

        // The click listener receives the same image and trailer position as the posted runnable.
        btn.setOnClickListener(TrailerIdClickListener(btn, trailerImageView, this, trailerPos))
    }

    /**
     * Rebuilds the axle row and the view model's axle group list for the chosen axle
     * configuration; sectionWidth must already be set.
     */
    private fun createAxleGroupLayouts (hasVisualisation: Boolean) {

        // Clear current axle group layout
        val parentView = requireView()
        // Clearing the views and the model list together keeps the list matched to the groups
        // drawn below.
        parentView.findViewById<RelativeLayout>(R.id.axle_layout).removeAllViews()

        var axleGroupLayoutLayoutParams: RelativeLayout.LayoutParams? = null
        val axleLayout = requireView().findViewById<RelativeLayout>(R.id.axle_layout)

        massViewModel.axleGroupsList.clear()

        massViewModel.selectedVehicle.value?.let {
            var selectedAxle: Axle? = null
            it.axles?.let { axles ->


                for (axle in axles)
                    // Picks the axle configuration whose id equals selectedAxleTypeId. If none
                    // matches, nothing is built and the group list stays empty.
                    if (axle.id == massViewModel.selectedAxleTypeId) {
                        selectedAxle = axle
                        break
                    }

                selectedAxle?.let { selectedAxle ->
                    Timber.d("Creating axle layout: $selectedAxle")

                    // The no-visualisation notice shows only when the vehicle had no trailer
                    // entries but this axle configuration has layouts.
                    parentView.findViewById<TextView>(R.id.no_visualisation).visibility = if (!hasVisualisation && !selectedAxle.axleLayouts.isEmpty()) View.VISIBLE else View.GONE

                    for (i in 0 until selectedAxle.axleLayouts.size) {
                        val axle = selectedAxle.axleLayouts[i]

                        // Without visualisation every group is drawn 3 sections wide. Hitch and gap
                        // entries keep their own width, so they are never drawn as groups.
                        val sections = if(hasVisualisation || axle.width <= 0) axle.width else 3

                        // Without visualisation, widths [2, -1, 0, 3] become [3, -1, 0, 3]: both
                        // groups draw 3 sections, the typed -1 hitch is skipped, and the 0 entry
                        // sets a zero gap.
                        if(sections > 0) {
                            // Each positive entry becomes one AxleGroup, in layout order.
                            val axleGroupModel = AxleGroup(axle.id, axle.type, axle.label, sections)
                            massViewModel.axleGroupsList.add(axleGroupModel)

                            // Transfer max weights to axle group
                            for (entry in axle.maxWeights.entries)
                                // The max weights are copied entry by entry, so changes to the
                                // group's map do not write back into the axle layout's map.
                                axleGroupModel.maxWeights[entry.key] = entry.value

                            // Pixel width of the group, for example 3 sections at 60 px is 180.
                            val axleGroupLayoutWidth = axleGroupModel.sections * sectionWidth
                            // True only when the view just before this group is a hitch; a stale
                            // id left over from an earlier build finds no view and gives false.
                            val connectToHitch = parentView.findViewById<View>(lastAxleGroupId)?.getTag(R.id.axle_group_type) == "hitch"

                            // Create axle group layout
                            val axleGroupLayout = RelativeLayout(requireContext())

                            // Add axle group to layout
                            if (axleGroupLayoutWidth > 0) {
                                // This width is 0 only when sectionWidth is 0. The layout is then
                                // not attached, but its sections, border runnable and weight input
                                // are still created.
                                axleGroupModel.axleGroupView = axleGroupLayout
                                // WRAP_CONTENT lets the section images inside set the group's
                                // size.
                                axleGroupLayoutLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

                                // Uses the same anchoring as the trailer row: the first group is
                                // pinned to the start, later groups chain END_OF the previous
                                // view, and the last gets the outer end margin.
                                if (i == 0) {
                                    axleGroupLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                                    axleGroupLayoutLayoutParams.marginStart = massLayoutHorizontalMargin
                                } else {
                                    axleGroupLayoutLayoutParams.addRule(RelativeLayout.END_OF, lastAxleGroupId)
                                    if (i == selectedAxle.axleLayouts.size - 1) {
                                        axleGroupLayoutLayoutParams.marginEnd = massLayoutHorizontalMargin
                                    }
                                }

                                // if there is a value > 0 set this as the layoutParams.setMarginStart
                                if (drawableLeftMargin > 0) {
                                    // A pending gap margin replaces the margin set above.
                                    axleGroupLayoutLayoutParams.marginStart = drawableLeftMargin
                                    drawableLeftMargin = 0
                                }
                                // This runs after the gap step, so without visualisation every
                                // group starts the outer margin past the previous one, whatever
                                // gap came before.
                                if (!hasVisualisation) {
                                    axleGroupLayoutLayoutParams.marginStart = massLayoutHorizontalMargin
                                }

                                // Track last axle group id that has been added
                                lastAxleGroupId = View.generateViewId()

                                // Set global ref id ready for next axle group + hitch
                                axleGroupLayout.setTag(R.id.axle_group_type, "axleGroup");
                                // The tag and id are set before adding, so the next group's
                                // connectToHitch lookup finds this view and reads "axleGroup".
                                axleGroupLayout.id = lastAxleGroupId
                                axleGroupModel.axleGroupView = axleGroupLayout
                                axleLayout.addView(axleGroupLayout, axleGroupLayoutLayoutParams)

                                // The listener and the border runnable each get their own
                                // Ref.ObjectRef holder, and both holders start out pointing at the
                                // same layout params object.
                                axleGroupLayout.setOnClickListener(AxleGroupClickListener(axleGroupLayoutWidth, axleGroupModel, i, selectedAxle, this, hasVisualisation, Ref.ObjectRef<ViewGroup.LayoutParams?>().apply { element = axleGroupLayoutLayoutParams }))
                            }

                            // Sections are drawn into the group layout whether or not that layout
                            // was attached to the row.
                            createAxles(axleGroupModel, axleGroupLayout, connectToHitch, hasVisualisation)

                            // run a post method to finalise the axle groups once view is ready
                            axleGroupLayout.post(AxleGroupBorderRunnable(axleGroupLayoutWidth, axleGroupLayout, axleGroupModel, this, hasVisualisation, Ref.ObjectRef<ViewGroup.LayoutParams?>().apply { element = axleGroupLayoutLayoutParams }))

                            // create the weight inputs and add them to the parent relativeLayout
                            createAxleWeightInput(axleGroupModel, axleLayout, axleGroupLayoutWidth, i, selectedAxle.axleLayouts.size - 1)

                            // Negative width with a type is a hitch
                        } else if(sections < 0 && !axle.type.isEmpty()) {
                            // Hitches are drawn only with visualisation; otherwise a hitch entry
                            // adds no view and sets no margin.
                            if(hasVisualisation) {
                                createHitch(axle.width, axle.type, axleLayout)
                            }
                            // Hack for empty spaces in the axle group layout
                        } else {
                            // Zero-width or untyped entries become a margin for the next view. For
                            // example, -2 at 60 px gives 120, and 170 when the entry comes first
                            // in the list.
                            drawableLeftMargin = (abs(axle.width)*sectionWidth)
                            if(i == 0) {
                                drawableLeftMargin += massLayoutHorizontalMargin
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Width is the absolute section count times sectionWidth, for example -1 at 60 px is 60 px.
     */
    private fun createHitch(width: Int, type: String, axleLayout: RelativeLayout) {
        val hitchWidth = (abs(width)*sectionWidth)
        val hitchLayoutParams = RelativeLayout.LayoutParams(hitchWidth, RelativeLayout.LayoutParams.WRAP_CONTENT)
        hitchLayoutParams.addRule(RelativeLayout.END_OF, lastAxleGroupId)
        // if there is a value > 0 set this as the layoutParams.setMarginStart
        hitchLayoutParams.marginStart = drawableLeftMargin
        // The pending margin is always used and cleared here, so a hitch gets margin 0 when no gap
        // came before it.
        drawableLeftMargin = 0

        // find hitch bg to set
        val hitchView = ImageView(requireContext())
        // Types other than the two hitch kinds get no background and take up space as a blank
        // view.
        when(type) {
            VEH_CONFIG_VEH_TYPE_HITCH_A -> hitchView.setBackgroundResource(R.drawable.hitch_a)
            VEH_CONFIG_VEH_TYPE_HITCH_B -> hitchView.setBackgroundResource(R.drawable.hitch_b)
        }

        // The hitch becomes the new anchor and is tagged "hitch", so the next group draws its
        // first section with axle_left_hitch.
        lastAxleGroupId = View.generateViewId()
        hitchView.setTag(R.id.axle_group_type, "hitch");
        hitchView.id = lastAxleGroupId
        axleLayout.addView(hitchView, hitchLayoutParams)
    }

    /**
     * Adds one image per section, each sectionWidth wide and chained END_OF the previous one; a
     * group with 0 sections adds nothing.
     */
    private fun createAxles(axleGroup: AxleGroup, axleGroupLayout: RelativeLayout, connectToHitch: Boolean, hasVisualisation: Boolean) {
        var lastSectionId: Int = -1
        for(sectionIndex in 1..axleGroup.sections) {
            val sectionLayoutParams = RelativeLayout.LayoutParams(sectionWidth, RelativeLayout.LayoutParams.WRAP_CONTENT)
            if(sectionIndex == 1) {
                sectionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                sectionLayoutParams.addRule(RelativeLayout.END_OF, lastSectionId)
            }

            // Any margin still pending shifts the first section that sees it, and is then cleared.
            if(drawableLeftMargin > 0) {
                sectionLayoutParams.marginStart = drawableLeftMargin
                drawableLeftMargin = 0
            }

            val sectionView = ImageView(requireContext())
            lastSectionId = View.generateViewId()
            sectionView.scaleType = ImageView.ScaleType.FIT_CENTER
            sectionView.adjustViewBounds = true
            sectionView.id = lastSectionId

            // Without visualisation, sections get no image but still take sectionWidth each, which
            // gives the group its width.
            if(hasVisualisation) {

                // Single and steer types repeat the same axle image in every section. Other types
                // get a left cap, middle pieces and a right cap: 3 sections draw left, middle,
                // right, and 2 draw left, right. With 1 section only the left branch matches,
                // because when stops at the first match.
                when (axleGroup.type) {
                    VEH_CONFIG_VEH_TYPE_SINGLE_WHEEL, VEH_CONFIG_VEH_TYPE_TWIN_STEER_WHEEL, VEH_CONFIG_VEH_TYPE_STEER_WHEEL -> {
                        sectionView.setImageResource(R.drawable.axle)
                    }
                    else -> {
                        when (sectionIndex) {
                            1 -> {
                                if (!connectToHitch) {
                                    sectionView.setImageResource(R.drawable.axle_left)
                                } else {
                                    sectionView.setImageResource(R.drawable.axle_left_hitch)
                                }
                            }
                            in 2 until axleGroup.sections -> sectionView.setImageResource(R.drawable.axle_middle)
                            axleGroup.sections -> sectionView.setImageResource(R.drawable.axle_right)
                        }
                    }

                }
            }

            axleGroupLayout.addView(sectionView, sectionLayoutParams)
        }
    }

    /**
     * Places the group's weight input END_OF the current anchor and aligned to the row bottom, at
     * least as wide as the group.
     */
    private fun createAxleWeightInput(axleGroup: AxleGroup, axleLayout: RelativeLayout, groupWidth: Int, pos: Int, totalSections: Int) {
        val totalWeightInputLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        totalWeightInputLayoutParams.addRule(RelativeLayout.END_OF, lastAxleGroupId)
        totalWeightInputLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

        val weightGroupTotal = WeightGroupEditText(requireContext())
        weightGroupTotal.setTitleTxt(axleGroup.label)
        weightGroupTotal.setHintTxt("Enter QTY")
        weightGroupTotal.minWidth = axleGroup.sections * sectionWidth

        // Assign input ref to axle group
        axleGroup.weightInputView = weightGroupTotal

        // The group border shows while the input is being edited and is hidden again when focus
        // leaves.
        weightGroupTotal.setEditRunnable(object : java.lang.Runnable {
            override fun run() {
                axleGroup.borderView?.visibility = View.VISIBLE
            }
        })

        // The confirm runnable receives the same layout params, group width, position and last
        // index as the margin runnable posted below.
        weightGroupTotal.setConfirmBtnRunnable(AxleWeightOverweightRunnable(weightGroupTotal, this, axleGroup, axleLayout, totalWeightInputLayoutParams, groupWidth, pos, totalSections))
        weightGroupTotal.setFocusRemovedRunnable(object : Runnable {
            override fun run() {
                axleGroup.borderView?.visibility = View.GONE
            }
        })

        axleLayout.addView(weightGroupTotal, totalWeightInputLayoutParams)
        // Inputs are read-only only when massFieldsEditable is exactly false; a null value leaves
        // them editable.
        weightGroupTotal.setReadonly(massViewModel.massFieldsEditable.value == false)

        // Posted so that it runs after the input has gone through layout.
        weightGroupTotal.post(AxleWeightMarginRunnable(weightGroupTotal, this, axleGroup, axleLayout, totalWeightInputLayoutParams, groupWidth, pos, totalSections))
    }

    /**
     * Searches from the root view, so it finds the scheme button anywhere in the window. The safe
     * calls make it do nothing once the view is gone; true selects the error background.
     */
    private fun schemeBtnShowError(error: Boolean) {
        view?.rootView?.findViewById<Button>(R.id.scheme_btn)?.setBackgroundResource(when (error) {
            true -> R.drawable.label_error_selector
            false -> R.drawable.label_selector
        })
    }

}
