/*
 * Row view holder with no bound state, and updateItem ignores every item.
 */
package com.lorsalor.usb.camera;

import android.view.View;

public final class PlaceholderHolder extends VideoItemViewHolder
{
    @Override
    public final void updateItem(ListItem item)
    {
    }

    public PlaceholderHolder(final View view)
    {
        super(view);
    }

}
