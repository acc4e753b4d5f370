package com.google.android.carriersetup;

import android.os.SystemProperties;

public abstract class HiddenConstants$Build
{
  public static final boolean IS_DEBUGGABLE;
  
  static
  {
    // A missing property reads as 0, so only an exact value of 1 counts as debuggable.
    int debuggable = SystemProperties.getInt("ro.debuggable", 0);
    boolean isDebuggable = true;
    if (debuggable != 1) {
      isDebuggable = false;
    }
    IS_DEBUGGABLE = isDebuggable;
  }
}
