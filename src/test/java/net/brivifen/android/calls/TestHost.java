package net.brivifen.android.calls;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import net.brivifen.appapi.BriviFenAccessType;
import net.brivifen.appapi.BriviFenAppApi;
import net.brivifen.appapi.BriviFenScope;
import net.brivifen.appapi.response.CreateAuthResponse;
import net.brivifen.server.BriviFenServerStub;

/**
 * What the tests and the start share: the server stand-in with a fresh BriviFenProvider pointed at
 * it, and waiting for the app's background work.
 */
final class TestHost {

    static BriviFenServerStub startServer() throws Exception {
        BriviFenServerStub server = new BriviFenServerStub();
        System.setProperty(BriviFenAppApi.SERVER_URL_PROPERTY, server.getUrl());
        // The provider keeps one instance per process; the next getInstance builds one for this
        // run's context and server.
        Field instance = BriviFenProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return server;
    }

    /** Idles the main looper until result gives a value that is neither null nor false. */
    static <T> T waitFor(Supplier<T> result) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /** An auth request granted on the server, its token promoted as MainActivity's verify does. */
    static String authorize(BriviFenServerStub server, BriviFenProvider provider) throws Exception {
        CreateAuthResponse request = provider.getAppApi().createAuthRequest(BriviFenAccessType.EMPLOYEE,
                new BriviFenScope[] { BriviFenScope.SYNC_HUB_DATA });
        server.answer(request.getRequestKey(), true);
        provider.setAuthToken(request.getAuthToken());
        return request.getAuthToken();
    }
}
