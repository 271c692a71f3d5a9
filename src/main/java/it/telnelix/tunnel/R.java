package it.telnelix.tunnel;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_tunnel_notification = 0x7f040007;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f080001;
        public static int notification_channel_description = 0x7f08004b;
        public static int notification_channel_name = 0x7f08004c;
    }

    public static final class style {
        private style() {}

        public static int Theme_Telnelix = 0x7f09000a;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0b0000;
    }
}
