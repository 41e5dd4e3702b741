/*
 * Shows a fixed list of LanguageItemViewModel entries in a RecyclerView through data binding, with
 * each row inflating a LanguageItemBinding that its holder fills in.
 */
package com.dallatix.lamborghini.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dallatix.lamborghini.dataSource.LanguageItemViewModel
import com.dallatix.lamborghini.databinding.LanguageItemBinding

class LanguageAdapter(private val items: List<LanguageItemViewModel>) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating without a parent means the row root's XML layout params are not resolved
        // against the RecyclerView.
        return LanguageItemBinding.inflate(LayoutInflater.from(parent.context)).let {
            ViewHolder(it)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ViewHolder(private val binding: LanguageItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: LanguageItemViewModel) {
            binding.item = item
            // Applies the item at once rather than on the next frame, so a recycled row does not
            // show stale data.
            binding.executePendingBindings()
        }
    }
}
