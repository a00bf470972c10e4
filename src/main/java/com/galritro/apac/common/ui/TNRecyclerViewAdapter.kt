/*
 * Generic list adapter whose view type doubles as a layout id. Each row is inflated through data
 * binding from that id, and its item is bound to the layout's TNRecyclerItem variable. DiffUtil
 * compares successive lists to decide which rows change.
 */
package com.galritro.apac.common.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galritro.apac.massmanagement.BR

/**
 * Subclasses return a databinding layout id from getItemViewType; each row binds its item as
 * TNRecyclerItem.
 */
open class TNRecyclerViewAdapter<T>(diff: DiffUtil.ItemCallback<T>) :
    ListAdapter<T, TNRecyclerViewAdapter.ViewHolder>(diff) {

    class ViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), viewType, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        /**
         * executePendingBindings applies the new item at once, so a recycled row does not keep
         * showing its previous item until the next frame.
         */
        holder.binding.setVariable(BR.TNRecyclerItem, getItem(position))
        holder.binding.executePendingBindings()
    }
}
