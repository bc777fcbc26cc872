/*
 * Base RecyclerView row for a ListItem: bind sets the label from the item, and subclasses
 * implement updateItem to refresh a bound row in place.
 */
package com.lorsalor.usb.camera;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public abstract class VideoItemViewHolder extends RecyclerView.ViewHolder {
   public final TextView label;

   public VideoItemViewHolder(View view) {
      super(view);
      this.label = (TextView) view.findViewById(2131296561);
   }

   public void bind(ListItem item) {
      String text = item.label;
      this.label.setText(text);
   }

   public abstract void updateItem(ListItem item);
}
