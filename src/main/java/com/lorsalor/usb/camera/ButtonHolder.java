/*
 * List row with two buttons: the clip button queues a task on the active camera session, and the
 * log button opens a log dialog tagged "SendDebug".
 */
package com.lorsalor.usb.camera;

import android.view.View;
import android.widget.Button;

import app.tasks.PostAction;

public final class ButtonHolder extends VideoItemViewHolder implements View.OnClickListener
{
    public final MainActivity activity;
    public ButtonHolder(final MainActivity activity, final View view)
    {
        super(view);
        this.activity = activity;
        view.<Button>findViewById(R.id.clip_button).setOnClickListener(this);
        final Button logButton = view.<Button>findViewById(R.id.log_button);
        logButton.setVisibility(View.VISIBLE);
        logButton.setOnClickListener(v -> new LogDialogFragment().show(activity.getSupportFragmentManager(), "SendDebug"));
    }

    @Override
    public final void onClick(View v)
    {
        // Nothing happens when the view model has no video connection. Otherwise the shown message
        // is cleared first, then a PostAction with code 7 and the connection runs on the executor
        // of the connection's owning session.
        final StreamViewModel svm = activity.getViewModel();
        final UsbStreamController uc = svm.getVideoConnection();
        if (uc != null) {
            //Clear previous message
            svm.controlListData.setValue(null);
            //Queue Clip
            final CameraSession storage = uc.owner;
            storage.executor.execute(new PostAction(7, uc));
        }
    }

    /**
     * The row has no per-item state, so rebinding does nothing.
     */
    @Override
    public final void updateItem(ListItem item)
    {
    }

}
