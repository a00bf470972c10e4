/*
 * Three notification kinds; ordinals follow declaration order: NEGATIVE 0, POSITIVE 1, NEUTRAL 2.
 */
package com.galritro.apac.common.drivernotification.models

enum class NotificationType {
    NEGATIVE,
    POSITIVE,
    NEUTRAL
}
