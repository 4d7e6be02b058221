package mc.apps.mobiletracker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
