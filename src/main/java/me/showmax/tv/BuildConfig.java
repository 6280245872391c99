package me.showmax.tv;

/**
 * Automatic generated file containing build-stamped app params.
 */
final public class BuildConfig {
    final public static String APPLICATION_ID = "me.showmax.tv";
    final public static String BUILD_TYPE = "release";
    final public static boolean DEBUG = false;
    final public static String VERSION_NAME = "1.4.0";
    final public static int VERSION_CODE = 59;
}
