package net.brivifen.android.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.brivifen.server.BriviFenServerStub;

@RunWith(RobolectricTestRunner.class)
public class SyncStatusScreenTest {
    private BriviFenServerStub server;
    private BriviFenProvider provider;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        provider = BriviFenProvider.getInstance(app);
        provider.setAuthToken("stored token");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void broadcastStatus(String status) {
        app.sendBroadcast(new Intent(CallLogService.SYNCSTATUS_UPDATE_INTENT)
                .putExtra(CallLogService.SYNCSTATUS_EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSyncStarted() {
        assertEquals(CallLogService.INTENT_ACTIONSYNC, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void screenFollowsTheSyncAndSyncNowStartsOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView status = activity.findViewById(R.id.txt_call_log_sync);
        View syncNow = activity.findViewById(R.id.btn_sync_now);
        assertEquals(app.getString(R.string.call_log_status_not_synced), status.getText().toString());
        assertEquals(View.GONE, syncNow.getVisibility());
        assertSyncStarted();

        Date lastSync = new Date();
        provider.setLastSync(lastSync);
        broadcastStatus(CallLogService.SYNCSTATUS_INPROGRESS);
        assertEquals(app.getString(R.string.call_log_status_inprogress), status.getText().toString());
        assertEquals(View.GONE, syncNow.getVisibility());

        broadcastStatus(CallLogService.SYNCSTATUS_DONE);
        assertEquals(String.format(app.getString(R.string.call_log_status_lastsync_at), lastSync),
                status.getText().toString());
        assertEquals(View.VISIBLE, syncNow.getVisibility());
        syncNow.performClick();
        assertSyncStarted();
    }

    @Test
    public void resumeStartsSyncOnlyWhenTheLastIsOverAnHourOld() {
        provider.setLastSync(new Date(System.currentTimeMillis() - 59 * DateUtils.MINUTE_IN_MILLIS));
        Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(app).getNextStartedService());

        provider.setLastSync(new Date(System.currentTimeMillis() - 61 * DateUtils.MINUTE_IN_MILLIS));
        Robolectric.setupActivity(MainActivity.class);
        assertSyncStarted();
    }
}
