/*
 * Hosts a native manager object inside an Android service and keeps it running on its own thread.
 * onCreate loads the native library, builds a data path, device identifier, display name and
 * version, and creates the native manager handle. It also prepares a Wi-Fi lock and a wake lock,
 * and registers a receiver that asks the native side to refresh discovery on network, power and
 * screen events. start and stop run and halt the blocking native run call on a worker thread; the
 * bind and start callbacks call them. pingWifiLock keeps both locks held while pings keep arriving
 * and releases them once pings stop.
 */
package com.belvolix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;

import java.io.InputStream;
import java.util.Date;

public class RAATServerService extends Service {

    /**
     * raatManagerNew returns a handle as a long that is kept in _raatmanager_ptr and passed to
     * every other manager call; the receiver treats 0 as no manager.
     */
    private native static long raatManagerNew(String datapath,String dbname_v2,String product,String display_name,String display_version,boolean is_dev);
    private native static void raatManagerRun(long manager_ptr);
    private native static void raatManagerDelete(long manager_ptr);
    private native static void raatManagerStop(long manager_ptr);
    private native static void raatManagerRefreshDiscovery(long manager_ptr);
    private native static String getSystemProperty(String name);
    private native static void setClassReference(Object svalue); // sets static pointer to this service object for callbacks
    private native static String stringToGuid(String input);
           
    /**
     * Guards start and stop so that repeated calls from onStartCommand, onBind and onRebind never
     * spawn a second run thread or stop twice.
     */
    boolean _is_running;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the service, the main
     * thread, so both ping runnables run one at a time there and can share _last_wifi_lock_time
     * without locking.
     */
    Handler _timer_func_handler = new Handler();
    
    PowerManager _power_manager;
    PowerManager.WakeLock _wake_lock;
    WifiManager _wifi_manager;
    WifiManager.WifiLock _wifi_lock;
    /**
     * Null means the locks are not held; otherwise it holds the time of the most recent ping.
     */
    Date _last_wifi_lock_time;
    BroadcastReceiver signal_handler;

    /**
     * Example with one ping at t=0: checks at 15 s and 30 s see 15 and 30 seconds elapsed, which
     * is not more than 30, so they repost; the check at 45 s releases. A second ping at t=20
     * pushes the release to the check at 60 s, which sees 40 seconds.
     */
    private Runnable wifiTimerFunc = new Runnable() {
        public void run() {
            Date date = new Date();

            // If it has been > N seconds since the last ping
            if (date.getTime() - _last_wifi_lock_time.getTime() > (30 * 1000)){
                // Then forget the last ping time
                _last_wifi_lock_time = null;
                Log.i("RAATServerService", "release wake+wifi lock");
                _wifi_lock.release();
                _wake_lock.release();
            }
            else {
                // Else, re-ping the timer handler to make sure we wake up again 15 seconds from now
                _timer_func_handler.postDelayed(wifiTimerFunc, (15 * 1000));
            }
        }
    };

    /**
     * Posting instead of running directly lets any thread ping, while the lock bookkeeping stays
     * on the handler's thread.
     */
    public void pingWifiLock(){
        _timer_func_handler.post(pingFuncInThread);
    }

    private Runnable pingFuncInThread = new Runnable() {
        public void run(){
            // A lock is null when its system service was unavailable in onCreate, and then pings
            // do nothing.
            if (_wifi_lock == null || _wake_lock == null){
                return;
            }
            
            // Only the change from not held to held acquires the locks and starts the timer, so
            // later pings just refresh the timestamp and never stack acquisitions or timers.
            boolean lastLockTimeWasSet = _last_wifi_lock_time != null;

            _last_wifi_lock_time = new Date();
           
            // If the last wifi lock time was *not* set then we need to acquire each lock
            if (!lastLockTimeWasSet){
                Log.i("RAATServerService", "acquire wake+wifi lock");
            
                _wifi_lock.acquire();
                _wake_lock.acquire();
            
                // Now let's set up a timer that checks whether pings have stopped
                _timer_func_handler.postDelayed(wifiTimerFunc, (15 * 1000)); 
            }
        }
    };
        
    /**
     * Treats the presence of an asset named isdev as a dev build; any exception, including a
     * missing file, gives false.
     */
    public boolean getIsDev(){
        boolean isdev_exists = false;
        
        try {
            InputStream in = getAssets().open("isdev");
            in.close();
            isdev_exists = true;
        }
        catch(Exception e){
            
        }
        return isdev_exists;

    }

    
    /**
     * raatManagerRun runs on a new thread because stop relies on raatManagerStop making it return
     * and then joins this thread. The handle from onCreate must already exist.
     */
    void start(){
        if (!_is_running){
            _is_running = true;
            
            Runnable r;
            r = new Runnable() {
                    public void run() {
                        Log.i("RAATServerService", "calling raatManagerRun");
                        raatManagerRun(_raatmanager_ptr);
                        Log.i("RAATServerService", "returned raatManagerRun");
                    }
                };      
            _thread = new Thread(r);
            _thread.start();
        }
    }
    
