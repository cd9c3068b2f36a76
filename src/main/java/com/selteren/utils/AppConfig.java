package com.selteren.utils;

/**
 * Universal Configuration to be used throughout the entire application
 */
public final class AppConfig {
    public static final boolean DEBUGGING = false;
    public static final boolean BB_MODE = false;

    private AppConfig()
    {
        // Throws so this constants holder can never be instantiated, not even via reflection.
        throw new AssertionError();
    }
}
