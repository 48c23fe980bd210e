package ru.renvito.help;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "ru.renvito.help";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 43;
    public static final String VERSION_NAME = "1.4.3";
    public static final String SERVICE_URL = "https://help-service.example/help_mlh.php";
    public static final String RADIO_ARCHIVE_LIST_URL = "http://help-service.example/armlh/radio_archive_list.json";
    public static final String RADIO_ARCHIVE_TS_URL = "http://help-service.example/armlh/radio_archive_ts.txt";
    public static final String RADIO_SCHEDULER_URL = "http://help-service.example/armlh/scheduler.php";
}
