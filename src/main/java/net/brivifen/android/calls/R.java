package net.brivifen.android.calls;

/**
 * Wrapper class for the resources directory in your project.
 *
 * This class provides identifiers compiled from any file under res/.
 *
 * You should not modify this class; however, we provide it here
 * so that IDEs can provide proper hyperlinking and syntax highlighting.
 */
public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f040000;
        public static final int ga_reportUncaughtExceptions=0x7f040001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ic_launcher2=0x7f020001;
        public static final int ic_launcher3=0x7f020002;
        public static final int brivifen_call_log_sync=0x7f020003;
        public static final int brivifen_newlogotry=0x7f020004;
    }
    public static final class id {
        public static final int action_clear_authorization=0x7f0a000a;
        public static final int btn_auth=0x7f0a0003;
        public static final int btn_sync_now=0x7f0a0008;
        public static final int container=0x7f0a0000;
        public static final int imageView=0x7f0a0009;
        public static final int include=0x7f0a0005;
        public static final int textView=0x7f0a0002;
        public static final int textView2=0x7f0a0001;
        public static final int textView3=0x7f0a0004;
        public static final int textView5=0x7f0a0006;
        public static final int txt_call_log_sync=0x7f0a0007;
    }
    public static final class integer {
        public static final int ga_dispatchPeriod=0x7f060000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int fragment_auth=0x7f030001;
        public static final int fragment_main=0x7f030002;
        public static final int snippet_header=0x7f030003;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int action_settings=0x7f070000;
        public static final int app_name=0x7f070001;
        public static final int call_log_status_inprogress=0x7f070002;
        public static final int call_log_status_lastsync_at=0x7f070003;
        public static final int call_log_status_not_synced=0x7f070004;
        public static final int ga_trackingId=0x7f070005;
        public static final int hello_world=0x7f070006;
        public static final int sync_now=0x7f070007;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
}
