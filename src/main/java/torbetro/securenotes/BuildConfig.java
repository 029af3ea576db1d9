package torbetro.securenotes;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
