/*
 * Recycler adapter for mass history rows, with one view type for every position.
 */
package com.galritro.apac.massmanagement.adapter

import androidx.recyclerview.widget.DiffUtil

import com.galritro.apac.common.ui.TNRecyclerViewAdapter
import com.galritro.apac.massmanagement.R
import com.galritro.apac.massmanagement.db.entity.MassHistory

class MassHistoryAdapter : TNRecyclerViewAdapter<MassHistory>(DiffCallback()) {

    override fun getItemViewType(position: Int): Int {
        return R.layout.fragment_history_item
    }

    class DiffCallback : DiffUtil.ItemCallback<MassHistory>() {
        /**
         * Rows are matched by id, so a changed entry with the same id is redrawn in place rather
         * than inserted as a new row.
         */
        override fun areItemsTheSame(oldItem: MassHistory, newItem: MassHistory) = (oldItem.id == newItem.id)
        override fun areContentsTheSame(oldItem: MassHistory, newItem: MassHistory) = (oldItem == newItem)
    }
}
