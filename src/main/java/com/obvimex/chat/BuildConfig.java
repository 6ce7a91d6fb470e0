package com.obvimex.chat;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.obvimex.chat";

    public static final String BUILD_TYPE = "debug";

    public static final String VERSION_NAME = "0.13.17";

    public static final int VERSION_CODE = 33;

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String DEFAULT_SERVER_URL = "https://chat.example/wp-json/chat/v1";
}
