package net.brivifen.android.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class TriggersTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager)app.getSystemService(AlarmManager.class));
    }

    private void assertSyncAlarm(ScheduledAlarm alarm, long delay, long interval) {
        assertEquals(CallLogService.INTENT_ACTIONSYNC, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(SystemClock.elapsedRealtime() + delay, alarm.getTriggerAtMs());
        assertEquals(interval, alarm.getIntervalMs());
    }

    @Test
    public void afterBootTheServiceSchedulesSyncsAndSyncsWhenACallEnds() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallLogService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(CallLogService.class, started).create();
        assertSyncAlarm(alarms.getNextScheduledAlarm(), AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY);
        assertNull(shadowOf(app).getNextStartedService());

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(CallLogService.INTENT_ACTIONSYNC, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void idleCallStateSchedulesOneSyncASecondLater() throws Exception {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.getNextScheduledAlarm());

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertSyncAlarm(alarms.getNextScheduledAlarm(), DateUtils.SECOND_IN_MILLIS, 0);
    }

    @Test
    public void alarmReceiverIsRegistered() throws Exception {
        assertTrue(app.getPackageManager().getReceiverInfo(new ComponentName(app, AlarmReceiver.class), 0).enabled);
    }
}
