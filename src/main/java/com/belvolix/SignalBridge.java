/*
 * Turns system broadcasts into calls to native code: each instance hands itself to native code on
 * construction, and onReceive maps each recognised action to a native update call. Connectivity
 * changes send a network level of 0, 1 or 2. Power connect and disconnect send 1 and 0, time or
 * time zone changes send a bare time update, and screen on and off send sleep values 0 and 1.
 * Unrecognised actions are ignored. isPowerAvailable reads the plug state from the sticky battery
 * broadcast.
 */
package com.belvolix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SignalBridge extends BroadcastReceiver {
    /**
     * Kept so that later system-service lookups do not depend on the context passed to onReceive.
     */
    Context _context;
    
    private native static void setClassReference(Object svalue); // sets static pointer to signalbridge object for callbacks
    private native static void broadcastNetworkUpdate(int network);
    private native static void broadcastPowerUpdate(int power);
    private native static void broadcastSleepUpdate(int sleep);
    private native static void broadcastTimeUpdate();
    
    public SignalBridge(Context context){
        _context = context;
        setClassReference(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Roon","Got intent " + intent.getAction());

        // Actions are matched case-insensitively and in order, and only the first match sends an
        // update.
        if(intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")){
            broadcastNetworkUpdate(isNetworkAvailable());
        }
        else if(intent.getAction().equalsIgnoreCase("android.intent.action.ACTION_POWER_CONNECTED")){
            broadcastPowerUpdate(1);
        }
        else if(intent.getAction().equalsIgnoreCase("android.intent.action.ACTION_POWER_DISCONNECTED")){
            broadcastPowerUpdate(0);
        }
        else if(intent.getAction().equalsIgnoreCase("android.intent.action.TIMEZONE_CHANGED") ||
                intent.getAction().equalsIgnoreCase("android.intent.action.TIME_SET")){
            broadcastTimeUpdate();
        }
        else if(intent.getAction().equalsIgnoreCase("android.intent.action.SCREEN_ON")){
            // The sleep flag is inverted from the screen state: screen on sends 0 (awake), screen
            // off sends 1.
            broadcastSleepUpdate(0);
        }
        else if(intent.getAction().equalsIgnoreCase("android.intent.action.SCREEN_OFF")){
            broadcastSleepUpdate(1);
        }
    }

    // returns 0 for not available, 1 for continuous, 2 for burst
    private int isNetworkAvailable() {
        int ret = 0; // no connectivity
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // Example: a connected mobile network gives 2, any other connected type such as Wi-Fi
            // gives 1, and no active or connected network gives 0; an exception is logged and also
            // gives 0.
            if (networkInfo != null && networkInfo.isConnected()) {
                ret = (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1);
            }
        }
        catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e("Roon", "Error checking for available network: " + e.getMessage() + "\n" + sw.toString());
        }
        return ret;
    }
    
    private int isPowerAvailable(){
        int ret = 0;
        try {
            IntentFilter battery_filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
            // without actually registering anything.
            Intent battery_status = _context.registerReceiver(null,battery_filter);
            
            // The default is -1 when the extra is missing. Only AC and USB count as powered, so
            // wireless charging or an unplugged device gives 0.
            int plugged = battery_status.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1);
    
            if(plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB){
                ret = 1;
            }
        }
        catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e("Roon", "Error checking for power state: " + e.getMessage() + "\n" + sw.toString());
        }
        return ret;
    }
}
