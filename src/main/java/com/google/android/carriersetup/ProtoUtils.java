/*
 * Logs a VerizonCarrierSetup message to logcat as text. It then wraps the message in a
 * CarrierSetup with carrier set to 1, serializes it with protobuf nano and sends the bytes in an
 * explicit broadcast to a fixed log receiver component.
 */
package com.google.android.carriersetup;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.carriersetup.nano.CarrierSetupProtos.CarrierSetup;
import com.google.android.carriersetup.nano.CarrierSetupProtos.VerizonCarrierSetup;
import com.google.protobuf.nano.MessageNano;

public abstract class ProtoUtils
{
  private static final String TAG = "ProtoUtils";
  
  public static String toString(VerizonCarrierSetup verizonSetup)
  {
    return "VerizonCarrierSetup{purpose:" + verizonSetup.purpose + ",activation_result:" + verizonSetup.activationResult + ",reason_code:" + verizonSetup.reasonCode + ",duration:" + verizonSetup.duration + ",}";
  }
  
  public static void sendToLogProxy(Context context, VerizonCarrierSetup verizonSetup)
  {
    Log.d(TAG, toString(verizonSetup));
    CarrierSetup carrierSetup = new CarrierSetup();
    carrierSetup.carrier = 1;
    carrierSetup.verizon = verizonSetup;
    byte[] logBytes = MessageNano.toByteArray(carrierSetup);
    // The action, the source tag, the byte-extra keys and the class name must all match what the
    // receiving log component reads; because the broadcast names the component explicitly, only
    // that component gets the bytes.
    Intent intent = new Intent("com.google.android.apps.carrier.log.action.LOG");
    intent.putExtra("com.google.android.apps.carrier.log.extra.LOG_SOURCE", "CARRIER_SETUP");
    intent.putExtra("com.google.android.apps.carrier.log.extra.LOG_BYTES", logBytes);
    intent.setClassName("com.google.android.apps.carrier.log", "com.google.android.apps.carrier.log.LogDataReceiver");
    context.sendBroadcast(intent);
  }
}
