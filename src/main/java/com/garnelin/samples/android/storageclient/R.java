package com.garnelin.samples.android.storageclient;

public final class R {
	public static final class drawable {
		public static final int icon = 0x7f0200ef;
	}

	public static final class layout {
		public static final int main = 0x7f040065;
	}

	public static final class string {
		public static final int app_name = 0x7f080089;
		public static final int hello = 0x7f080136;
	}
}
