package com.umeng.socialize.core;

public final class R {
	private R() {
	}

	public static final class drawable {
		public static final int umeng_socialize_back_icon = 2131165598;
		public static final int umeng_socialize_btn_bg = 2131165599;
		public static final int umeng_socialize_copy = 2131165600;
		public static final int umeng_socialize_copyurl = 2131165601;
		public static final int umeng_socialize_delete = 2131165602;
		public static final int umeng_socialize_edit_bg = 2131165603;
		public static final int umeng_socialize_menu_default = 2131165605;
		public static final int umeng_socialize_more = 2131165606;
		public static final int umeng_socialize_share_music = 2131165609;
		public static final int umeng_socialize_share_video = 2131165610;
		public static final int umeng_socialize_share_web = 2131165611;

		private drawable() {
		}
	}

	public static final class id {
		public static final int progress_bar_parent = 2131231698;
		public static final int root = 2131231752;
		public static final int socialize_image_view = 2131231796;
		public static final int socialize_text_view = 2131231797;
		public static final int umeng_back = 2131231893;
		public static final int umeng_del = 2131231894;
		public static final int umeng_image_edge = 2131231895;
		public static final int umeng_share_btn = 2131231896;
		public static final int umeng_share_icon = 2131231897;
		public static final int umeng_socialize_follow = 2131231898;
		public static final int umeng_socialize_follow_check = 2131231899;
		public static final int umeng_socialize_share_bottom_area = 2131231900;
		public static final int umeng_socialize_share_edittext = 2131231901;
		public static final int umeng_socialize_share_titlebar = 2131231902;
		public static final int umeng_socialize_share_word_num = 2131231903;
		public static final int umeng_socialize_titlebar = 2131231904;
		public static final int umeng_title = 2131231905;
		public static final int umeng_web_title = 2131231906;
		public static final int webView = 2131232109;

		private id() {
		}
	}

	public static final class layout {
		public static final int socialize_share_menu_item = 2131427572;
		public static final int umeng_socialize_oauth_dialog = 2131427598;
		public static final int umeng_socialize_share = 2131427599;

		private layout() {
		}
	}

	public static final class string {
		public static final int umeng_socialize_sharetodouban = 2131755334;
		public static final int umeng_socialize_sharetolinkin = 2131755335;
		public static final int umeng_socialize_sharetorenren = 2131755336;
		public static final int umeng_socialize_sharetosina = 2131755337;
		public static final int umeng_socialize_sharetotencent = 2131755338;
		public static final int umeng_socialize_sharetotwitter = 2131755339;

		private string() {
		}
	}

	public static final class style {
		public static final int Theme_UMDefault = 2131821034;
		public static final int umeng_socialize_popup_dialog = 2131821296;

		private style() {
		}
	}
}
