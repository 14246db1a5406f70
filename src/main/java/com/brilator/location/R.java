package com.brilator.location;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher=0x7f08009c;

        private drawable() {
        }
    }


    public static final class string {
        public static final int app_name=0x7f0f005e;

        private string() {
        }
    }
}
