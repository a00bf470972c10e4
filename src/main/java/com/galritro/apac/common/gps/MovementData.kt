package com.galritro.apac.common.gps

/**
 * A movement notification; it carries no fields.
 */
class MovementData
