/*
 * Keeps login state, the cached vehicle list and the device and region values in Android
 * AccountManager accounts, all through static companion methods. The logged-in user is found by
 * scanning accounts of type com.tnau.auth for the first whose user.data JSON has isLoggedIn set,
 * and most user and vehicle methods begin with that lookup. Vehicles are stored as a Gson JSON
 * list under that account's vehicles key, with at most one meant to be marked selected. A single
 * com.tnau.internal account holds device.id, key.region and key.region.source, which the getters
 * create or fill lazily when createAccount is true.
 */
package com.galritro.apac.common.authentication

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.login.TNLoginActivity
import com.galritro.apac.common.region.RegionUtils
import com.galritro.apac.common.settings.Constants
import com.galritro.apac.common.user.User
import com.galritro.apac.common.vehicle.Vehicle

class TNUserManager {

    companion object {

        /**
         * Cap on stored vehicles; when a new vehicle would exceed it, the oldest entry at index 0
         * is dropped. E.g. with 5 stored, adding a sixth removes the first and keeps 5.
         */
        private const val MAX_VEHICLE_CACHE_COUNT: Int = 5

        /**
         * Returns the user half of the lookup, or null when no com.tnau.auth account has a
         * logged-in user.data.
         */
        fun getLoggedInUser(context: Context): User? {
            val accountManager = AccountManager.get(context)

            return getLoggedInAccount(accountManager).second
        }

        /**
         * Starts TNLoginActivity for a result with request code 10001, so the calling activity
         * receives the outcome in onActivityResult under that code.
         */
        fun showLoginScreenForResult(activity: Activity, directVehicleSelection: Boolean = false) {
            val intent = Intent(activity, TNLoginActivity::class.java)
            if (directVehicleSelection) {
                intent.putExtra(Constants.LOGIN_EXTRA_DIRECT_VEHICLE_SELECTION, true)
            }

            activity.startActivityForResult(intent, 10001)
        }

        /**
         * Neither the account nor its token is removed: isLoggedIn is set to false and the user is
         * written back as JSON, which makes getLoggedInAccount skip this account from then on.
         * Nothing happens when no user is logged in.
         */
        fun logOutUser(context: Context) {
            val accountManager = AccountManager.get(context)
            with(getLoggedInAccount(accountManager)) {
                first?.let {
                    val currentUser = second
                    currentUser?.let {
                        // second and currentUser are the same object, so this flag change is what
                        // gets serialized below.
                        second?.isLoggedIn = false
                        accountManager.setUserData(first, "user.data", getJSONFromUser(
                                currentUser
                        )
                        )
                    }
                }
            }
        }

        /**
         * Clears isSelected on every stored vehicle of the logged-in user, but only when
         * getSelectedVehicle finds exactly one selected; with none or several marked, the list is
         * left unchanged.
         */
        fun resetSelectedVehicle(context: Context) {
            getLoggedInUser(context)?.let {
                val accountManager = AccountManager.get(context)
                val userAccount = getLoggedInAccount(accountManager).first

                val selectedVehicle = getSelectedVehicle(context)
                selectedVehicle?.let {
                    val storedVehiclesInfoString = accountManager.getUserData(userAccount, "vehicles")
                    storedVehiclesInfoString?.let {
                        val storedVehicles = getVehiclesFromJSON(it)
                        for (item in storedVehicles) {
                            item.isSelected = false
                        }

                        accountManager.setUserData(userAccount, "vehicles", getJSONFromVehicles(
                                storedVehicles
                        )
                        )
                    }
                }
            }
        }

        /**
         * Set selected vehicle
         * @param context: Context
         * @param vehicle: selected vehicle
         * @param userAccount: (optional) if null - the account of the logged-in user is used
         * @param updateLocalVehicle: copy the given vehicle's data into the matching stored vehicle
         */
        fun setSelectedVehicle(context: Context, vehicle: Vehicle, userAccount: Account? = null, updateLocalVehicle: Boolean = false) {
            val accountManager = AccountManager.get(context)
            // The !! throws when no account is passed and no user is logged in.
            val account: Account = userAccount ?: getLoggedInAccount(accountManager).first!!

            val currentStoredVehiclesInfoString = accountManager.getUserData(account, "vehicles")
            currentStoredVehiclesInfoString?.let {
                var storedVehicles = getVehiclesFromJSON(it)
                var updated = false
                // Walks the whole list so that only entries whose id matches end up selected;
                // matching is by id alone, so several entries sharing that id would all be
                // selected.
                for (storedVehicle in storedVehicles) {
                    if (storedVehicle.id == vehicle.id) {
                        if (updateLocalVehicle) {
                            storedVehicle.copy(vehicle)
                        }
                        storedVehicle.isSelected = true
                        updated = true
                    } else {
                        storedVehicle.isSelected = false
                    }
                }

                // Only flags, plus copied data when updateLocalVehicle is set, changed, so the
                // list is written back in its existing order.
                if (updated)  {
                    accountManager.setUserData(account, "vehicles", getJSONFromVehicles(
                            storedVehicles
                    )
                    )
                } else {
                    // No id matched: every stored entry was cleared above and the vehicle is
                    // appended as the selected one. E.g. stored ids [a,b,c,d,e] plus a new f gives
                    // [b,c,d,e,f] with f selected.
                    val updatedVehicleList = ArrayList(storedVehicles)
                    if (storedVehicles.size >= MAX_VEHICLE_CACHE_COUNT) {
                        updatedVehicleList.removeAt(0)
                    }
                    vehicle.isSelected = true
                    updatedVehicleList.add(vehicle)

                    accountManager.setUserData(account, "vehicles", getJSONFromVehicles(
                            updatedVehicleList
                    )
                    )
                }
            } ?: kotlin.run {
                // No vehicles key yet, so the list starts with just this vehicle, selected.
                vehicle.isSelected = true
                val updatedVehicleList = arrayListOf(vehicle)

                accountManager.setUserData(account, "vehicles", getJSONFromVehicles(
                        updatedVehicleList
                )
                )
            }
        }

        /**
         * Get selected vehicle
         * @param context: Context
         * @param userAccount: (optional) if null - the account of the logged-in user is used
         * @return
         *      - selected vehicle
         *      - null, when the user didn't select any vehicle or more than one vehicle is marked as selected
         */
        fun getSelectedVehicle(context: Context, userAccount: Account? = null): Vehicle? {
            val accountManager = AccountManager.get(context)
            // Unlike setSelectedVehicle the account stays nullable here, so having no logged-in
            // user simply yields null.
            val account: Account? = userAccount ?: getLoggedInAccount(accountManager).first

            account?.let {
                val currentStoredVehiclesInfoString = accountManager.getUserData(it, "vehicles")
                currentStoredVehiclesInfoString?.let {
                    val storedVehicles = getVehiclesFromJSON(it)
                    var selectedVehicle: Vehicle? = null
                    var foundOne = false
                    var foundMore = false
                    // Counts selected entries: the first is remembered and any later one sets
                    // foundMore. E.g. flags [false,true,true] give null, while [false,true,false]
                    // give the second vehicle.
                    storedVehicles.forEach { item ->
                        if (item.isSelected) {
                            if (!foundOne) {
                                selectedVehicle = item
                                foundOne = true
                            } else {
                                foundMore = true
                            }
                        }
                    }

                    return if (foundOne && !foundMore) selectedVehicle else null
                }
            }

            return null
        }

        /**
         * Returns null both when no user is logged in and when the vehicles key is unset, so
         * callers cannot tell these cases apart.
         */
        fun getStoredVehicles(context: Context): List<Vehicle>? {
            val accountManager = AccountManager.get(context)
            val userAccount = getLoggedInAccount(accountManager).first ?: return null

            val currentStoredVehiclesInfoString = accountManager.getUserData(userAccount, "vehicles")
            currentStoredVehiclesInfoString?.let {
                return getVehiclesFromJSON(it)
            }

            return null
        }

        /**
         * Reads the token from the user.data JSON rather than from AccountManager's token cache;
         * null when there is no logged-in user, no auth object or no token.
         */
        fun getAuthTokenOfLoggedInUser(context: Context): String? {
            val accountManager = AccountManager.get(context)
            with(getLoggedInAccount(accountManager)) {
                val currentUser = second
                currentUser?.auth?.let {
                    return currentUser.auth?.token
                }
            }

            return null
        }

        /**
         * Clears the token in two places, the AccountManager cache for the Full access type and
         * the copy inside user.data, so getAuthTokenOfLoggedInUser returns null afterwards while
         * the user stays logged in.
         */
        fun invalidateAuthTokenOfLoggedInUser(context: Context) {
            val accountManager = AccountManager.get(context)
            with(getLoggedInAccount(accountManager)) {
                first?.let {
                    accountManager.invalidateAuthToken("com.tnau.auth",
                            accountManager.peekAuthToken(it,
                                    "Full access"
                            )
                    )
                    val currentUser = second
                    currentUser?.auth?.token = null
                    // second is non-null whenever first is, because getLoggedInAccount returns
                    // either both or neither.
                    accountManager.setUserData(first, "user.data", getJSONFromUser(
                            second!!
                    )
                    )
                }
            }
        }

        /**
         * Returns the user at once when AccountManager holds a cached Full access token. Otherwise
         * getAuthToken is started with no callback, so its result is not awaited, and the current
         * user is still returned; with no logged-in account the login screen is opened and null is
         * returned.
         */
        fun checkAuthTokenLoginIfNeeded(activity: Activity): User? {
            val accountManager = AccountManager.get(activity)
            with(getLoggedInAccount(accountManager)) {
                first?.let {
                    if (accountManager.peekAuthToken(it, "Full access") != null) {
                        return second // token is cached
                    }

                    // no cached token, request one through the authenticator
                    accountManager.getAuthToken(it, "Full access", null, activity, null, null)
                } ?: kotlin.run {
                    showLoginScreenForResult(activity)
                }

                return second
            }
        }

        /**
         * Returns the first account whose user.data parses to a user with isLoggedIn set, paired
         * with that user, or Pair(null, null) otherwise. Accounts without user.data are skipped,
         * and malformed JSON lets Gson's parse exception reach the caller.
         */
        private fun getLoggedInAccount(accountManager: AccountManager): Pair<Account?, User?> {
            val accounts = accountManager.getAccountsByType("com.tnau.auth")
            if (accounts.isNotEmpty()) {
                for (account: Account in accounts) {
                    val userInfoString = accountManager.getUserData(account, "user.data")
                    userInfoString?.let {
                        with(getUserFromJSON(userInfoString)) {
                            if (isLoggedIn) {
                                return Pair(account, this)
                            }
                        }
                    }
                }
            }

            return Pair(null, null)
        }

        /**
         * Only the first account of the internal type is ever used.
         */
        private fun getInternalAccount(accountManager: AccountManager): Account? {
            val accounts = accountManager.getAccountsByType("com.tnau.internal")
            if (accounts.isNotEmpty()) {
                return accounts[0]
            }

            return null
        }

        private fun createInternalAccount(accountManager: AccountManager, deviceId: String?, regionSource: String?, region: String?) {
            // The name is fixed, so only one account of this type can exist. addAccountExplicitly
            // returns false when it already does, so one left with no data is removed first.
            getInternalAccount(accountManager)?.let { accountManager.removeAccountExplicitly(it) }
            val account = Account("Fleet Shared", "com.tnau.internal")
            val userData = Bundle()
            deviceId?.let {
                userData.putString("device.id", deviceId)
            }
            regionSource?.let{
                userData.putString("key.region.source", regionSource)
            }

            region?.let {
                userData.putString("key.region", region)
            }

            accountManager.addAccountExplicitly(
                    account,
                    "INTERNAL",
                    userData
            )
        }

        fun removeInternalAccount(context: Context) {
            val accountManager = AccountManager.get(context)

            getInternalAccount(accountManager)?.let { accountManager.removeAccountExplicitly(it) }
        }

        /**
         * An internal account counts as existing only when it holds a non-empty device id or
         * region (TextUtils.isEmpty treats null as empty); an account with neither is treated as
         * absent and recreated by the callers.
         */
        private fun isInternalAccountExisted(accountManager: AccountManager, account: Account): Boolean {
            //device id
            val deviceId = accountManager.getUserData(account, "device.id")

            //region
            val region = accountManager.getUserData(account, "key.region")

            return !TextUtils.isEmpty(deviceId) || !TextUtils.isEmpty(region)
        }

        private fun updateInternalAccountWithDeviceId(accountManager: AccountManager, account: Account, deviceId: String?) {
            accountManager.setUserData(account, "device.id", deviceId)
        }

        private fun updateInternalAccountWithRegion(accountManager: AccountManager, account: Account, regionSource: String?, region: String?) {
            accountManager.setUserData(account, "key.region.source", regionSource)
            accountManager.setUserData(account, "key.region", region)
        }

        /**
         * Returns an empty string without touching accounts when
         * Utils(context).firstInstallFlagExists() is true. Otherwise device.id is read, and with
         * createAccount false that stored value, or an empty string, is returned as is. With
         * createAccount true, a missing or empty internal account is replaced by a new one holding
         * a fresh id from getDeviceID, and an account holding only a region gets the id added in
         * place.
         */
        fun getInternalDeviceId(context: Context, imei: String? = null, createAccount: Boolean = true): String {
            if(Utils(context).firstInstallFlagExists()){
                return ""
            }

            val accountManager = AccountManager.get(context)
            var isInternalAccountExisted: Boolean
            var deviceId = ""
            getInternalAccount(accountManager)?.let {
                // The elvis turns a missing device.id into an empty string so the non-null return
                // type holds.
                deviceId = accountManager.getUserData(it, "device.id") ?: ""
                isInternalAccountExisted = isInternalAccountExisted(accountManager, it)
            } ?: kotlin.run {
                isInternalAccountExisted = false
            }

            if (!createAccount) {
                return deviceId                     //just return the deviceId, don't create the internal account
            }

            if (!isInternalAccountExisted) {    //create a new account
                deviceId = getDeviceID(context, imei)
                createInternalAccount(accountManager, deviceId, null, null)
            } else if (TextUtils.isEmpty(deviceId)) {
                getInternalAccount(accountManager)?.let {
                    deviceId = getDeviceID(context, imei)
                    updateInternalAccountWithDeviceId(
                            accountManager,
                            it,
                            deviceId
                    )
                }
            }

            return deviceId
        }

        /**
         * Follows the same steps as getInternalDeviceId for the (source, region) pair: empty
         * strings when the first-install flag exists, stored values when createAccount is false,
         * and otherwise RegionUtils.detectRegion fills a new account or an account missing its
         * region.
         */
        fun getRegionInfo(context: Context, createAccount: Boolean = true): Pair<String, String> {
            if(Utils(context).firstInstallFlagExists()){
                return Pair("", "")
            }

            val accountManager = AccountManager.get(context)
            var isInternalAccountExisted: Boolean
            var regionSource = ""
            var region = ""
            getInternalAccount(accountManager)?.let {
                regionSource = accountManager.getUserData(it, "key.region.source") ?: ""
                region = accountManager.getUserData(it, "key.region") ?: ""
                isInternalAccountExisted = isInternalAccountExisted(accountManager, it)
            } ?: kotlin.run {
                isInternalAccountExisted = false
            }

            if (!createAccount) {
                return Pair(
                        regionSource,
                        region
                )      //just return the region, don't create the internal account
            }

            if (!isInternalAccountExisted) {    //create a new account
                with(RegionUtils.detectRegion(context)) {
                    regionSource = first
                    region = second
                }
                // The new account has no device id, so a later getInternalDeviceId call finds an
                // existing account with an empty id and adds one in place.
                createInternalAccount(accountManager, null, regionSource, region)
            } else if (TextUtils.isEmpty(region)) {
                with(RegionUtils.detectRegion(context)) {
                    regionSource = first
                    region = second
                }

                getInternalAccount(accountManager)?.let {
                    updateInternalAccountWithRegion(
                            accountManager,
                            it,
                            regionSource,
                            region
                    )
                }
            }

            return Pair(
                    regionSource,
                    region
            )
        }

        fun getRegion(context: Context, createAccount: Boolean = true): String {
            return getRegionInfo(context, createAccount).second
        }

        /**
         * Overwrites the stored region, or recreates the account with only the region when it
         * holds neither value; when no internal account exists at all, nothing is written.
         */
        fun updateRegion(context: Context, regionSource: String, region: String) {
            if(Utils(context).firstInstallFlagExists()){
                return
            }

            val accountManager = AccountManager.get(context)

            getInternalAccount(accountManager)?.let {
                if (!isInternalAccountExisted(accountManager, it)) {    //create a new account
                    createInternalAccount(accountManager, null, regionSource, region)
                } else {
                    updateInternalAccountWithRegion(
                            accountManager,
                            it,
                            regionSource,
                            region
                    )
                }
            }
        }

        /**
         * True only when both source and region are non-empty; unlike getRegionInfo it never
         * creates or fills the account.
         */
        fun hasRegion(context: Context): Boolean {
            val accountManager = AccountManager.get(context)
            getInternalAccount(accountManager)?.let {
                return !(TextUtils.isEmpty(accountManager.getUserData(it, "key.region.source")) ||
                        TextUtils.isEmpty(accountManager.getUserData(it, "key.region")))
            }

            return false
        }


        fun getUserFromJSON(jsonString: String): User {
            val gson = Gson()
            return gson.fromJson(jsonString, User::class.java)
        }

        fun getJSONFromUser(user: User): String {
            val gson = Gson()
            return gson.toJson(user)
        }

        /**
         * The TypeToken carries the generic List<Vehicle> type, which a plain class literal cannot
         * express, so Gson builds Vehicle elements.
         */
        fun getVehiclesFromJSON(jsonString: String): List<Vehicle> {
            val gson = Gson()
            return gson.fromJson(jsonString, object : TypeToken<List<Vehicle>>() {}.type)
        }

        fun getJSONFromVehicles(vehicles: List<Vehicle>): String {
            val gson = Gson()
            return gson.toJson(vehicles)
        }

        /**
         * On SDK levels above P the imei argument is not used: the upper-cased Settings.Secure
         * ANDROID_ID is returned, or Utils.getRandomId() when that is null. On P and below the
         * given imei is returned, with Utils.getRandomId() used only when imei is null.
         */
        fun getDeviceID(context: Context, imei: String?): String {
            var deviceId = imei

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.uppercase() ?:
                        Utils.getRandomId()
            } else {
                if (deviceId == null) {
                    deviceId = Utils.getRandomId() //fall back to a random id
                }
            }

            return deviceId
        }

    }
}
