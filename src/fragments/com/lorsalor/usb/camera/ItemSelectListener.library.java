// Library code that R8 had merged into ItemSelectListener (its non-app cases and helpers), cut from that
// class and kept here, out of the build. Not compiled; see README.

import androidx.preference.DropDownPreference;
import androidx.preference.ListPreference;


import p.F0;
import p.u0_2;

            /**
             * Kind 1 needs a DropDownPreference target; it is held through its ListPreference
             * type.
             */
            case 1:
            {
                // Only a real position updates the preference, and only when the chosen entry
                // differs from q0.
                if (pos >= 0) {
                    // pos indexes p0 directly, so a position past its end throws
                    // ArrayIndexOutOfBoundsException.
                    final ListPreference dp = (DropDownPreference) this.target;
                    String selected = dp.p0[pos].toString();
                    if (true != selected.equals(dp.q0)) {
                        dp.z(selected);
                    }
                }
            }
            /**
             * break keeps case 1 from running into the default branch.
             */
            break;
            default:
            {
                // -1 is AdapterView.INVALID_POSITION, so an empty selection changes nothing.
                if (-1 != pos)
                {
                    // A null y leaves the default case with nothing to do.
                    final u0_2 dropDownList = ((F0) this.target).y;
                    if (dropDownList != null) {
                        // The list is unhidden for any valid position, whatever item it names.
                        dropDownList.setListSelectionHidden(false);
                    }
                }
            }
