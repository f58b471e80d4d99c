package net.brivifen.android.calls;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.brivifen.appapi.model.HubEntry;
import net.brivifen.appapi.model.SrcType;
import net.brivifen.appapi.response.RequestErrorException;

/**
 * An {@link IntentService} that synchronizes the call log to the server
 * as hub entries.
 */
public class CallLogService extends IntentService {
    private TelephonyManager telephonyService;
    private MyPhoneStateListener phoneStateListener;

    public static final String INTENT_ACTIONSYNC = "startsync";
    public static final String SYNCSTATUS_DONE = "done";
    public static final String SYNCSTATUS_INPROGRESS = "inprogress";
    public static final String SYNCSTATUS_EXTRA_STATUS = "syncstatus";
    public static final String SYNCSTATUS_UPDATE_INTENT = "net.brivifen.android.calls.CallLogServiceUpdateIntent";

    private static final String TAG = "CallLogService";

    public CallLogService() {
        super("CallLogService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "starting delayed sync service.");

        CallLogService.delayedSync(getApplicationContext(), AlarmManager.INTERVAL_HALF_DAY, true);

        // Get the default Telephony Manager
        telephonyService = (TelephonyManager)getApplication().getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyService != null) {
            Log.i(TAG, "Listening for LISTEN_CALL_STATE.");
            phoneStateListener = new MyPhoneStateListener();
            telephonyService.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Schedules a sync intent after timeout milliseconds of elapsed realtime, repeating every
     * twelve hours when repeat is true. The same request code and intent match any earlier alarm,
     * so each call replaces the previous schedule.
     */
    static void delayedSync(Context context, long timeout, boolean repeat) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, CallLogService.class);
        i.setAction(INTENT_ACTIONSYNC);
        PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                i, 0);

        // cancel previous triggered alarm.
        alarmMgr.cancel(alarmIntent);

