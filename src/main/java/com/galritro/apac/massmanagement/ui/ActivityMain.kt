package com.galritro.apac.massmanagement.ui

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.device.sendIVUCommand
import com.galritro.apac.common.extensions.contextCompatSetTextAppearance
import com.galritro.apac.common.ivu.IVUMessage
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.permissions.TNPermissionRequest
import com.galritro.apac.common.ui.CustomInputDropDown
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.ui.hideLoadingDialog
import com.galritro.apac.common.ui.showAppMenu
import com.galritro.apac.common.ui.showConfirmDialog
import com.galritro.apac.common.ui.showCustomViewDialog
import com.galritro.apac.common.ui.showLoadingDialog
import com.galritro.apac.common.ui.showLoginRequiredDialog
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.ui.showServiceDisabledDialog
import com.galritro.apac.common.ulmopro.UlmoUtils
import com.galritro.apac.massmanagement.MassApplication
import com.galritro.apac.massmanagement.R
import com.galritro.apac.massmanagement.db.entity.MassHistory
import com.galritro.apac.massmanagement.models.MassUnit
import com.galritro.apac.massmanagement.models.OBM.OBMChannel
import com.galritro.apac.massmanagement.models.OBM.OBMInfo
import com.galritro.apac.massmanagement.util.ENDLOC
import com.galritro.apac.massmanagement.util.MM_ALLOW_MANUAL_MASS_ENTRY
import com.galritro.apac.massmanagement.util.MM_FETCH_MASS_FROM_SCALES
import com.galritro.apac.massmanagement.util.MM_MAX_HISTORY_RECORDS
import com.galritro.apac.massmanagement.util.MM_SHOW_LOCATIONS_BUTTONS
import com.galritro.apac.massmanagement.util.MassSettings
import com.galritro.apac.massmanagement.util.REFERENCE
import com.galritro.apac.massmanagement.util.SERVICE_CODE
import com.galritro.apac.massmanagement.util.STARTLOC
import com.galritro.apac.massmanagement.viewmodel.MassViewModel

import java.text.DecimalFormat

import javax.inject.Inject

import org.json.JSONException

import timber.log.Timber

class ActivityMain : AppCompatActivity() {

