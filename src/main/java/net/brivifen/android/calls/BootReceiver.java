package net.brivifen.android.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts CallLogService after boot so its onCreate schedules the repeating sync alarm and the
 * call-state listener.
 */
public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, CallLogService.class);
        context.startService(i);
    }

}
