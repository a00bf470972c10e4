/*
 * Three fixed dismissal options; ordinals follow declaration order, starting with NEVER at 0.
 */
package com.galritro.apac.common.drivernotification.models

enum class AutoDismissType {
    NEVER,
    NO_LIST,
    AUTO_DISMISS
}
