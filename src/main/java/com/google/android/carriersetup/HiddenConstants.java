package com.google.android.carriersetup;

import android.os.SystemProperties;

public abstract class HiddenConstants
{
  public abstract static class Build
  {
    // A missing property reads as 0, so only an exact value of 1 counts as debuggable.
    public static final boolean IS_DEBUGGABLE = SystemProperties.getInt("ro.debuggable", 0) == 1;
  }
}
