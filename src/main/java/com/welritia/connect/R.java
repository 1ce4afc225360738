package com.welritia.connect;

public final class R {
    private R() {}

    public static final class drawable {
        public static int welritia_connect_logo = 0x7f040000;

        private drawable() {}
    }
}
