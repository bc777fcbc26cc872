/*
 * Clickable text span that opens a help page in a browser, and shows the bug report dialog when
 * that can't be done.
 */
package com.lorsalor.usb.camera;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

public final class LinkSpan extends ClickableSpan
{
    public final AbsMainActivity activity;

    public LinkSpan(AbsMainActivity absMainActivity) {
        this.activity = absMainActivity;
    }
    @Override
    public final void onClick(View view) {
        final AbsMainActivity activity = this.activity;
        // When controlsAutoHide is set, the browser is skipped and the bug report dialog opens
        // directly.
        if (!activity.controlsAutoHide)
        {
            final Uri uri = Uri.parse("https://support.example/help/index.shtml#qbug");
            final Context context = view.getContext();
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // Tags the view intent with this app's package name as the browser application id.
            intent.putExtra("com.android.browser.application_id", context.getPackageName());
            // If no activity can handle the intent, or the launch is refused with a
            // SecurityException, the bug report dialog is shown instead.
            try
            {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException | SecurityException e)
            {
                AbsMainActivity.showBugReportDialog(activity);
            }
        }
        else
        {
            AbsMainActivity.showBugReportDialog(activity);
        }
    }
}