    void stop(){
        if (_is_running){
            _is_running = false;
            
            // The native stop has to come before the join, or join would wait on a run call that
            // never ends.
            raatManagerStop(_raatmanager_ptr);
            
            try {
                // An interrupted join is ignored, and _thread is cleared anyway.
                _thread.join();
            }
            catch(InterruptedException e){
            }
            _thread = null;
        }
    }

    /**
     * Example: with no model property and a profile name of "Owner", the result is "Owner's
     * Android Device"; with no profile name it is just the model.
     */
    String getDeviceName(){
        String v = getSystemProperty("ro.product.model");
        if(v == null){
            v = "Android Device";
        }

        String username = getUserName();
        if(username != null){
            v = (username + "'s " + v);
        }
        return v;
    }

    long _raatmanager_ptr;
    private Thread _thread;

    @Override
    public void onCreate() {
        Log.i("RAATServerService", "onCreate");

        // this specifies the library to load: libroon.so
        System.loadLibrary("roon");
        
        String datapath = getFilesDir().getAbsolutePath() + "/appdata";
        // The Android ID goes to the manager as its product argument and also seeds the database
        // identifier below.
        String machineid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String displayname = getDeviceName();
        String displayversion = "Android " + Build.VERSION.RELEASE;
        boolean isdev = getIsDev();
        
        // The "-dev" suffix gives dev and release builds on the same device different database
        // identifiers.
        String dbname = stringToGuid(machineid + (isdev ? "-dev" : ""));
        
        _raatmanager_ptr = raatManagerNew(datapath, dbname, machineid, displayname, displayversion, isdev);

        _wifi_manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        if (_wifi_manager != null){
            // The lock is only created here; pingFuncInThread acquires it.
            _wifi_lock = _wifi_manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, 
                                                  "RAATServerService::WifiLock");
         }
        
        _power_manager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        
        if (_power_manager != null){
            // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while held, and is acquired
            // together with the Wi-Fi lock.
            _wake_lock = _power_manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"RAATServerService::WakeLock");
        }
        
        // All four actions get the same response, a discovery refresh, and each first checks that
        // a manager handle exists.
        signal_handler = new BroadcastReceiver(){
                public void onReceive(Context context, Intent intent){
                    Log.i("RAATServerService","Got intent " + intent.getAction());

                    if(intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")){
                        if(_raatmanager_ptr != 0){
                            raatManagerRefreshDiscovery(_raatmanager_ptr);
                        }
                    }
                    else if(intent.getAction().equalsIgnoreCase("android.intent.action.ACTION_POWER_CONNECTED")){
                        if(_raatmanager_ptr != 0){
                            raatManagerRefreshDiscovery(_raatmanager_ptr);
                        }
                    }
                    else if(intent.getAction().equalsIgnoreCase("android.intent.action.ACTION_POWER_DISCONNECTED")){
                        if(_raatmanager_ptr != 0){
                            raatManagerRefreshDiscovery(_raatmanager_ptr);
                        }
                    }
                    else if(intent.getAction().equalsIgnoreCase("android.intent.action.SCREEN_ON")){
                        if(_raatmanager_ptr != 0){
                            raatManagerRefreshDiscovery(_raatmanager_ptr);
                        }
                    }                    
                    
                }
            };
        
        // The same receiver is registered under four filters; the single unregisterReceiver in
        // onDestroy removes all of them.
        registerReceiver(signal_handler,new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(signal_handler,new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED"));
        registerReceiver(signal_handler,new IntentFilter("android.intent.action.ACTION_POWER_DISCONNECTED"));
        registerReceiver(signal_handler,new IntentFilter("android.intent.action.SCREEN_ON"));
        
        // Runs last, so native callbacks into this object find the handle and locks already set
        // up.
        setClassReference(this);
    }

    /**
     * Reads display_name from the device owner's profile contact; it returns null when there is no
     * cursor, no row or no such column, and the cursor is closed in every case.
     */
    public String getUserName() {
        String retval = null;
        ContentResolver cr = getContentResolver();
        Cursor c = cr.query(ContactsContract.Profile.CONTENT_URI, new String[]{"display_name"}, null, null, null);
        if (c!=null && c.moveToNext()) {
            int col = c.getColumnIndex("display_name");
            if (col >= 0) {
                retval = c.getString(col);
            }
        }
        if (c != null) {
            c.close();
        }
        return retval;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("RAATServerService", "onStartCommand");

        start();
        // START_STICKY asks the system to recreate the service if it is killed, which runs
        // onStartCommand and so start again.
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("RAATServerService", "onBind");
        
        start();
        return mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("RAATServerService", "onUnbind");
        
        // Unbinding stops the native run. Returning true requests onRebind on a later bind, and
        // onRebind restarts it.
        stop();
        
        return true;
    }
    
    @Override
    public void onRebind(Intent intent) {
        Log.i("RAATServerService", "onRebind");
        
        start();
    }
    
    @Override
    public void onDestroy() {
        Log.i("RAATServerService", "onDestroy");
        // The receiver goes first, so no broadcast calls into the manager while it is being
        // stopped and deleted.
        unregisterReceiver(signal_handler);
        
        stop();
        
        // The delete comes after stop has joined the run thread, so no thread is still using the
        // handle.
        raatManagerDelete(_raatmanager_ptr);
    }

    IBinder mBinder;      // interface for clients that bind
    int mStartMode;

}
