/*
 * Pairs a DialogFragment with a tag string; both are final and set once in the constructor.
 */
package app.media;

import androidx.fragment.app.DialogFragment;

public final class DialogHolder {

    public final DialogFragment dialogFragment;
    public final String fragTag;

    public DialogHolder(DialogFragment dialogFragment, String fragTag) {
        this.fragTag = fragTag;
        this.dialogFragment = dialogFragment;
    }
}
