/*
 * Acts only when the countdown ends: it calls loadPcoValue for another PCO attempt, and ticks are
 * ignored.
 */
package com.google.android.carriersetup;

import android.os.CountDownTimer;
import android.util.Log;

class VzwPoaManagerPcoTimer extends CountDownTimer {
    final VzwPoaManager poaManager;

    VzwPoaManagerPcoTimer(VzwPoaManager poaManager, long millis, long interval) {
        super(millis, interval);
        this.poaManager = poaManager;
    }

    @Override
    public void onTick(long interval) {}

    @Override
    public void onFinish() {
        Log.d(VzwPoaManager.TAG, "Waiting done");
        poaManager.loadPcoValue();
    }
}
