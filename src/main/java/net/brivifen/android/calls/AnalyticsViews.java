package net.brivifen.android.calls;

/**
 * Screen names passed to trackView, one per state of the authorization and sync screens.
 */
public class AnalyticsViews {
    public static final String AuthorizationOpen = "AuthorizationOpen";
    public static final String SyncStatusView = "SyncStatusView";
    public static final String AuthorizationRequired = "AuthorizationRequired";
    public static final String AuthorizationNotGranted = "AuthorizationNotGranted";
    public static final String AuthorizationCheckError = "AuthorizationCheckError";
    public static final String AuthorizationVerified = "AuthorizationVerified";
}
