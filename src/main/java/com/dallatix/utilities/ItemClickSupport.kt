/*
 * Row clicks are routed to one listener. addTo reuses the instance kept in the RecyclerView's tag.
 * The constructor stores itself there and installs clickListener on current and newly attached
 * rows, and setOnItemClickListener chooses who receives the clicks.
 */
package com.dallatix.utilities

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Item clicks for a RecyclerView: every attached row gets a click listener that reports its
 * adapter position. One instance per RecyclerView, kept as its tag.
 */
class ItemClickSupport private constructor(private val recyclerView: RecyclerView) {

    interface OnItemClickListener {
        fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View)
    }

    private var listener: OnItemClickListener? = null

    private val clickListener = View.OnClickListener { v ->
        val position = recyclerView.getChildAdapterPosition(v)
        // Rows that are being removed report NO_POSITION and are ignored.
        if (position != RecyclerView.NO_POSITION) listener?.onItemClicked(recyclerView, position, v)
    }

    init {
        // This overwrites any earlier tag. addTo depends on it to avoid registering twice.
        recyclerView.tag = this
        for (i in 0 until recyclerView.childCount) recyclerView.getChildAt(i).setOnClickListener(clickListener)
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // This replaces any click listener the adapter set on the row.
                view.setOnClickListener(clickListener)
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
    }

    /**
     * Null stops reporting. The method returns this so calls can be chained.
     */
    fun setOnItemClickListener(listener: OnItemClickListener?): ItemClickSupport {
        this.listener = listener
        return this
    }

    companion object {
        fun addTo(recyclerView: RecyclerView): ItemClickSupport =
            recyclerView.tag as? ItemClickSupport ?: ItemClickSupport(recyclerView)
    }
}
