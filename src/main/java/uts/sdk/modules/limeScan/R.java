package uts.sdk.modules.limeScan;

/**
 * 资源引用
 */
public final class R {
	private R() {

	}

	public static final class drawable {

		public static int close = 2131230815;
		public static int scan = 2131230963;
		public static int icon_scan_line = 2131230930;
		public static int photo_open = 2131230960;
		public static int photo = 2131230959;

		public static int light_open = 2131230939;

		public static int light_close = 2131230938;

		public static int flashlight_on = 2131230919;
		public static int flashlight_off = 2131230918;

		private drawable() {
		}
	}

	public static final class raw{
		public static int scan_audio = 2131689474;
		private raw(){
		
		}
	}
}
