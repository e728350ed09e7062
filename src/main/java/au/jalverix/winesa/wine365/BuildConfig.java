package au.jalverix.winesa.wine365;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
