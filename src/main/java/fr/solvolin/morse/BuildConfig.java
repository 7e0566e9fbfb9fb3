package fr.solvolin.morse;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
