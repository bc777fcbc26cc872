/*
 * A text view that, after the normal text appearance is applied, can also read a line height from
 * the same appearance style and apply it. The static resolver tries candidate attribute indices in
 * order and follows theme-attribute references through the context's theme. The override only uses
 * the resolver when the v1_2.C check passes for the context.
 */
package ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.google.android.gms.internal.measurement.v1_2;

import res.TextAppearanceStyleable;
import widget.DeviceState;

public final class LineHeightTextView extends DeviceState {
   /**
    * Returns the first non-negative pixel size among the given indices, or -1 when none resolves.
    * For example, with indices {1, 2} and index 1 unset, index 1 yields -1, so index 2 is tried.
    */
   public static int resolveDimensionPixelSize(Context context, TypedArray attributes, int... indices) {
      int size = -1;

      for(int index = 0; index < indices.length && size < 0; ++index) {
         int attr = indices[index];
         TypedValue value = new TypedValue();
         // type 2 is a reference to a theme attribute
         if(attributes.getValue(attr, value) && value.type == 2) {
            TypedArray themed = context.getTheme().obtainStyledAttributes(new int[]{value.data});
            size = themed.getDimensionPixelSize(0, -1);
            themed.recycle();
         } else {
            // Also covers getValue returning false, where the -1 default keeps the loop going.
            size = attributes.getDimensionPixelSize(attr, -1);
         }
      }

      return size;
   }

   @Override
   public final void setTextAppearance(Context context, int resId) {
      super.setTextAppearance(context, resId);
      if(v1_2.C(context, 2130969678, true)) {
         TypedArray appearance = context.getTheme().obtainStyledAttributes(resId, TextAppearanceStyleable.attrs);
         int lineHeight = resolveDimensionPixelSize(this.getContext(), appearance, new int[]{1, 2});
         // Recycled before use of the result because only the plain int is kept.
         appearance.recycle();
         // A negative result means no candidate was set, so the current line height is left
         // unchanged.
         if(lineHeight >= 0) {
            this.setLineHeight(lineHeight);
         }
      }

   }

   public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }
}
