// Library code that R8 had merged into IntTaskRunner (its non-app cases and helpers), cut from that
// class and kept here, out of the build. Not compiled; see README.

import com.google.android.material.sidesheet.SideSheetBehavior;

            /**
             * Kind 0 hands intValue unchanged to the Target's onTypefaceFailed.
             */
            case 0:
                ((Target) target).onTypefaceFailed(intValue);
                break;

            default:
                /**
                 * Every kind other than 0 lands here, so target must be a SideSheetBehavior or the
                 * cast throws ClassCastException.
                 */
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) target;
                View view = (View) sideSheetBehavior.p.get();
                // Nothing is done when p.get() returns null.
                if (view != null) {
                    // The third argument is always false here.
                    sideSheetBehavior.t(view, intValue, false);
                }
                break;
