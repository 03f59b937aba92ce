package com.evvetix.user.utils;

/**
 * baseUrl is not final. Any value assigned to it must keep the trailing slash.
 */
public class AppConfig {
    /**
     * Base URL of the server, ending with a slash.
     */
    public static String baseUrl = "https://nexaro.example/";
    /** Socket.IO server of the live trip updates (TripSocket), read each time it connects. */
    public static String socketUrl = "http://127.0.0.1:3001/";
    /** Base URL of the Google web services (Distance Matrix, Directions, Places), with the slash. */
    public static String googleUrl = "https://maps.googleapis.com/maps/";
}
