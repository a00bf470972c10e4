package com.galritro.apac.common.service

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.galritro.apac.common.db.CommonDatabase

/**
 * A service is enabled by the "service.enabled" row in its own scope (the service code). Until
 * that row exists, enabledByDefault decides. The matching action runs on every change of the
 * config table while the owner is active, so it can run more than once.
 */
fun observeIsServiceEnabled(
    lifecycleOwner: LifecycleOwner,
    db: CommonDatabase,
    env: String,
    serviceCode: String,
    enabledByDefault: Boolean = true,
    enabledAction: () -> Unit,
    disabledAction: () -> Unit
) {
    // A missing row or value uses enabledByDefault. Any value other than "true" (ignoring case)
    // counts as disabled.
    db.configDao().findConfigLiveData(env, serviceCode, "service.enabled").observe(lifecycleOwner, Observer { config ->
        if (config?.value?.toBoolean() ?: enabledByDefault) enabledAction() else disabledAction()
    })
}
