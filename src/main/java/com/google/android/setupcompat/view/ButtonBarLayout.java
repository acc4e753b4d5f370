/*
 * A LinearLayout of buttons that lays them out side by side and switches to a vertical stack when
 * they don't fit the available width. onMeasure first measures the children without a width limit.
 * If the result is wider than allowed, it calls setStacked(true) and measures again. setStacked
 * zeroes child weights (saving them in view tags), flips the orientation, reverses the child order
 * and evens out the horizontal padding, and it undoes each step when unstacking. Every measure
 * pass starts by unstacking, so the bar returns to a row once there is room.
 */
package com.google.android.setupcompat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.setupcompat.R$id;

public class ButtonBarLayout extends LinearLayout {
   /**
    * Padding captured when stacking and put back when unstacking. It only holds meaningful values
    * after a stack has happened.
    */
   private int originalPaddingLeft;
   private int originalPaddingRight;
   /**
    * Tracks the current mode so setStacked only rearranges children when the mode actually
    * changes.
    */
   private boolean stacked = false;

   public ButtonBarLayout(Context context) {
      super(context);
   }

   public ButtonBarLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      boolean remeasure = false;
      int initialWidthMeasureSpec = widthMeasureSpec;
      // Resetting to a row first makes the fit test below always measure the side-by-side
      // arrangement.
      this.setStacked(false);
      // Measure unconstrained first to find out whether the buttons fit side by side
      if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
         initialWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
         remeasure = true;
      }

      super.onMeasure(initialWidthMeasureSpec, heightMeasureSpec);
      // For example, buttons needing 200 and 180 px in a 320 px bar measure 380 > 320, so the bar
      // stacks and is measured again.
      if(this.getMeasuredWidth() > widthSize) {
         this.setStacked(true);
         remeasure = true;
      }

      if(remeasure) {
         // The final pass uses the parent's real spec so the reported size respects it.
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

   }

   private void setStacked(boolean stacked) {
      if(this.stacked != stacked) {
         this.stacked = stacked;
         int childCount = this.getChildCount();

         int i;
         for(i = 0; i < childCount; ++i) {
            View child = this.getChildAt(i);
            LayoutParams params = (LayoutParams)child.getLayoutParams();
            if(stacked) {
               // Remember the weight so it can be restored when unstacking
               child.setTag(R$id.suc_customization_original_weight, params.weight);
               params.weight = 0.0F;
            } else {
               Float originalWeight = (Float)child.getTag(R$id.suc_customization_original_weight);
               // A child with no saved weight keeps its current weight.
               if(originalWeight != null) {
                  params.weight = originalWeight;
               }
            }

            child.setLayoutParams(params);
         }

         int orientation;
         if(stacked) {
            orientation = VERTICAL;
         } else {
            orientation = HORIZONTAL;
         }

         this.setOrientation(orientation);

         // Reverse the child order
         for(i = childCount - 1; i >= 0; --i) {
            // Each bringChildToFront moves the view to the end, so walking down from the last
            // index turns A,B,C into C,B,A. Running it again on unstack restores the order.
            this.bringChildToFront(this.getChildAt(i));
         }

         if(stacked) {
            this.originalPaddingLeft = this.getPaddingLeft();
            this.originalPaddingRight = this.getPaddingRight();
            // Using the larger side keeps stacked buttons centred. For example, left 16 and right
            // 24 become 24 on both sides.
            int padding = Math.max(this.originalPaddingLeft, this.originalPaddingRight);
            this.setPadding(padding, this.getPaddingTop(), padding, this.getPaddingBottom());
         } else {
            this.setPadding(this.originalPaddingLeft, this.getPaddingTop(), this.originalPaddingRight, this.getPaddingBottom());
         }

      }
   }
}
