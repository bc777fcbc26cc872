/*
 * Backs a RecyclerView of control entries. It picks one of four holder layouts from each entry's
 * runtime type and uses each entry's key as a stable id. The list starts with the ONE_MODE entry,
 * and two ListObserver objects are built, one over this adapter and one over the activity.
 */
package com.lorsalor.usb.camera

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.media.KeyedItem

class ControlAdapter(val activity: MainActivity) : RecyclerView.Adapter<VideoItemViewHolder>() {
    @JvmField val items = ArrayList<KeyedItem?>()
    val listObserver: ListObserver
    val controlObserver: ListObserver

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // Entries must be non-null here, because a null entry throws.
        return items[position]!!.key.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        val entry = items[position]
        // ChoiceItem gives 1, RangeItem 0, the ZERO_MODE entry 2, and anything else, nulls
        // included, gives 3. onCreateViewHolder builds a RangeHolder for 0 through its else
        // branch.
        return if (entry is ChoiceItem) 1 else if (entry is RangeItem) 0 else if (entry == AbsMainActivity.ZERO_MODE) 2 else 3
    }

    override fun onBindViewHolder(viewHolder: VideoItemViewHolder, position: Int) {
        val entry = items[position]
        // Only ListItem entries are bound; for any other entry the holder is left untouched.
        if (entry is ListItem) {
            viewHolder.bind(entry)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            1 -> {
                SpinnerHolder(inflater.inflate(R.layout.spinner_holder, parent, false))
            }
            2 -> {
                ButtonHolder(activity, inflater.inflate(R.layout.button_holder, parent, false))
            }
            3 -> {
                PlaceholderHolder(inflater.inflate(R.layout.place_holder, parent, false))
            }
            else -> {
                RangeHolder(inflater.inflate(R.layout.range_holder, parent, false))
            }
        }
    }

    init {
        // RecyclerView rejects this call once observers are registered, so it comes before
        // anything else can observe the adapter.
        setHasStableIds(true)
        items.add(AbsMainActivity.ONE_MODE)
        listObserver = ListObserver(0, this)
        controlObserver = ListObserver(1, activity)
    }
}
