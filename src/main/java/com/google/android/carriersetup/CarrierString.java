/*
 * Picks one item from a string array resource by the subscription's carrier id. The carrier id is
 * cached per subId in a static map, so later calls for the same subId skip the TelephonyUtils
 * lookup for the rest of the process.
 */
package com.google.android.carriersetup;

import android.content.Context;
import android.util.SparseIntArray;

import com.google.android.carriersetup.util.TelephonyUtils;

public abstract class CarrierString
{
  static SparseIntArray sArrCarrierId = new SparseIntArray();
  
  public static CharSequence getCarrierString(Context context, int arrayResId, int subId)
  {
    int carrierId;
    if (sArrCarrierId.indexOfKey(subId) >= 0) {
      carrierId = sArrCarrierId.get(subId);
    } else {
      carrierId = TelephonyUtils.getCarrierId(context, subId);
      sArrCarrierId.put(subId, carrierId);
    }
    return context.getResources().getStringArray(arrayResId)[getStringArrayItemPosition(carrierId)];
  }
  
  /**
   * Carrier id 2032 selects index 2, 2126 selects index 1, and any other id selects index 0, so
   * every array passed in must hold at least three items.
   */
  private static int getStringArrayItemPosition(int carrierId)
  {
    if (carrierId != 2032)
    {
      if (carrierId != 2126) {
        return 0;
      }
      return 1;
    }
    return 2;
  }
}