        // ELAPSED_REALTIME does not wake the device, so the alarm may fire only once the device is
        // awake.
        if (repeat) {
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + timeout,
                    AlarmManager.INTERVAL_HALF_DAY, alarmIntent);
        } else {
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + timeout,
                    alarmIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (telephonyService != null) {
            Log.i(TAG, "Service is destroyed, unregistering phone listener.");
            telephonyService.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Only the sync action runs a sync; plain starts such as the one from BootReceiver just create
     * the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!INTENT_ACTIONSYNC.equals(intent.getAction())) {
            Log.i(TAG, "Got empty intent. doing nothing.");
            return;
        }

        long startSyncTime = System.currentTimeMillis();

        {
            Intent in = new Intent(SYNCSTATUS_UPDATE_INTENT);
            in.putExtra(SYNCSTATUS_EXTRA_STATUS, SYNCSTATUS_INPROGRESS);
            sendBroadcast(in);
        }

        String[] selectionArguments = null;
        String selection = null;

        BriviFenProvider provider = BriviFenProvider.getInstance(this);

        Date lastSyncedCall = provider.getLastSyncedCall();

        Log.i(TAG, "Starting sync... lastSyncedCall: " + lastSyncedCall);

        // Without a stored last call every call in the log is read; this is the initial sync.
        if (lastSyncedCall != null) {
            selection = CallLog.Calls.DATE + " >= ?";
            selectionArguments = new String[] { Long.toString(lastSyncedCall.getTime()) };
        }

        // Checked after the in-progress broadcast, so an unauthorized run leaves listeners showing
        // in progress.
        if (!provider.hasAuthorization()) {
            Log.w(TAG, "we don't have any authorization yet. aborting sync.");
            return;
        }

        provider.trackEvent("sync", "started", "started sync", null);

        Cursor calldetails = getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                new String[] {
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.DATE,
                        CallLog.Calls.DURATION,
                        CallLog.Calls.TYPE
                },
                selection,
                selectionArguments,
                null);

        assert calldetails != null;


        List<HubEntry> hubEntryList = new ArrayList<HubEntry>();

        // Tracks the newest call date seen; stays 0 if no new call is read.
        long newLastSyncedCall = 0;

        while (calldetails.moveToNext()) {
            String phonenumber = calldetails.getString(0);
            String name = calldetails.getString(1);
            long callDate = calldetails.getLong(2);
            long durationInSeconds = calldetails.getLong(3);
            int type = calldetails.getInt(4);

            // The query uses >=, so the last synced call is returned again; this skips it and any
            // call at the same millisecond.
            if (lastSyncedCall != null) {
                if (callDate <= lastSyncedCall.getTime()) {
                    Log.i(TAG, "it seems date is less than or equal to last sync. so ignore this call.");
                    continue;
                }
            }

            if (callDate > newLastSyncedCall) {
                newLastSyncedCall = callDate;
            }

            String calltype;
            // Every type other than incoming and outgoing is treated as missed.
            if (type == CallLog.Calls.INCOMING_TYPE) {
                calltype = "incoming";
            } else if (type == CallLog.Calls.OUTGOING_TYPE) {
                calltype = "outgoing";
            } else {
                calltype = "missed";
            }

            Log.i(TAG, "User talked at {" + new Date(callDate) + "} to {" + phonenumber + "} name: {" + name + "} for {"+durationInSeconds + "} seconds ("+calltype+")");


            // Default text; incoming calls with zero duration keep it, as do all types other than
            // incoming and outgoing.
            String timeline = "You missed a call by ";

            if (type == CallLog.Calls.INCOMING_TYPE) {
                if (durationInSeconds != 0) {
                    timeline = "You were called by ";
                }
            } else if (type == CallLog.Calls.OUTGOING_TYPE) {
                if (durationInSeconds == 0) {
                    timeline = "You tried to call ";
                } else {
                    timeline = "You called ";
                }
            }

            if (name == null || "".equals(name)) {
                timeline += phonenumber + " ";
            } else {
                timeline += name + " (" + phonenumber + ") ";
            }

            // End time is start plus duration, for example a 90 second call ends 90,000 ms after
            // callDate.
            HubEntry hubEntry = new HubEntry(null, null, new Date(callDate), new Date(callDate + durationInSeconds * DateUtils.SECOND_IN_MILLIS), SrcType.PHONE, timeline, null);

            hubEntryList.add(hubEntry);
        }
        calldetails.close();

        Log.i(TAG, "Sending hub entries to server ..");


        try {
            // On the initial sync server hub entries are cleared first, so a full resend does not
            // duplicate them.
            if (lastSyncedCall == null) {
                // initial sending.
                provider.getAppApi().cleanHubEntries();
            }

            if (hubEntryList.size() > 0) {
                provider.getAppApi().createHubEntries(hubEntryList);
            }

            // Last sync and last synced call are saved only after the server calls succeed, so a
            // failed run is retried from the same point.
            provider.setLastSync(new Date());

            // save it for the next run ...
            if (lastSyncedCall == null || newLastSyncedCall > lastSyncedCall.getTime()) {
                provider.setLastSyncedCall(new Date(newLastSyncedCall));
            }
        } catch (RequestErrorException e) {
            Log.e(TAG, "Error while synchronizing hub entries.", e);
        }

        // Done is sent after a failed run too, so listeners stop showing it in progress.
        Intent in = new Intent(SYNCSTATUS_UPDATE_INTENT);
        in.putExtra(SYNCSTATUS_EXTRA_STATUS, SYNCSTATUS_DONE);
        sendBroadcast(in);

        // Timing and event tracking run even when sending failed, and the final log line prints
        // either way.
        long duration = System.currentTimeMillis() - startSyncTime;
        provider.trackTiming("sync", duration, "synced calls", lastSyncedCall == null ? "initial sync" : "incremental sync");
        provider.trackEvent("sync", "synced calls", lastSyncedCall == null ? "initial sync" : "incremental sync", (long)hubEntryList.size());

        Log.i(TAG, "All hub entries successfully sent to server. (duration: " + duration + " ms)");
    }

    /**
     * Starts a sync when the call state returns to idle from another state, that is, when a call
     * ends.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        private int oldState = TelephonyManager.CALL_STATE_IDLE;

        public void onCallStateChanged(int state, String incomingNumber) {

            super.onCallStateChanged(state, incomingNumber);

            Log.i(TAG, "onCallStateChanged - new state: "+
                    (state == TelephonyManager.CALL_STATE_IDLE ? "idle" :
                    state == TelephonyManager.CALL_STATE_OFFHOOK ? "off-hook" :
                            state == TelephonyManager.CALL_STATE_RINGING ? "ringing"
                                    : "unknown"));

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                // The listener's first callback reports the current state; the idle start value
                // keeps it from starting a sync.
                if (oldState != state) {
                    Intent i = new Intent(getApplicationContext(), CallLogService.class);
                    i.setAction(INTENT_ACTIONSYNC);
                    startService(i);
                }
            }

            oldState = state;
        }
    }
}
