package com.ralroren.mcv;

public final class R {
	private R() {
	}

	public static final class raw {
		private raw() {
		}

		public static final int create_shadowmap_fs = 0x7f090000;
		public static final int create_shadowmap_vs = 0x7f090001;
		public static final int drawmesh_fs = 0x7f090002;
		public static final int drawmesh_skin_vs = 0x7f090003;
		public static final int drawmesh_vs = 0x7f090004;
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 0x7f0a0001;
	}
}
