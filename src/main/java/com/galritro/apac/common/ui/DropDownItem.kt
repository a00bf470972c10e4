package com.galritro.apac.common.ui

/**
 * One CustomInputDropDown entry: name is shown, id or idStr (e.g. "typeId|count") identify it.
 */
class DropDownItem(val name: String, val id: Int = -1, val idStr: String? = null)
