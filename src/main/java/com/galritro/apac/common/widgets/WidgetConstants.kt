/*
 * Holds the intent action names and extra keys for two widget updates, sa and sentinel. It also
 * holds the gray, green and red values that each widget's color extra can carry.
 */
package com.galritro.apac.common.widgets

const val ACTION_SA_UPDATE = "sa.widget.update"
const val SA_EXTRA_LIMIT = "sa.limit"
const val SA_EXTRA_LIMIT_SOURCE = "sa.source"
const val SA_EXTRA_SPEED = "sa.speed"
const val SA_EXTRA_INIT_ONLY = "sa.init.only"
const val SA_EXTRA_COLOR = "sa.color"
const val SA_COLOR_GRAY = "sa.color.gray"
const val SA_COLOR_GREEN = "sa.color.green"
const val SA_COLOR_RED = "sa.color.red"

/**
 * Every sentinel key starts with a different prefix from the sa keys, so the two sets never share
 * a string.
 */
const val ACTION_SEN_UPDATE = "sentinel.widget.update"
const val SEN_EXTRA_COLOR = "sentinel.color"
const val SEN_EXTRA_ADVICE = "sentinel.advice"
const val SEN_EXTRA_ACTIONS = "sentinel.actions"
const val SEN_EXTRA_ACTION = "sentinel.action"
const val SEN_EXTRA_TITLE = "sentinel.title"
const val SEN_COLOR_GRAY = "sentinel.color.gray"
const val SEN_COLOR_GREEN = "sentinel.color.green"
const val SEN_COLOR_RED = "sentinel.color.red"
