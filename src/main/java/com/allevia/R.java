package com.allevia;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background_lable_color_red = 2131034144;
        public static int black = 2131034148;
        public static int allevia_gost_background = 2131034184;
        public static int dark = 2131034185;
        public static int grey = 2131034236;
        public static int ic_launcher_background = 2131034239;
        public static int main_red = 2131034675;
        public static int preloader_color = 2131034898;
        public static int splash_background = 2131034914;
        public static int transparent = 2131034923;
        public static int white = 2131034949;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165351;
        public static int ic_launcher_foreground = 2131165352;
        public static int node_modules_reactnativeelementdropdown_src_assets_close = 2131165427;
        public static int node_modules_reactnativeelementdropdown_src_assets_down = 2131165428;
        public static int node_modules_reactnativepaper_src_assets_backchevron = 2131165429;
        public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 2131165430;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165431;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165432;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165433;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165434;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165435;
        public static int splash_icon = 2131165454;
        public static int splash_screen = 2131165455;
        public static int src_assets_images_onboarding_1 = 2131165456;
        public static int src_assets_images_onboarding_2 = 2131165457;
        public static int src_assets_images_onboarding_3 = 2131165458;
        public static int src_assets_images_onboarding_4 = 2131165459;
        public static int src_assets_images_onboarding_5 = 2131165460;
        public static int src_assets_images_onboarding_6 = 2131165461;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296324;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int extra_digests32 = 2131755014;
        public static int extra_digests64 = 2131755015;
        public static int keep = 2131755016;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820670;
        public static int react_native_dev_server_ip = 2131820865;
        public static int ru_digestSignAlg_2012_256 = 2131820867;
        public static int ru_digestSignAlg_2012_512 = 2131820868;
        public static int ru_digestSignAlg_94 = 2131820869;
        public static int ru_pubKeyAlg_2001 = 2131820870;
        public static int ru_pubKeyAlg_2012_256 = 2131820871;
        public static int ru_pubKeyAlg_2012_512 = 2131820872;
        public static int ru_signAlg_2001 = 2131820873;
        public static int ru_signAlg_2012_256 = 2131820874;
        public static int ru_signAlg_2012_512 = 2131820875;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886093;
        public static int MyDatePickerDialogTheme = 2131886413;
        public static int SpinnerItem = 2131886511;

        private style() {
        }
    }

    public static final class xml {
        public static int filepaths = 2132017154;
        public static int network_security_config = 2132017157;
        public static int sdk_white_list_overlay_apps = 2132017160;

        private xml() {
        }
    }
}
