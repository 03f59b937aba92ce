package com.evvetix.user.utils;

/**
 * baseUrl is not final. Any value assigned to it must keep the trailing slash.
 */
public class AppConfig {
    /**
     * Base URL of the server, ending with a slash.
     */
    public static String baseUrl = "https://nexaro.example/";
}
