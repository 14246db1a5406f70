package com.brilator.toplight.bt;

public final class R {
    private R() {}

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin = 2131165266;
        private dimen() {}
    }

    public static final class drawable {
        public static final int ic_launcher = 2131230876;
        private drawable() {}
    }

    public static final class string {
        public static final int action_clear = 2131689557;
        public static final int action_clear_default = 2131689558;
        public static final int action_disconnect_text = 2131689559;
        public static final int action_display_text = 2131689560;
        public static final int action_forgot_password = 2131689561;
        public static final int action_settings = 2131689562;
        public static final int action_sign_in_short = 2131689563;
        public static final int app_name = 2131689566;
        public static final int error_field_required = 2131689819;
        public static final int error_incorrect_password = 2131689820;
        public static final int error_invalid_email = 2131689821;
        public static final int error_invalid_password = 2131689822;
        public static final int hello_world = 2131689841;
        public static final int login_progress_signing_in = 2131689934;
        public static final int prompt_email = 2131689979;
        public static final int prompt_password = 2131689980;
        public static final int title_activity_login = 2131689996;
        public static final int title_activity_test = 2131689999;
        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 2131755013;
        public static final int AppTheme = 2131755014;
        public static final int LoginFormContainer = 2131755175;
        private style() {}
    }

}
