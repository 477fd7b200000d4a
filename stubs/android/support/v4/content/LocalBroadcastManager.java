/*
 * Stand-in for the support library's LocalBroadcastManager: broadcasts inside this process,
 * delivered on the main thread to the receivers whose filter matches.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // A new manager, without the old receivers, is made whenever the application context
        // differs; the support class keeps the first one for the whole process.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new LocalBroadcastManager(context.getApplicationContext());
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            List<IntentFilter> filters = receivers.get(receiver);
            if (filters == null)
                receivers.put(receiver, filters = new ArrayList<>());
            filters.add(filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (receivers) {
            for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    if (filter.match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                        targets.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        if (targets.isEmpty())
            return false;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    boolean registered;
                    synchronized (receivers) {
                        registered = receivers.containsKey(receiver);
                    }
                    if (registered)
                        receiver.onReceive(context, intent);
                }
            }
        });
        return true;
    }
}
