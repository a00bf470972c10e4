/*
 * Creates a MassViewModel around the injected MassRepo for ViewModelProvider; as a singleton, it
 * hands that same repo to every model it creates.
 */
package com.galritro.apac.massmanagement.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galritro.apac.massmanagement.repo.MassRepo
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CustomViewModelFactory @Inject internal constructor(private val massRepo: MassRepo) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A request for MassViewModel or any supertype of it matches; every other class throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(MassViewModel::class.java)) {
            massRepo.let {
                return MassViewModel(it) as T
            }
        }
        throw IllegalArgumentException("ViewModel Not Found")
    }
}
