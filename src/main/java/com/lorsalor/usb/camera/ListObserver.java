/*
 * Applies an observed list in one of two ways chosen by kind. Kind 0 rebuilds a ControlAdapter's
 * items; any other kind pushes each item into its matching bound row of the MainActivity's video
 * controls. The owner is cast to match the kind, so it must be a ControlAdapter for kind 0 and a
 * MainActivity otherwise.
 */
package com.lorsalor.usb.camera;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import sorting.ItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ListObserver implements Observer {
   public final int kind;
   public final Object owner;

   public ListObserver(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void onChanged(Object value) {
      List list = (List) value;
      switch (kind) {
         case 0: {
            ControlAdapter adapter = (ControlAdapter) this.owner;
            adapter.items.clear();
            ArrayList items = adapter.items;
            // A null list yields only ONE_MODE, a non-empty one yields ZERO_MODE followed by the
            // items sorted with ItemComparator(2), and an empty one leaves the adapter empty.
            if (list == null) {
               items.add(AbsMainActivity.ONE_MODE);
            } else {
               // Sorting a copy leaves the observed list in its order.
               ArrayList sorted = new ArrayList<>(list);
               if (sorted.size() > 1) {
                  ItemComparator comparator = new ItemComparator(2);
                  if (sorted.size() > 1) {
                     Collections.sort(sorted, comparator);
                  }
               }

               if (!list.isEmpty()) {
                  items.add(AbsMainActivity.ZERO_MODE);
               }

               items.addAll(sorted);
            }

            adapter.notifyDataSetChanged();
            return;
         }
         default:
            // Rows are found by item.key as their item id; items with no bound holder, or a holder
            // of another type, are skipped.
            for (ListItem item : (List<ListItem>) list) {
               RecyclerView videoControls = ((MainActivity) this.owner).videoControls;
               RecyclerView.ViewHolder holder = videoControls.findViewHolderForItemId(item.key);
               if (holder instanceof VideoItemViewHolder) {
                  ((VideoItemViewHolder) holder).updateItem(item);
               }
            }
            return;
      }
   }
}
