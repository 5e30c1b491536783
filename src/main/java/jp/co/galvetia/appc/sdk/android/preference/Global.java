package jp.co.galvetia.appc.sdk.android.preference;

public class Global {

	/** Serializes the GID lookup. */
	public static Object lock = new Object();
}
