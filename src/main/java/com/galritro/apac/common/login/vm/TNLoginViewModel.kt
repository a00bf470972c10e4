package com.galritro.apac.common.login.vm

import android.accounts.Account
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galritro.apac.common.login.repo.TNUserRepo
import com.galritro.apac.common.net.ApiResponse

/**
 * Being a ViewModel, recentAccounts, currentScreen and selectedAccount outlive the screen that
 * created it, so they are kept across configuration changes.
 */
class TNLoginViewModel : ViewModel()
{
	//Internal repo for handling util methods
	var repo = TNUserRepo()
	
	/**
	 * List of past accounts
	 */
	var recentAccounts : MutableLiveData<ArrayList<Account>> = MutableLiveData<ArrayList<Account>>()
	
	
	/**
	 * This is the main state of this ViewModel: the screen currently shown.
	 */
	var currentScreen = 1
	
	/**
	 * Stays null until an account is picked.
	 */
	var selectedAccount : Account? = null
	
	/**
	 * Authenticate user from remote service.
	 */
	fun authenticateUserFromRemote(username: String, password: String, env: String, region: String) : LiveData<ApiResponse> {
		// The result is handed back as LiveData and never stored here, so callers must observe the
		// returned object to see the response.
		return repo.loginUser(username, password, env, region)
	}
	
	/**
	 * Change user password
	 */
	fun changeUserPassword(username: String, oldPassword: String, newPassword: String, token: String, env: String, region: String) : LiveData<ApiResponse> {
		return repo.changeUserPassword(username, oldPassword, newPassword, token, env, region)
	}
	
	
	/**
	 * Lookup vehicles matching the partial text
	 */
	fun lookupVehicles(partialText: String, apiKey: String, env: String, region: String) : LiveData<ApiResponse> {
		return repo.lookupVehicles(partialText, apiKey, env, region)
	}
	
	/**
	 * Fetch this particular vehicle details from the remote service
	 */
	fun fetchVehicle(id: Long, apiKey: String, env: String, region: String) : LiveData<ApiResponse> {
		return repo.fetchVehicle(id, apiKey, env, region)
	}
}
