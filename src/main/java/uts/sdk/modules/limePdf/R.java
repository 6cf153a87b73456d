package uts.sdk.modules.limePdf;

public final class R {
	private R() {

	}

	public static final class drawable {
		public static int close = 2131230815;

		private drawable() {
		}
	}
}
