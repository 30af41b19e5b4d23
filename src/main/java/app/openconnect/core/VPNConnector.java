/*
 * The constructor binds to OpenVpnService; once bound, mUpdate reads the service's stats, stores
 * the change since the last reading in deltaStats, calls the subclass's onUpdate and posts itself
 * again a second later on the main looper. newStats holds the last reading, while deltaStats is
 * one object reused on every tick. unbind stops the ticks and releases the binding.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Binds to the VPN service and, while bound, reads its traffic about once a second and calls onUpdate. */
public abstract class VPNConnector {

    private static final long UPDATE_MS = 1000;

    public static class Stats {
        public long txBytes;
        public long rxBytes;
    }

    public OpenVpnService service;
    public Stats newStats = new Stats();
    public final Stats deltaStats = new Stats();

    private final Context mContext;
    private final boolean mIsActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            Stats last = newStats;
            // getStats builds a new object each call, so last still holds the previous reading.
            newStats = service.getStats();
            // For example, readings of 100 and then 250 transmitted bytes give a delta of 150.
            deltaStats.txBytes = newStats.txBytes - last.txBytes;
            deltaStats.rxBytes = newStats.rxBytes - last.rxBytes;
            onUpdate(service);
            mHandler.postDelayed(this, UPDATE_MS);
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            // Reading once before the first tick makes that tick's delta zero instead of the whole
            // total.
            newStats = service.getStats();
            mUpdate.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the ticks stop; service keeps its last value.
            mHandler.removeCallbacks(mUpdate);
        }
    };

    /** @param isActivity whether the context is an activity, the one that shows the service's dialogs */
    public VPNConnector(Context context, boolean isActivity) {
        mContext = context;
        mIsActivity = isActivity;
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void unbind() {
        mHandler.removeCallbacks(mUpdate);
        mContext.unbindService(mConnection);
    }

    public void stopActiveDialog() {
        // Only a connector made with isActivity true dismisses the service's dialog, and only once
        // bound.
        if (mIsActivity && service != null) service.stopActiveDialog();
    }
}
