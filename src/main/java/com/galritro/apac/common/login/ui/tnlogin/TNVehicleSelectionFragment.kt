/*
 * Lets a logged-in user pick or clear the vehicle stored by TNUserManager, through an autocomplete
 * input fed first by the stored vehicle list and then by backend lookups. onActivityCreated wires
 * the input, loads env, region and apiKey on a background thread, and shows the current selection.
 * Once those three values are set, every edit whose trimmed text is longer than two characters
 * asks the shared TNLoginViewModel for matches, and a non-empty answer replaces the fragment's
 * list and refilters VehicleAdapter. The public performVehicleSelection and the deselect button
 * both confirm through a dialog, then store the change, broadcast TN_ACTION_VEHICLE_UPDATED,
 * bracket it with logout and logon events and notify TNLoginActivity.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.AccountManager
import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.login.TNLoginActivity
import com.galritro.apac.common.login.TN_ACTION
import com.galritro.apac.common.login.TN_ACTION_INFO
import com.galritro.apac.common.login.TN_ACTION_VEHICLE_UPDATED
import com.galritro.apac.common.login.vm.TNLoginViewModel
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.ui.showConfirmDialog
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.ui.showToast
import com.galritro.apac.common.vehicle.Vehicle

import org.jetbrains.anko.doAsync

import timber.log.Timber

class TNVehicleSelectionFragment : Fragment() {

    companion object {
        fun newInstance() = TNVehicleSelectionFragment()
    }

    private var accountManager: AccountManager? = null
    private lateinit var viewModel: TNLoginViewModel
    private lateinit var parentView: View
    private var vehicles: ArrayList<Vehicle> = ArrayList()
    /**
     * Created in onActivityCreated, so reading it before then throws an
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: VehicleAdapter

    private lateinit var utils: Utils
    @Volatile private var region: String? = null
    @Volatile private var apiKey: String? = null
    @Volatile private var env: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment has no view at attach time, so the keyboard is hidden 200 ms later, once
        // view?.rootView can supply a window token, unless the fragment is detached by then.
        Handler().postDelayed({
            if (activity != null) hideKeyboard()
        }, 200);
    }

    fun hideKeyboard() {
        val inputMethodManager = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.rootView?.windowToken, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        parentView = inflater.inflate(R.layout.tnvehicle_fragment, container, false)
        return parentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        accountManager = AccountManager.get(activity)
        // Scoped to the activity, so this fragment gets the same TNLoginViewModel instance as the
        // activity and any other fragment that asks through that activity.
        viewModel = ViewModelProviders.of(activity!!).get(TNLoginViewModel::class.java)

        utils = Utils(activity!!)

        doAsync {
            // Each value is loaded only while still null, so a repeated onActivityCreated on the
            // same fragment instance keeps values already loaded.
            if (env == null) env = utils.environment()
            if (region == null) region = TNUserManager.getRegion(activity!!)
            if (apiKey == null) apiKey = utils.companyKey()!!
        }

        // Stored vehicles seed the dropdown before any backend lookup; with none stored the list
        // starts empty.
        val storedVehicles = TNUserManager.getStoredVehicles(activity!!)
        if (storedVehicles != null) vehicles = ArrayList(storedVehicles)

        adapter = VehicleAdapter(activity!!, R.layout.vehicle_dropdown, vehicles)
        requireView().findViewById<CustomInputText>(R.id.regoTxt).autoCompleteInputView.onItemClickListener =  AdapterView.OnItemClickListener { _, _, _, _ ->
            hideKeyboardFrom(activity!!)
        }
        requireView().findViewById<CustomInputText>(R.id.regoTxt).autoCompleteInputView.setAdapter(adapter)
        // Threshold 1 lets the local dropdown filter from the first typed character, while the
        // TextWatcher below only starts a backend lookup from three characters.
        requireView().findViewById<CustomInputText>(R.id.regoTxt).autoCompleteInputView.threshold = 1
        requireView().findViewById<CustomInputText>(R.id.regoTxt).autoCompleteInputView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboardFrom(activity!!)
            }
            // Returning true consumes every editor action, not only DONE, so none of them reaches
            // the IME's default handling.
            true
        }

        requireView().findViewById<CustomInputText>(R.id.regoTxt).autoCompleteInputView.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s?.trim()
                // Length is counted after trimming: "AB " gives two characters and asks nothing,
                // while "ABC" calls startObservingLookup, and so does each later qualifying edit.
                if (text != null && text.length > 2) {
                    startObservingLookup(text.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        requireView().findViewById<ImageButton>(R.id.deselectVehicleBtn).setOnClickListener {
            deselectVehicle()
        }

        showSelectedVehicle()
    }

    private fun hideKeyboardFrom(context: Context) {
        val imm = context.getSystemService(Service.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.rootView?.windowToken, 0)
    }

    private fun isPresentInLocalList(partialText: String?) : Boolean {
        val isPresent = this.vehicles.any {
            it.name!!.lowercase().contains(partialText!!.lowercase())
                    || it.registration!!.lowercase().contains(partialText.lowercase())
                    || Utils.getVehicleDisplayText(it).contains(partialText)
        }

        if (isPresent) Timber.d("Vehicle found in local list")
        else Timber.d("Vehicle NOT found in local list")
        return isPresent
    }

    private fun startObservingLookup(partialText : String) {
            // Until env, region and apiKey are loaded there is nothing to ask the backend with.
            if (env == null || region == null || apiKey == null) return
            Timber.d("Requesting vehicles from backend")
            // The progress bar is hidden again in the observer as soon as any response arrives.
            requireView().findViewById<CustomInputText>(R.id.regoTxt).setProgressBarVisibility(true, false)
            viewModel.lookupVehicles(partialText, apiKey!!, env!!, region!!).observe(this,
                Observer<ApiResponse> {
                    requireView().findViewById<CustomInputText>(R.id.regoTxt).setProgressBarVisibility(false)
                    // A null responseObject or an empty list leaves the current list and dropdown
                    // as they are; only the progress bar is hidden.
                    if (it.responseObject != null) {
                        @Suppress("UNCHECKED_CAST")
                        val vehiclesInResp = it.responseObject as List<Vehicle>
                        if (vehiclesInResp.isNotEmpty()) {
                            // A new list, so a filter still running on the adapter's worker thread
                            // keeps reading the old one; the adapter is then given the new one.
                            this.vehicles = ArrayList(vehiclesInResp)
                            // Refiltering with the input's current text shows the new results for
                            // what is typed now, which may be longer than the text that started
                            // this request.
                            adapter.updateVehicles(vehicles, requireView().findViewById<CustomInputText>(R.id.regoTxt).text.toString())
                        }
                    }
                }
            )
    }

    private fun deselectVehicle() {
        activity!!.showConfirmDialog(message = resources.getString(R.string.vehicle_deselect_confirm_msg),
            action = Runnable {
                // The logout event goes out before the stored vehicle is reset and the logon event
                // after it, so the change sits between them; the TNLoginActivity casts throw if
                // this fragment is hosted by any other activity.
                val loggedInUser = TNUserManager.getLoggedInUser(activity!!)
                if (loggedInUser != null) {
                    (activity as TNLoginActivity).sendLogoutEvent(loggedInUser, null, false, "vehicle")
                }
                TNUserManager.resetSelectedVehicle(activity!!)

                val intent = Intent (TN_ACTION)
                intent.putExtra(TN_ACTION_INFO, TN_ACTION_VEHICLE_UPDATED)
                activity!!.sendBroadcast(intent)

                // With no vehicle stored, this hides the deselect button.
                showSelectedVehicle()

                val currentUser = TNUserManager.getLoggedInUser(activity!!)
                if (currentUser != null) {
                    (activity as TNLoginActivity).sendLogonEvent(currentUser, null, false, "vehicle")
                }

                activity!!.showToast(resources.getString(R.string.vehicle_deselected))

                (activity as TNLoginActivity).vehicleSelected()
            }
        )
    }

    fun performVehicleSelection() {
        // singleOrNull gives null both when nothing matches and when two or more vehicles share
        // the same display text, and either case ends in the invalid-vehicle dialog.
        val selectedVehicle = vehicles.singleOrNull {
            Utils.getVehicleDisplayText(it) == requireView().findViewById<CustomInputText>(R.id.regoTxt).text
        }

        if (selectedVehicle != null) {
            val cachedVehicle = TNUserManager.getSelectedVehicle(activity!!)
            // Choosing the vehicle that is already stored, compared by id, only shows a message
            // and changes nothing.
            if (cachedVehicle != null && cachedVehicle.id == selectedVehicle.id) {
                activity!!.showMsgDialog(resources.getString(R.string.invalid_vehicle),
                    resources.getString(R.string.already_selected_vehicle_msg))
                return;
            }

            // The #vehicle placeholder in the message is replaced by the chosen vehicle's display
            // text.
            activity!!.showConfirmDialog(message = resources.getString(R.string.vehicle_confirm_msg)
                .replace("#vehicle", Utils.getVehicleDisplayText(selectedVehicle)),
                action = Runnable {
                    // Same order as deselectVehicle: logout event, store, update the UI and
                    // broadcast, then logon event and the activity callback.
                    val loggedInUser = TNUserManager.getLoggedInUser(activity!!)
                    if (loggedInUser != null) {
                        (activity as TNLoginActivity).sendLogoutEvent(loggedInUser, null, false, "vehicle")
                    }
                    TNUserManager.setSelectedVehicle(activity!!, selectedVehicle)

                    showSelectedVehicle()

                    val intent = Intent (TN_ACTION)
                    intent.putExtra(TN_ACTION_INFO, TN_ACTION_VEHICLE_UPDATED)
                    activity!!.sendBroadcast(intent)

                    activity!!.showToast(resources.getString(R.string.vehicle_selected))

                    val currentUser = TNUserManager.getLoggedInUser(activity!!)
                    if (currentUser != null) {
                        (activity as TNLoginActivity).sendLogonEvent(currentUser, null, false, "vehicle")
                    }

                    (activity as TNLoginActivity).vehicleSelected()
                }
            )
        } else {
            activity!!.showMsgDialog(resources.getString(R.string.invalid_vehicle),
                resources.getString(R.string.invalid_vehicle_msg))
        }
    }

    private fun showSelectedVehicle() {
        val deselectBtn = requireView().findViewById<ImageButton>(R.id.deselectVehicleBtn)
        // Hidden first so it stays hidden when no vehicle is stored; with one stored, its display
        // text and the button are shown.
        deselectBtn.visibility = View.GONE

        val vehicle = TNUserManager.getSelectedVehicle(activity!!)
        if (vehicle != null) {
            val currentVehicleText = requireView().findViewById<TextView>(R.id.currentVehicleText)
            currentVehicleText.text = Utils.getVehicleDisplayText(vehicle)

            deselectBtn.visibility = View.VISIBLE
        }
    }

    /**
     * Keeps two lists: allVehicles, the source replaced through updateVehicles, and mVehicles, the
     * filtered list that getCount, getItem, getItemId and getView read instead of ArrayAdapter's
     * own storage.
     */
    inner class VehicleAdapter(context: Context, private val layoutResource: Int, private var allVehicles: List<Vehicle>) :
        ArrayAdapter<Vehicle>(context, layoutResource, allVehicles), Filterable {

        /**
         * Starts unfiltered, showing the whole constructor list until the first filter publishes.
         */
        private var mVehicles: List<Vehicle> = allVehicles

        fun updateVehicles(newData: List<Vehicle>, filterText: String) {
            allVehicles = newData
            // Filter runs performFiltering on a worker thread and publishResults later on the main
            // thread, so mVehicles keeps showing the old list until then.
            filter.filter(filterText)
        }

        override fun getCount(): Int {
            return mVehicles.size
        }

        override fun getItem(i: Int): Vehicle? {
            // An index outside the filtered list throws instead of returning null.
            return mVehicles[i]
        }

        override fun getItemId(i: Int): Long {
            return mVehicles[i].id
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var view = view
            // A recycled row view is reused and only its two texts are rewritten; a new one is
            // inflated only when none is passed in.
            if (view == null) {
                val inflater = LayoutInflater.from(context)
                view = inflater.inflate(layoutResource, parent, false)
            }

            view!!.findViewById<TextView>(R.id.vehicleNameText).text = mVehicles[position].name
            view.findViewById<TextView>(R.id.vehicleRegoText).text = mVehicles[position].registration

            return view
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    // A null constraint becomes "", which every display text contains, so it
                    // yields the whole list; matching is a case-insensitive substring test, e.g.
                    // "abc" matches a display text containing "ABC".
                    val query = constraint?.toString()?.lowercase() ?: ""
                    val filtered = allVehicles.filter {
                        Utils.getVehicleDisplayText(it).lowercase().contains(query)
                    }
                    val results = FilterResults()
                    results.values = filtered
                    results.count = filtered.size
                    return results
                }

                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    @Suppress("UNCHECKED_CAST")
                    mVehicles = results?.values as? List<Vehicle> ?: allVehicles
                    notifyDataSetChanged()
                }

                // Puts the same text into the input that performVehicleSelection compares against
                override fun convertResultToString(resultValue: Any?): CharSequence {
                    return Utils.getVehicleDisplayText(resultValue as Vehicle)
                }
            }
        }
    }

}