    lateinit var massViewModel: MassViewModel
    lateinit var massSettings: MassSettings

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private var selectVehicleDialog: Dialog? = null
    private var loginDialog: Dialog? = null
    private val fm = supportFragmentManager
    /**
     * -1 matches no fragment constant until setFragmentType runs.
     */
    private var currentFragment = -1
    internal val handler = Handler()
    internal var submittingDialog: Dialog? = null
    internal var syncingDialog: Dialog? = null
    internal var fetchingMassDialog: Dialog? = null
    /**
     * The fetch timeout reads this to decide whether to show the error dialog.
     */
    internal var massFetchSuccessful = false
    internal var alreadyShowSyncingDialog = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_main)
        val applicationComponent = (application as MassApplication).applicationComponent
        // Injection must run before the ViewModelProvider call, which reads viewModelFactory.
        applicationComponent?.inject(this)
        massViewModel = ViewModelProvider(this, viewModelFactory).get(MassViewModel::class.java)
        massSettings = (application as MassApplication).massSettings
        // This sets the header and currentFragment. The fragment itself is added in onPostResume.
        setFragmentType(FRAGMENT_MASS_MANAGEMENT)
        addOnSyncDialogObserver()
        // The service check runs only after the permission request succeeds.
        requestMassPermissions()
        getMassSettingsFromDB()
        setHeaderOnClickListeners()
        createMassUnits()
        if (UlmoUtils.isRunningOnUlmoPro(this)) {
            (findViewById<View>(Window.ID_ANDROID_CONTENT) as? ViewGroup)?.getChildAt(
                0
            )?.viewTreeObserver?.addOnGlobalLayoutListener {
                // The listener fires on every layout pass, so the content root is looked up again
                // each time instead of being kept.
                if ((findViewById<View>(Window.ID_ANDROID_CONTENT) as? ViewGroup)?.getChildAt(
                        0
                    ) != null
                ) {
                    if (isKeyboardOpen()) {
                        Timber.d("KEYBOARD OPEN")
                        (findViewById<View>(Window.ID_ANDROID_CONTENT) as? ViewGroup)?.getChildAt(
                            0
                        )?.requestLayout() // Calling this will call onMeasure again
                    } else {
                        // keyboard is closed
                        Timber.d("KEYBOARD CLOSE")
                    }


                }
            }
        }
    }

    private fun isKeyboardOpen(): Boolean {
        // Converts a dp value into pixels
        fun dpToPx(dp: Int): Int =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                Resources.getSystem().displayMetrics
            ).toInt()

        val rootView = findViewById<View>(android.R.id.content)
        val r = Rect()
        rootView.getWindowVisibleDisplayFrame(r) // excluding input method UI
        val heightDiff = rootView.height - r.height()
        // The keyboard counts as open when the hidden height exceeds 100dp. For example, a 1920px
        // root with a 1100px visible frame gives 820px, which is above the threshold at any common
        // density.
        return heightDiff > dpToPx(KEYBOARD_VISIBLE_THRESHOLD_DP)
    }


    /**
     * Retrieves the settings for mass hub from the database
     */
    private fun getMassSettingsFromDB() {
        // getting the current value
        massViewModel.fetchFromScales = massSettings.getBoolean(
            MM_FETCH_MASS_FROM_SCALES,
            SERVICE_CODE
        )
        massViewModel.allowManualEntry = massSettings.getBoolean(
            MM_ALLOW_MANUAL_MASS_ENTRY,
            SERVICE_CODE
        )
        // The history limit is read once here and has no observer, so a later change is only
        // picked up on the next onCreate.
        massViewModel.maxHistoryLimit = massSettings.getInt(
            MM_MAX_HISTORY_RECORDS,
            SERVICE_CODE
        )

        // observing any changes to the value
        massSettings.observeConfig(MM_FETCH_MASS_FROM_SCALES, SERVICE_CODE).observe(
            this,
            {
                // A missing config reads as "false". Any value other than "true" (case ignored)
                // also gives false.
                val currentValue = (it?.value ?: "false").toBoolean()
                massViewModel.fetchFromScales = currentValue
            }
        )

        massSettings.observeConfig(MM_ALLOW_MANUAL_MASS_ENTRY, SERVICE_CODE).observe(
            this,
            {
                // A missing config defaults to allowing manual entry.
                val currentValue = (it?.value ?: "true").toBoolean()
                massViewModel.allowManualEntry = currentValue
            }
        )

        massSettings.observeConfig(MM_SHOW_LOCATIONS_BUTTONS, SERVICE_CODE).observe(
            this,
            {
                val currentValue = (it?.value ?: "true").toBoolean()
                massViewModel.showLocationButtons = currentValue
            }
        )


    }

    /**
     * Creates the mass data units
     */
    private fun createMassUnits() {
        val units = massViewModel.availableUnits
        // Clearing first keeps the list from growing when onCreate runs again against the same
        // ViewModel.
        units.clear()
        units.add(MassUnit("Kilograms", true, 1))
        // kgMultiplier is the number of kilograms in one unit, so 1 tonne = 1000 kg. The last
        // three units get no multiplier, and the scheme info dialog shows "N/A" for them.
        units.add(MassUnit("Tonnes", true, 1000))
        units.add(MassUnit("Litres", true, 1))
        units.add(MassUnit("PSI", false))
        units.add(MassUnit("KPA", false))
        units.add(MassUnit("Livestock Count", false))
    }

    /**
     * Handles the requesting of permissions on app launch
     */
    private fun requestMassPermissions(){
        TNPermissionRequest.requestAppPermissions(
            this,
            *emptyArray<TNPermissionRequest>(),
            runnableOnSuccess = Runnable { checkServiceEnabled() }
        )
    }

    /**
     * This makes the vehicle types request run once per activity instance, even if the enabled
     * callback fires again.
     */
    private var isRequested = false

    /**
     * Checks if the MASS Service is Enabled or not
     */
    private fun checkServiceEnabled() {
        massSettings.observeIsServiceEnabled(this, SERVICE_CODE, {
            if (!isRequested) {
                // Always refresh vehicle types on Main Activity start up
                massViewModel.requestVehTypesManifest()
                isRequested = true
            }
        }, {
            // When the service is disabled, the dialog receives an intent that relaunches this
            // activity, and this instance finishes.
            val pendingIntent =
                PendingIntent.getActivity(
                    this, 0, Intent(
                        this,
                        ActivityMain::class.java
                    ), PendingIntent.FLAG_UPDATE_CURRENT
                )
            showServiceDisabledDialog(
                this,
                SERVICE_CODE,
                pendingIntent = pendingIntent
            )
            finish()
        })
    }

    /**
     * Based on the login activity's result, we either fetch the logged in user, or we prompt the
     * user to login.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, including a cancel, prompts for login again.
        if (requestCode == RC_GET_LOGIN) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    TNUserManager.getLoggedInUser(this)
                }
                else -> loginRequired()
            }
        }
    }

    /**
     * Prompts the user to login.
     */
    private fun loginRequired() {
        // onResume and submitDeclaration can both call this, and the check keeps a second login
        // dialog from stacking on a visible one.
        if (loginDialog?.isShowing != true) {
            loginDialog = showLoginRequiredDialog(this)
        }
    }

    override fun onPause() {
        // fetchFromScales can change through its observer between onResume and onPause, so the
        // value onResume acted on decides.
        if (ivuReceiverRegistered) {
            try {
                unregisterReceiver(ivuBroadcastReceiver)
            }catch (e: IllegalArgumentException){
                // The receiver was not registered
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (TNUserManager.getLoggedInUser(this) == null) {
            loginRequired()
        }
        ivuReceiverRegistered = massViewModel.fetchFromScales
        if (massViewModel.fetchFromScales) {
            // The receiver is registered only while resumed and only when scales are enabled. It
            // listens for the "ivu." action of the OBM record.
            registerReceiver(
                ivuBroadcastReceiver, IntentFilter(CommsConstants.IVU_INBOUND_MSG_PREFIX + IVUMessage.Record.OBM.name)
            )
        }
    }

    /**
     * Adds an observer to isSyncing
     */
    private fun addOnSyncDialogObserver() {
        massViewModel.isSyncing().observe(this, SyncDialogObserver<Boolean>(this@ActivityMain))
    }

    /**
     * Sets up click actions on each of the menu buttons
     */
    private fun setHeaderOnClickListeners() {
        val btnBack = findViewById<ImageButton>(R.id.btn_back)
        btnBack.setOnClickListener {
            // On the main screen, back closes the activity. On other screens it pops the fragment
            // back stack.
            if (currentFragment == FRAGMENT_MASS_MANAGEMENT) {
                finish()
            } else {
                onBackPressed()
            }
        }
        val fetchBtn = findViewById<ImageButton>(R.id.btn_fetch_mass)
        // fetch Mass
        fetchBtn.setOnClickListener(HeaderClickListener(this))
        val btnSelectVehicle = findViewById<ImageButton>(R.id.btn_vehicle)
        btnSelectVehicle.setOnClickListener {
            if (massViewModel.vehicleTypesList.isNotEmpty()) {
                showVehicleDialog()
            } else {
                showMsgDialog(
                    this,
                    getString(R.string.no_vehicle_configuration_header),
                    getString(R.string.no_vehicle_configuration_message)
                )
            }
        }

        val btnHistory = findViewById<ImageButton>(R.id.btn_history)
        btnHistory.setOnClickListener {
            // Adding the transaction to the back stack lets back return to the mass management
            // fragment.
            fm.beginTransaction().replace(
                R.id.main_frame,
                FragmentHistory.newInstance(),
                FRAGMENT_HISTORY_TAG
            ).addToBackStack(null).commit()
        }

        val btnSend = findViewById<ImageButton>(R.id.btn_send)
        // Add a click listener for the send button
        btnSend.setOnClickListener { this.validateDeclaration() }
        val btnMenu = findViewById<ImageButton>(R.id.header_menu_btn)
        btnMenu.setOnClickListener { showAppMenu(this) }
    }

    /**
     * Tries to fetch the mass from the IVU.
     */
    internal fun fetchMassFromScales() {
        // Start the loading dialog and requesting sending the OBM message
        massFetchSuccessful = false
        fetchingMassDialog = showLoadingDialog(this, getString(R.string.fetch_mass))
        Timber.d("Fetching mass")
        sendIVUCommand(application, IVUMessage.getOBMMessage())
        // Auto close the dialog after 15s
        Handler().postDelayed({
            if (!massFetchSuccessful) {
                hideLoadingDialog(fetchingMassDialog)
                showFetchMassErrorDialog()
            }
        }, 15000)
    }

    /**
     * Shows an error message if there was a problem fetching mass from the scales
     */
    fun showFetchMassErrorDialog() {
        // Let user know the fetch failed
        showConfirmDialog(
            this,
            getString(R.string.error),
            getString(R.string.fetch_mass_from_scale_fail_message),
            getString(R.string.retry),
            if (massViewModel.allowManualEntry) getString(R.string.ok) else getString(R.string.exit),
            runnableOnLeft = Runnable {
                // If manual entry is allowed, allow the user to enter manually, else force them to exit the screen
                if (massViewModel.allowManualEntry) {
                    massViewModel.massFieldsEditable.value = true
                } else {
                    finish()
                }
            },
            runnableOnRight = Runnable {
                fetchMassFromScales()
            }
        )
    }

    /**
     * Toggles whether the send button is enabled
     */
    fun toggleSendButtonEnabled(enabled: Boolean) {
        val btnTxt = findViewById<TextView>(R.id.txt_send_btn)
        contextCompatSetTextAppearance(
            btnTxt, this,
            if (enabled) R.style.NavigationHeaderButtonGreenTextStyle else R.style.NavigationHeaderButtonGrayTextStyle
        )
        val btnSend = findViewById<ImageButton>(R.id.btn_send)
        btnSend.isEnabled = enabled
    }

    /**
     * Opens up the dialog to allow the user to set up the current vehicle
     */
    fun showVehicleDialog() {
        val viewSelectVehicle = layoutInflater.inflate(R.layout.vehicle_dialog, null)
        val regoInput: CustomInputText = viewSelectVehicle.findViewById(R.id.rego_input)
        regoInput.setText(massViewModel.selectedRego)
        val vehicleStateSpinner: CustomInputDropDown =
            viewSelectVehicle.findViewById(R.id.vehicle_state_spinner)
        val utils = Utils(this)
        val states = utils.registrationStates()
        if (states != null) {
            val stateNames = ArrayList<String>()
            // registrationStates is expected to be a JSON array of strings, and any other shape
            // throws here.
            val jsonElement = JsonParser().parse(states)
            val jsonArray = jsonElement.asJsonArray
            for (state in jsonArray) stateNames.add(state.asString)
            vehicleStateSpinner.setStringValues(stateNames)
        }

        val vehicleTypeSpinner =
            viewSelectVehicle.findViewById<CustomInputDropDown>(R.id.vehicle_type_spinner)
        vehicleTypeSpinner.setDropDownItems(massViewModel.getVehicleTypeDropDownItems())
        val vehicle = massViewModel.selectedVehicle.value
        vehicle?.let {
            vehicleTypeSpinner.setSelectedValue(
                if (it.massConfigName.isEmpty()) {
                    it.vehicleConfigName
                } else {
                    "${it.vehicleConfigName} [${it.massConfigName}]"
                }
            )

        }

        // The state spinner's selection is restored only after its values were set above.
        vehicleStateSpinner.selectedValue = massViewModel.selectedRegoState

        vehicleTypeSpinner.requestFocus()

        vehicleTypeSpinner.setOnItemSelectedEvent(
            VehicleDialogSpinnerRunnable(
                this@ActivityMain,
                viewSelectVehicle
            )
        )

        /**
         * Body code executes on confirmation of the dialog
         */
        // building the dialog itself
        selectVehicleDialog = showCustomViewDialog(
            this,
            getString(R.string.change_vehicle_settings_header),
            viewSelectVehicle,
            getString(R.string._confirm),
            getString(R.string.cancel),
            Runnable {
                // clearing out any pre existing trailer and axle lists
                massViewModel.axleGroupsList.clear()
                massViewModel.trailerList.clear()
                // if there is a value in the rego box, set that and save
                if (!viewSelectVehicle.findViewById<CustomInputText>(R.id.rego_input).text.isNullOrEmpty()) {
                    val vehicleCompositeId =
                        viewSelectVehicle.findViewById<CustomInputDropDown>(R.id.vehicle_type_spinner).selectedItemCompositeId
                    vehicleCompositeId?.let {
                        // An empty id returns without dismissing, and because isDismissOnAction is
                        // false the dialog stays open.
                        if (it.isEmpty()) return@Runnable
                        // The composite id has the form "typeId|massConfigId", so "12|34" gives
                        // type 12 and mass config 34. A value without "|" uses the same number for
                        // both, and a part that is not a whole number throws NumberFormatException.
                        val vehicleIds = it.split("|")
                        val vehicleTypeId = vehicleIds.first().toInt()
                        val massConfigId = vehicleIds.last().toInt()

                        // The dialog is dismissed by hand here because isDismissOnAction is false,
                        // so it closes only once a vehicle id was read.
                        selectVehicleDialog?.dismiss()
                        massViewModel.setSelectedVehicle(
                            viewSelectVehicle.findViewById<CustomInputText>(R.id.rego_input).text.toString(),
                            viewSelectVehicle.findViewById<CustomInputDropDown>(R.id.vehicle_state_spinner).selectedValue!!,
                            vehicleTypeId,
                            massConfigId,
                            viewSelectVehicle.findViewById<CustomInputDropDown>(R.id.axle_type_spinner).selectedItemId,
                            viewSelectVehicle.findViewById<CustomInputDropDown>(R.id.schemes_spinner).selectedValue!!
                        )
                    }
                } else {
                    viewSelectVehicle.findViewById<CustomInputText>(R.id.rego_input)
                        .setShowValidationError()
                }
            },
            isDismissOnAction = false
        )
    }

    /**
     * Responsible for checking if any of the axles/trailers aren't set to overweight
     * In the case an axle is overweight, a dialog will be displayed to the user asking if they are sure they want to proceed
     */
    private fun validateDeclaration() {

        // Validate to see if either the total tonnage has been set, or if axle mode is set, that at least one axle has mass set
        if ((massViewModel.singleQtyMode && massViewModel.totalQtyWeightInput == -1.0) || (!massViewModel.singleQtyMode && massViewModel.axleGroupsList.all { it.weightInput == -1.0 })) {
            val massInputMode = if (massViewModel.singleQtyMode) {
                getString(R.string.no_mass_enter_total_type_message)
            } else {
                getString(R.string.no_mass_enter_axle_type_message)
            }

            // If no mass has been set, we need to force the user to input a mass
            showMsgDialog(
                this,
                getString(R.string.no_mass_enter_header),
                getString(R.string.no_mass_enter_message, massInputMode),
                getString(R.string.ok)
            )
            return
        }
        if (massViewModel.anyOverweight()) {

            // The message names the total when the total is overweight, and otherwise the axles.
            val massInputMode = if (massViewModel.totalOverWeight.value == true) {
                getString(R.string.overweight_total_type_message)
            } else {
                getString(R.string.overweight_axle_type_message)
            }

            showConfirmDialog(
                this,
                getString(R.string.overweight_header),
                getString(
                    R.string.overweight_message,
                    massInputMode,
                    massViewModel.selectedScheme.value
                ),
                getString(R.string.proceed),
                getString(R.string.cancel),
                runnableOnRight = Runnable {
                    showAdditionalInfoDialog()
                }
            )
        } else {
            showAdditionalInfoDialog()
        }
    }

    /**
     * Responsible for creating and showing the additional information dialog
     */
    private fun showAdditionalInfoDialog() {
        val additionalInfoView =
            layoutInflater.inflate(R.layout.additional_info_dialog, null)



        if (!massViewModel.showLocationButtons) {
            val startLocInput =
                additionalInfoView.findViewById<CustomInputText>(R.id.start_location_input)
            startLocInput.visibility = View.GONE

            val endLocInput =
                additionalInfoView.findViewById<CustomInputText>(R.id.end_location_input)
            endLocInput.visibility = View.GONE
        }

        showCustomViewDialog(
            this,
            getString(R.string.additional_information),
            additionalInfoView,
            getString(R.string.next),
            getString(R.string.cancel),
            isDismissOnAction = false,
            runnableOnRight = Runnable {

                val additionalFields = mutableMapOf<String, String>()

                // Get reference field
                additionalInfoView.findViewById<CustomInputText>(R.id.reference_input)
                    .text?.let {
                        // The reference key is added only when the input text is not null.
                        additionalFields[REFERENCE] = it
                    }

                // Get startloc and endloc fields
                val startLoc: String
                // startloc and endloc are always written, as empty strings when the location
                // inputs are hidden.
                var endLoc = ""
                if (massViewModel.showLocationButtons) {
                    startLoc =
                        additionalInfoView.findViewById<CustomInputText>(R.id.start_location_input).text.orEmpty()
                    endLoc = additionalInfoView.findViewById<CustomInputText>(R.id.end_location_input).text.orEmpty()
                } else {
                    startLoc = ""
                }

                additionalFields[STARTLOC] = startLoc
                additionalFields[ENDLOC] = endLoc

                // The history record must exist before the confirm dialog, which builds its table
                // from massViewModel.massHistory.
                massViewModel.createMassHistory(additionalFields)
                showConfirmDeclarationDialog()
            }
        )
    }

    /**
     * Responsible for showing the confirm declaration dialog
     */
    private fun showConfirmDeclarationDialog() {
        val populateView =
            generateSummaryTableView(massViewModel.massHistory.getTableFormattedData())

        showCustomViewDialog(
            this,
            getString(R.string.confirm_declaration_header),
            populateView,
            getString(R.string.submit),
            getString(R.string.cancel),
            isDismissOnAction = false,
            runnableOnRight = Runnable {
                submitDeclaration()
            }
        )
    }

    /**
     * Used by the submit button on the confirm declaration dialog to check that the current declaration is complete,
     * before then calling the view model to handle the submission process
     */
    private fun submitDeclaration() {
        // If no user is logged in, throw the login required dialog
        val driverId = TNUserManager.getLoggedInUser(this)?.id
        if (driverId != null) {
            // The submitting state is observed only for a submission that starts, and before it
            // starts, so the observer sees its changes.
            massViewModel.isSubmitting().observe(this, SubmitDeclarationObserver(this@ActivityMain))
            massViewModel.submitDeclaration(driverId)
        } else {
            loginRequired()
        }
    }

    /**
     * Shows the scheme info dialog, which provides a summary of the maximum possible allowed masses for the current configuration
     */
    fun showSchemeInfoDialog() {
        // Create a list of maximum mass values so far
        val maximumMassValues = linkedMapOf<String, String>()
        // Get the total maximum, strip the trailing zeros and add it to the list
        val decimalFormatNoTrailingZeros = DecimalFormat("0.#")

        // If no axle of the selected vehicle matches selectedAxleTypeId, the map stays empty and
        // the dialog shows an empty table.
        massViewModel.selectedVehicle.value?.axles?.firstOrNull { it.id == massViewModel.selectedAxleTypeId }
            ?.let {
                if (it.maxWeights[massViewModel.selectedScheme.value] == null || massViewModel.selectedUnit.value?.kgMultiplier == null) {
                    maximumMassValues["TOTAL MAXIMUM: "] = "N/A"
                } else {
                    // Maximum weights are divided by the unit's kg multiplier and printed with at
                    // most one decimal. For example, 42500 with Tonnes (1000) shows "42.5 Tonnes",
                    // and 42000 shows "42".
                    maximumMassValues["TOTAL MAXIMUM: "] =
                        "${decimalFormatNoTrailingZeros.format(it.maxWeights[massViewModel.selectedScheme.value]!!.toDouble() * 1.0 / massViewModel.selectedUnit.value?.kgMultiplier!!)} ${massViewModel.selectedUnit.value?.name}"
                }

                // Adds a spacer
                maximumMassValues[""] = ""

                // Go through all the axle groups and add them
                massViewModel.axleGroupsList.forEach {
                    val maximumWeight = it.maxWeights[massViewModel.selectedScheme.value]
                    if (maximumWeight != null) {
                        maximumMassValues["${it.label}: "] = if (massViewModel.selectedUnit.value?.kgMultiplier == null) {
                            "N/A"
                        } else {
                            "${decimalFormatNoTrailingZeros.format(maximumWeight.toDouble()*1.0 / massViewModel.selectedUnit.value?.kgMultiplier!!.toDouble())} ${massViewModel.selectedUnit.value?.name}"
                        }
                    }
                }
            }


        // We need to generate the view based on the map we just made
        val summaryView =
            generateSummaryTableView(maximumMassValues)

        showCustomViewDialog(
            this,
            getString(R.string.weight_limit_header, massViewModel.selectedScheme.value),
            summaryView,
            getString(R.string.ok),
            iconResId = R.drawable.icon_mass_manager,
            isScrollable = true
        )
    }

    /**
     * Sets a new fragment and updates the header text to match
     */
    fun setFragmentType(fragmentType: Int) {
        // currentFragment decides the back button behaviour. An unknown type only records the
        // value and leaves the header as it is.
        currentFragment = fragmentType
        val headerTxt: TextView
        when (fragmentType) {
            FRAGMENT_MASS_MANAGEMENT -> {
                headerTxt = findViewById(R.id.txt_mass_header)
                headerTxt.text = getString(R.string.mass_management_header)

                findViewById<Group>(R.id.btn_vehicle_group).visibility = View.VISIBLE
                findViewById<Group>(R.id.btn_history_group).visibility = View.VISIBLE
                findViewById<Group>(R.id.btn_send_group).visibility = View.VISIBLE

                findViewById<TextView>(R.id.txt_selected_vehicle_type).visibility = View.VISIBLE
            }
            FRAGMENT_HISTORY -> {
                headerTxt = findViewById(R.id.txt_mass_header)
                headerTxt.text = getString(R.string.mass_history_header)

                findViewById<Group>(R.id.btn_history_group).visibility = View.GONE
                findViewById<Group>(R.id.btn_send_group).visibility = View.GONE
                findViewById<Group>(R.id.btn_vehicle_group).visibility = View.GONE
                findViewById<Group>(R.id.btn_fetch_mass_group).visibility = View.GONE

                findViewById<TextView>(R.id.txt_selected_vehicle_type).visibility = View.GONE
            }
        }
    }

    /**
     * Shows details about the selected MassHistory entry
     */
    fun showHistoryDialog(massHistory: MassHistory) {

        // We need to generate the view based on the data from the provided massHistory object
        val summaryView =
            generateSummaryTableView(massHistory.getTableFormattedData())

        showCustomViewDialog(
            this,
            "Mass Declaration",
            summaryView,
            "Ok",
            iconResId = R.drawable.icon_history_dialog,
            isScrollable = true
        )
    }

    /**
     * Dynamically generates a table based on the data in the provided HashMap
     * The HashMap keys are the column headers, and the values are the row values for the columns
     */
    private fun generateSummaryTableView(
        formattedData: HashMap<String, String>
    ): View {
        val populateView =
            View.inflate(this, R.layout.table_summary_dialog, null)
        val summaryTable: TableLayout =
            populateView.findViewById(R.id.mass_history_data_table)
        val rowParams = TableRow.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { leftMargin = 30 }

        // Rows follow the map's iteration order, so a LinkedHashMap keeps the order the caller
        // inserted.
        for ((key, value) in formattedData) {
            val row = TableRow(this)
            // Add the header column
            row.addView(TextView(this).apply {
                text = key
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(ContextCompat.getColor(this@ActivityMain, R.color.white))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.alert_msg_txt_size))
            })

            // Add the value column
            row.addView(TextView(this).apply {
                // InputText could be html containing a link
                setText(Html.fromHtml(value), TextView.BufferType.SPANNABLE)
                setTextColor(ContextCompat.getColor(this@ActivityMain, R.color.white))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.alert_msg_txt_size))
                // lineCount is only known after the TextView is laid out, so the margin choice is
                // posted to run after layout.
                post {
                    // Makes links in the html text clickable
                    movementMethod = LinkMovementMethod.getInstance()
                    // Reduce margin if link extends to more than one line
                    if (lineCount>1) {
                        layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT).apply { leftMargin = 10}
                        // Reduce margin for rows after history comments if multiple comment lines exist to
                        // prevent double padding the historyDataTable
                        if (key.isEmpty() && summaryTable.childCount>1) {
                            (summaryTable.getChildAt(summaryTable.childCount - 2) as? TableRow)?.apply {
                                getChildAt(this.childCount - 1)?.layoutParams =
                                    TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT).apply { leftMargin = 10}
                            }
                        }
                    } else {
                        layoutParams = rowParams
                    }
                }
            })
            // Add the row to the table
            summaryTable.addView(row)
        }

        return populateView
    }

    /**
     * Responsible for processing the OBM response data from the IVU
     *
     * @param response the JsonObject containing the OBM value
     * @return the OBM value
     */
    internal fun processOBMResponse(response: JsonObject?): OBMInfo? {
        var data: OBMInfo

        if (response == null) {
            return null
        }

        // On a failure part way through, obmData may already hold the new Enabled, TCM or cleared
        // channels while null is returned. A missing field or a missing ChData array throws and
        // ends in the generic catch below, which returns null.
        try {
            Timber.e("Received response - decoding it... $response")
            val enabled = response.get("Enabled")
            val tcm = response.get("TCM")
            val steerAxle = response.get("SteerAxle")
            obmData.enabled = enabled.asBoolean
            // A disabled unit resets TCM to 0, the steer axle to null and the channel list to
            // empty, and ignores any channel data sent.
            if (!obmData.enabled) {
                obmData.TCM = 0f
                obmData.steerAxle = null
                obmData.obmChannels.clear()
                return OBMInfo(obmData)
            }
            obmData.TCM = tcm.asFloat
            obmData.steerAxle = steerAxle.asString
            try {
                val array = response.getAsJsonArray("ChData")
                Timber.e("Array elements: %s", array?.size())
                obmData.obmChannels.clear()
                // Process each obm channel
                for (entry in array) {
                    // A malformed channel entry is logged and skipped, so the remaining channels
                    // are still kept.
                    try {
                        val entryAsJsonObject = entry.asJsonObject
                        obmData.obmChannels.add(
                            OBMChannel(
                                entryAsJsonObject.get("Name").asString,
                                entryAsJsonObject.get("ID").asString,
                                entryAsJsonObject.get("Wgt").asFloat
                            )
                        )
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }
                data = OBMInfo(obmData)
            } catch (e: JSONException) {
                Timber.e(e)
                Timber.e("Error 1")
                return null
            }

            for (i in 0 until obmData.obmChannels.size) {
                Timber.d("%s%s", "Entry: $i ", obmData.obmChannels[i])
            }
            Timber.d("Received OBM: $response")
        } catch (e: JsonParseException) {
            Timber.e(e)
            Timber.e("Error 2")
            return null
        } catch (e: Exception) {
            Timber.e(e)
            Timber.e("Error 3")
            return null
        }

        return data
    }

    /**
     * Various class level essentials
     */
    private val KEYBOARD_VISIBLE_THRESHOLD_DP = 100

    /**
     * One OBMInfo is reused and overwritten by every response, and each result is built from it
     * with OBMInfo(obmData).
     */
    private val obmData = OBMInfo()
    /**
     * The receiver holds this activity and is registered and unregistered with the resume cycle.
     */
    private val ivuBroadcastReceiver = IvuBroadcastReceiver(this)
    private var ivuReceiverRegistered = false

    companion object {
        // This is a simple way to track what kind of fragment is currently visible.
        const val FRAGMENT_MASS_MANAGEMENT = 1001
        const val FRAGMENT_HISTORY = 1002

        // Fragment tags
        const val FRAGMENT_HISTORY_TAG = "fragmentHistory"

        // Only results carrying this request code are handled in onActivityResult.
        private const val RC_GET_LOGIN = 10001
    }

    /**
     * Loads the mass management fragment into the main frame.
     */
    override fun onPostResume() {
        super.onPostResume()
        // This runs on every resume, so a new mass management fragment replaces the frame each
        // time the activity returns to the foreground.
        fm.beginTransaction()
            .replace(
                R.id.main_frame,
                FragmentMassManagement.newInstance(),
                "fragmentMessages"
            ).commit()
    }

}
