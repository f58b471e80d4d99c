package net.brivifen.android.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

/**
 * Manifest-registered receivers get a new instance per broadcast, so oldState holds only the
 * current value.
 */
public class CallStateReceiver extends BroadcastReceiver {
    private String oldState;
    private static final String TAG = "CallStateReceiver";

    public CallStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String newState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        Log.i(TAG, "newState: "+newState+" / current State: "+telephony.getCallState()+" oldState: "+oldState);

        oldState = newState;

        // The one second delay gives the call log time to record the finished call before the sync
        // reads it.
        if(TelephonyManager.EXTRA_STATE_IDLE.equals(newState)) {
            // Do something when the call ends
            // wait 1 second before sending ..
            CallLogService.delayedSync(context, DateUtils.SECOND_IN_MILLIS, false);

        }
    }
}
