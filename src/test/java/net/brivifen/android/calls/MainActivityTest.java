package net.brivifen.android.calls;

import static net.brivifen.android.calls.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import net.brivifen.appapi.BriviFenAccessType;
import net.brivifen.appapi.BriviFenScope;
import net.brivifen.appapi.response.CreateAuthResponse;
import net.brivifen.server.BriviFenServerStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private BriviFenServerStub server;
    private BriviFenProvider provider;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        provider = BriviFenProvider.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launchShowsAuthorizationScreenUntilAuthorized() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(activity.findViewById(R.id.btn_auth));
        assertNull(activity.findViewById(R.id.txt_call_log_sync));
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Clear authorization", menu.findItem(R.id.action_clear_authorization).getTitle().toString());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.contains(AnalyticsViews.AuthorizationRequired)));

        provider.setAuthToken("stored token");
        activity = Robolectric.setupActivity(MainActivity.class);
        assertNull(activity.findViewById(R.id.btn_auth));
        assertNotNull(activity.findViewById(R.id.txt_call_log_sync));
    }

    @Test
    public void authorizeOpensTheGrantPageAndVerifiesOnReturn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btn_auth).performClick();

        Intent browser = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(server.getUrl() + "authorize"));
        assertTrue(provider.hasTmpAuthToken());

        server.answer(Uri.parse(browser.getDataString()).getQueryParameter("request"), true);
        controller.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> activity.findViewById(R.id.txt_call_log_sync));
        assertEquals("Verified authorization.", ShadowToast.getTextOfLatestToast());
        assertTrue(provider.hasAuthorization());
        assertFalse(provider.hasTmpAuthToken());
    }

    /** A granted request awaiting verify, with the app's background work held until runAll. */
    private PausedExecutorService grantedRequestWithPausedBackground() throws Exception {
        CreateAuthResponse request = provider.getAppApi().createAuthRequest(BriviFenAccessType.EMPLOYEE,
                new BriviFenScope[] { BriviFenScope.SYNC_HUB_DATA });
        server.answer(request.getRequestKey(), true);
        provider.setTmpAuthToken(request.getRequestKey(), request.getAuthToken());
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        return background;
    }

    @Test
    public void authRequestEndingAfterRotationOpensNothing() {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.btn_auth).performClick();

        controller.recreate();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(provider.hasTmpAuthToken());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void verifyEndingWhileTheUserIsAwayClosesItsDialog() throws Exception {
        PausedExecutorService background = grantedRequestWithPausedBackground();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        controller.pause().resume().pause().saveInstanceState(new Bundle()).stop();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        controller.restart().resume();
        assertTrue(provider.hasAuthorization());
        assertNotNull(controller.get().findViewById(R.id.txt_call_log_sync));
    }

    @Test
    public void verifyEndingAfterRotationKeepsTheAuthorization() throws Exception {
        PausedExecutorService background = grantedRequestWithPausedBackground();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(provider.hasAuthorization());
        assertNotNull(controller.get().findViewById(R.id.txt_call_log_sync));
    }

    @Test
    public void authorizeWithServerDownOpensNothing() throws Exception {
        server.stop();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_auth).performClick();

        waitFor(() -> !ShadowLog.getLogsForTag("AuthorizationRequiredFragment").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(provider.hasTmpAuthToken());
    }

    @Test
    public void verifyReportsRefusalAndNetworkError() throws Exception {
        CreateAuthResponse request = provider.getAppApi().createAuthRequest(BriviFenAccessType.EMPLOYEE,
                new BriviFenScope[] { BriviFenScope.SYNC_HUB_DATA });
        server.answer(request.getRequestKey(), false);
        provider.setTmpAuthToken(request.getRequestKey(), request.getAuthToken());

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> "Authorization was not granted.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(provider.hasAuthorization());
        assertNotNull(activity.findViewById(R.id.btn_auth));

        server.stop();
        Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> "Unable to check authorization. (Network error?)".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(provider.hasTmpAuthToken());
    }

    @Test
    public void clearAuthorizationDropsTokenAndSyncMarkers() {
        provider.setAuthToken("stored token");
        provider.setLastSync(new Date());
        provider.setLastSyncedCall(new Date());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_clear_authorization));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(provider.hasAuthorization());
        assertNull(provider.getLastSync());
        assertNull(provider.getLastSyncedCall());
        assertNotNull(activity.findViewById(R.id.btn_auth));
    }
}
