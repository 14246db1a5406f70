package com.brilator.printer.bt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher = 2131230876;
        private drawable() {}
    }
    public static final class string {
        public static final int app_name = 2131689566;
        private string() {}
    }
    public static final class style {
        public static final int AppBaseTheme = 2131755013;
        public static final int AppTheme = 2131755014;
        private style() {}
    }
}
