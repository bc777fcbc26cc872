/*
 * Row view holder for a choice control. bind loads the item's string array into the spinner, and
 * updateItem syncs enablement and the selected position with the control's current value. Before a
 * programmatic selection change, notifyOnSelect is cleared so ItemSelectListener does not send it
 * back as an update.
 */
package com.lorsalor.usb.camera;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.control.Control;

public final class SpinnerHolder extends VideoItemViewHolder
{
    public final Spinner spinner;
    public boolean notifyOnSelect;
    public ChoiceItem item;

    public SpinnerHolder(final View view)
    {
        super(view);
        spinner = view.<Spinner>findViewById(R.id.spinner);
        notifyOnSelect = true;
        spinner.setOnItemSelectedListener(new ItemSelectListener(0, this));
    }

    @Override
    public final void bind(ListItem item)
    {
        TextView label = this.label;
        String labelVal = item.label;
        label.setText(labelVal);
        if (item instanceof ChoiceItem) {
            ChoiceItem choiceItem = (ChoiceItem) item;
            this.item = choiceItem;
            Context context = itemView.getContext();
            int arrayResId = choiceItem.arrayResId;
            // A new adapter is built from arrayResId on every bind, because a recycled holder may
            // have shown a different choice item.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    context, arrayResId, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        updateItem(item);
    }

    @Override
    public final void updateItem(final ListItem listItem)
    {
        final Spinner spinner = this.spinner;
        if (listItem instanceof ChoiceItem)
        {
            final ChoiceItem choice = (ChoiceItem) listItem;
            final Control control = choice.control;
            // Uses the same enablement test as RangeHolder: the bit with value 2 set in the first
            // info byte, and cached not Boolean.FALSE.
            spinner.setEnabled(control.infoBuffer != null && (control.infoBuffer.get(0) & 2) == 2 && !Boolean.FALSE.equals(control.cached));
            // The flag is cleared only when the position actually differs. If it were cleared with
            // no selection callback to follow, it would stay false and the user's next pick would
            // be dropped.
            if (choice.indexOfValue() != spinner.getSelectedItemPosition())
            {
                notifyOnSelect = false;
                spinner.setSelection(choice.indexOfValue());
            }
        }
    }
}
