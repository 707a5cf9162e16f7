/*
 * Holds app-wide settings as static fields: timeouts, limits and intervals, preference key names,
 * and string resource ids. The resource-id fields hold ids, not text, so each one must be resolved
 * through a Context, for example getString(Config.DATA_URL).
 */
package com.ralvoza.visitorsapp;

public class Config {
    public static boolean DEBUG = true;

    /**
     * In milliseconds, so 10000 is ten seconds.
     */
    public static int TIMEOUT_MS = 10000;
    
    // Application specific settings
    public static int DATA_URL = R.string.setting_data_url;
    public static int IMG_BASE_URL = R.string.setting_img_base_url;
    public static int POI_INFO_URL = R.string.setting_poi_info_url;
    public static int OAUTH_APP_KEY = R.string.setting_oauth_app_key;
    public static int OAUTH_APP_SECRET = R.string.setting_oauth_app_secret;
    public static int CURACAO_PREFERENCES = R.string.setting_preferences;

    public static String RESPONSE_TIMESTAMP_KEY = "response_timestamp";
    public static String BUNDLED_DATA_TIMESTAMP_KEY = "bundled_data_timestamp";
    public static String LAST_DATASYNC_TIMESTAMP_KEY = "last_datasync_timestamp";
    public static String PREFERRED_LANGUAGE = "preferred_language";
    public static int FACEBOOK_APP_ID = R.string.setting_facebook_app_id;
    public static int APP_NAME = R.string.setting_app_name;

    public static int MAX_MAP_ANNOTATIONS = 200;
    
    public static int WEATHER_LOCATION = R.string.setting_weather_location;
    public static int WEATHER_UPDATE_INTERVAL = 3600;
    public static int DATA_UPDATE_INTERVAL = 1800;
}
