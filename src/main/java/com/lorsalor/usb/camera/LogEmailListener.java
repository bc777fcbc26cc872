/*
 * Handles the two buttons of LogDialogFragment. Kind 0 closes the dialog. Any other kind checks
 * the note, turns the buffered DebugLog records into text, and hands note plus log to an email
 * intent or to an UploadThread, depending on the activity's controlsAutoHide flag. A blank note
 * keeps the dialog open with an error. When the host is not an AbsMainActivity or
 * DebugLog.instance is null, nothing is sent but the dialog still closes.
 */
package com.lorsalor.usb.camera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lorsalor.logging.AppLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.LogRecord;

import debug.DebugLog;
import kotlin.text.StringsKt;

public final class LogEmailListener implements View.OnClickListener {
    public final LogDialogFragment dialog;
    public final int kind;

    public LogEmailListener(LogDialogFragment logDialogFragment, int i) {
        this.kind = i;
        this.dialog = logDialogFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.dialog.dismiss();
                return;
            default:
                LogDialogFragment logDialogFragment = this.dialog;
                EditText editText = logDialogFragment.editText;
                Editable text = editText.getText();
                // When the text is blank, an error is shown and the dialog stays open.
                if (StringsKt.isBlank(text)) {
                    EditText editText2 = logDialogFragment.editText;
                    editText2.setError(logDialogFragment.getString(2131886360));
                } else {
                    FragmentActivity requireActivity = logDialogFragment.requireActivity();
                    if (requireActivity instanceof AbsMainActivity) {
                        AbsMainActivity absMainActivity = (AbsMainActivity) requireActivity;
                        DebugLog debugLog = DebugLog.instance;
                        if (debugLog != null) {
                            String obj = text.toString();
                            StringBuilder sb = new StringBuilder();
                            // Time of day with milliseconds after a colon, e.g. 14:03:07:042; the
                            // date is left out.
                            DateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
                            // The records are copied while holding the list's lock, so the slower
                            // text building below runs on the snapshot without holding that lock.
                            ArrayList arrayList = new ArrayList(debugLog.records.size());
                            synchronized (debugLog.records) {
                                Iterator it = debugLog.records.iterator();
                                while (it.hasNext()) {
                                    arrayList.add((LogRecord) it.next());
                                }
                            }
                            Iterator it2 = arrayList.iterator();
                            while (it2.hasNext()) {
                                LogRecord logRecord = (LogRecord) it2.next();
                                // Each line reads like "14:03:07:042 D/UCV: text", because AppLog
                                // passes its tag as the source class name. For example,
                                // debug("UCV", ...) logs at FINE, which maps to "D". A level
                                // outside AppLog's five prints "?".
                                sb.append(simpleDateFormat.format(new Date(logRecord.getMillis())));
                                sb.append(' ');
                                String str2 = AppLog.levelTag.get(logRecord.getLevel());
                                if (str2 == null) {
                                    str2 = "?";
                                }
                                sb.append(str2);
                                sb.append('/');
                                sb.append(logRecord.getSourceClassName());
                                sb.append(": ");
                                StringBuilder sb2 = new StringBuilder();
                                // AppLog passes a null method name everywhere except the format
                                // overload of info, so only those records get a "name() " prefix.
                                String sourceMethodName = logRecord.getSourceMethodName();
                                if (sourceMethodName != null) {
                                    sb2.append(sourceMethodName);
                                    sb2.append("() ");
                                }
                                String message = logRecord.getMessage();
                                Object[] parameters = logRecord.getParameters();
                                // String.format runs only when parameters exist; otherwise the
                                // message is appended as is, and any % in it stays literal.
                                if (parameters != null && parameters.length > 0) {
                                    sb2.append(String.format(message, parameters));
                                } else {
                                    sb2.append(message);
                                }
                                Throwable thrown = logRecord.getThrown();
                                if (thrown != null) {
                                    sb2.append('\n');
                                    // The stack trace of an attached throwable follows on the next
                                    // lines of the same entry.
                                    sb2.append(Log.getStackTraceString(thrown));
                                }
                                sb.append(sb2.toString());
                                sb.append('\n');
                            }
                            String sb3 = sb.toString();
                            // The text to send is the note, then a newline, then one line group
                            // per record.
                            String sb4 = obj + "\n" + sb3;
                            // If controlsAutoHide is false, the text goes to a mail app through
                            // ACTION_SEND with a recipient taken from resources; otherwise an
                            // UploadThread sends it in the background.
                            if (!absMainActivity.controlsAutoHide) {
                                Intent intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.EMAIL", new String[]{absMainActivity.getString(2131886171)});
                                intent.putExtra("android.intent.extra.SUBJECT", "Debug Log");
                                intent.putExtra("android.intent.extra.TEXT", sb4);
                                try {
                                    absMainActivity.startActivity(intent);
                                } catch (ActivityNotFoundException unused) {
                                    // If no app handles ACTION_SEND, a toast from a string
                                    // resource is shown instead.
                                    Toast.makeText(absMainActivity, 2131886327, 1).show();
                                }
                            } else {
                                new UploadThread(sb4, absMainActivity).start();
                            }
                        }
                    }
                    // Runs for every non-blank note, including the cases where nothing was sent.
                    logDialogFragment.dismiss();
                }
                return;
        }
    }
}
