/*
 * Tells a Unity GameObject when a network becomes available. The first initialize call registers a
 * single receiver for connectivity broadcasts. Each broadcast replaces the default-network
 * callback. That callback sends "1" to EventListenerCallback on the stored object.
 */
package com.prilefen.eventlistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class EventListener extends BroadcastReceiver
{
    /**
     * Static, so the name set by the first instance is what callbacks and GetGameObj see.
     */
    private static String gameObj;
    private static EventListener instance;
    private static ConnectivityManager.NetworkCallback networkCallback;
    private final String JobTag = "MFEventListener";

    private EventListener(String gameObject) {

        gameObj = gameObject;
    }

    /**
     * Only the first call registers a receiver; later calls, even with a different object name,
     * change nothing. It throws if there is no current Activity.
     */
    public static void initialize(String gameObject) throws Exception {
        Log.d("MFEventListener", "Inside initialize");
        if (instance == null) {
            instance = new EventListener(gameObject);
            UnityPlayer.currentActivity.registerReceiver(instance, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getExtras() == null)
            return;

        // Copied into a local so the callback below uses the name current at this broadcast.
        final String _gameObj = gameObj;

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback of the previous broadcast is replaced, so each network change is sent once.
        if (networkCallback != null)
            conn.unregisterNetworkCallback(networkCallback);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                UnityPlayer.UnitySendMessage(_gameObj, "EventListenerCallback", "1");
                Log.d(JobTag, "Present Network State");
            }
        };
        // The default-network callback also fires for a network that is already up, so a connected
        // device reports "1" soon after each broadcast.
        conn.registerDefaultNetworkCallback(networkCallback);

    }

    public static String GetGameObj() { return gameObj;}
}
