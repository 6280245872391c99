package me.showmax.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2130968577;
        public static int brand_logo = 2130968578;

        private drawable() {}
    }

    public static final class font {
        public static int bebas_neue = 2131034112;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {}
    }

    public static final class string {
        public static int account = 2131361792;
        public static int app_name = 2131361794;
        public static int audio = 2131361795;
        public static int check_updates = 2131361805;
        public static int checking_updates = 2131361806;
        public static int domain = 2131361811;
        public static int episode_short = 2131361813;
        public static int episodes = 2131361814;
        public static int err_fields = 2131361815;
        public static int err_login = 2131361816;
        public static int err_server = 2131361817;
        public static int exit_continue = 2131361818;
        public static int exit_hint = 2131361819;
        public static int exit_leave = 2131361820;
        public static int exit_resume_hint = 2131361821;
        public static int exit_stay = 2131361822;
        public static int exit_title = 2131361823;
        public static int forced_update_body = 2131361824;
        public static int forced_update_title = 2131361825;
        public static int from_start = 2131361826;
        public static int journey = 2131361829;
        public static int journey_ended_body = 2131361830;
        public static int journey_ended_title = 2131361831;
        public static int journey_ends = 2131361832;
        public static int journey_expired = 2131361833;
        public static int journey_left = 2131361834;
        public static int journey_recheck = 2131361835;
        public static int journey_today = 2131361836;
        public static int journey_unknown = 2131361837;
        public static int lang_ar = 2131361838;
        public static int lang_en = 2131361839;
        public static int lang_system = 2131361840;
        public static int language = 2131361841;
        public static int live = 2131361842;
        public static int live_tv = 2131361843;
        public static int load_failed = 2131361844;
        public static int loading = 2131361845;
        public static int login_title = 2131361846;
        public static int mark_unplayed = 2131361847;
        public static int more_info = 2131361848;
        public static int my_list = 2131361849;
        public static int my_list_empty = 2131361850;
        public static int next_episode = 2131361852;
        public static int no_channels = 2131361853;
        public static int no_items = 2131361854;
        public static int no_results = 2131361855;
        public static int off = 2131361857;
        public static int password = 2131361858;
        public static int play = 2131361859;
        public static int remove_continue = 2131361862;
        public static int requests = 2131361863;
        public static int requests_no_account = 2131361864;
        public static int requests_search_hint = 2131361865;
        public static int requests_unavailable = 2131361866;
        public static int resume = 2131361867;
        public static int retry = 2131361868;
        public static int search = 2131361869;
        public static int search_hint = 2131361870;
        public static int season = 2131361871;
        public static int season_count_one = 2131361872;
        public static int seasons_count = 2131361873;
        public static int see_all = 2131361874;
        public static int server = 2131361876;
        public static int settings = 2131361877;
        public static int sign_in = 2131361878;
        public static int sign_out = 2131361879;
        public static int signing_in = 2131361880;
        public static int similar = 2131361881;
        public static int subtitles = 2131361886;
        public static int tab_not_set = 2131361889;
        public static int up_to_date = 2131361893;
        public static int update_body = 2131361894;
        public static int update_downloading = 2131361895;
        public static int update_failed = 2131361896;
        public static int update_later = 2131361897;
        public static int update_now = 2131361898;
        public static int update_permission = 2131361899;
        public static int update_title = 2131361900;
        public static int username = 2131361901;
        public static int version = 2131361902;
        public static int watched = 2131361903;
        public static int watched_empty = 2131361904;

        private string() {}
    }

    public static final class xml {
        public static int update_paths = 2131558400;

        private xml() {}
    }
}
