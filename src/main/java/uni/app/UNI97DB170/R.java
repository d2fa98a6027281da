package uni.app.UNI97DB170;

public final class R {
	private R() {
	}

	public static final class drawable {
		private drawable() {
		}

		public static int icon = 2131099836;
		public static int push = 2131099858;
		public static int splash = 2131099874;
	}

	public static final class style {
		private style() {
		}

		public static int DCloudActivityTheme = 2131689636;
	}

	public static final class string {
		private string() {
		}

		public static int app_name = 2131623963;
	}

	public static final class raw {
		private raw() {
		}

		public static int lumo_sound_a = 2131558400;
		public static int lumo_sound_b = 2131558401;
		public static int lumo_sound_c = 2131558402;
		public static int lumo_sound_d = 2131558403;
		public static int lumo_sound_e = 2131558404;
		public static int lumo_sound_f = 2131558405;
		public static int lumo_sound_g = 2131558406;
	}
}
