// Library code that R8 had merged into SeekBarListener (its non-app cases and helpers), cut from that
// class and kept here, out of the build. Not compiled; see README.

import android.widget.TextView;

import androidx.preference.SeekBarPreference;

            default:
            {
                // m0 is set by the next branch and cleared when the touch ends; while it is set, a
                // user change is written only if r0 is true.
                final SeekBarPreference preference = (SeekBarPreference) target;
                // The value is progress plus j0. x is called only when the value differs from i0.
                if (fromUser && (preference.r0 || !preference.m0)) {
                    // This branch reads getProgress() rather than progress; with progress 7 and j0
                    // of 10 the value is 17.
                    final int value = seekBar.getProgress() + preference.j0;
                    if (value != preference.i0) {
                        preference.x(value, false);
                    }
                } else {
                    // Other changes only refresh the value label, and only if the preference has
                    // one.
                    final int value = progress + preference.j0;
                    final TextView valueView = preference.o0_3;
                    if (valueView != null) {
                        valueView.setText(String.valueOf(value));
                    }
                }
                return;
            }

            /**
             * Only m0 is set here, so user changes wait for the touch to end unless r0 is true.
             */
            default:
                ((SeekBarPreference) target).m0 = true;
                return;

            default:
            {
                // When the touch ends, the final position is written if it still differs from i0.
                final SeekBarPreference preference = (SeekBarPreference) target;
                // m0 is cleared first, so later user changes go straight through the first branch
                // again.
                preference.m0 = false;
                final int progress = seekBar.getProgress();
                final int offset = preference.j0;
                // The inner check repeats the outer one on a second getProgress() read, so x runs
                // only when both reads differ from i0.
                if (progress + offset != preference.i0) {
                    final int value = seekBar.getProgress() + offset;
                    if (value != preference.i0) {
                        preference.x(value, false);
                    }
                }
                return;
            }
