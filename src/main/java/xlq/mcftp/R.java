package xlq.mcftp;

public final class R {

	private R() {
	}

	/**
	 * 字符资源
	 */
	public static final class string {

		private string() {
		}

		public static final int app_name = 2131361793;
	}
}
