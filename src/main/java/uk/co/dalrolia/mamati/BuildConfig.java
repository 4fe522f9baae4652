package uk.co.dalrolia.mamati;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
