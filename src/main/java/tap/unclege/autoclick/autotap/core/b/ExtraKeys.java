/*
 * Holds the string keys used to put and read extras, each built by prefixing a fixed name with the
 * host package name and a dot, plus two display labels that can be changed. The keys are fixed
 * once the class initializes, while the labels can be replaced through the two setters at any
 * time.
 */
package tap.unclege.autoclick.autotap.core.b;

import tap.unclege.autoclick.autotap.core.AppInfo;

public class ExtraKeys {
    /**
     * Computed once at class initialization, so AppInfo must already report the host package name
     * before any key here is first read; every key below captures this value. Example: host "a.b"
     * gives "a.b.EXTRA_TARGET_INTENT".
     */
    private static final String PREFIX = AppInfo.getHostPackageName() + ".";
    /**
     * Neither final nor volatile; setCloneMasterLabel overwrites it, and readers get whatever
     * value was last stored.
     */
    public static String cloneMasterLabel = "[Clone Master]";
    /**
     * Replaced by setCloneLabel in the same way as the master label above.
     */
    public static String cloneLabel = "[Clone]";

    public static final String targetIntentKey = PREFIX + "EXTRA_TARGET_INTENT";
    public static final String targetIntentUriKey = PREFIX + "EXTRA_TARGET_INTENT_URI";

    public static final String targetInfoKey = PREFIX + "EXTRA_TARGET_INFO";
    public static final String creatorKey = PREFIX + "EXTRA_CREATOR";
    public static final String requestCodeKey = PREFIX + "EXTRA_REQUEST_CODE";
    public static final String userIdKey = PREFIX + "EXTRA_USER_ID";

    public static final String resultToKey = PREFIX + "EXTRA_RESULT_TO";
    public static final String requestCodeSenderKey = PREFIX + "EXTRA_REQUEST_CODE_SENDER";
    public static final String resultWhoKey = PREFIX + "EXTRA_RESULT_WHO";
    public static final String optionsKey = PREFIX + "EXTRA_OPTIONS";
    /**
     * Unlike the other keys, this suffix has no "EXTRA_" part, so "a.b" gives "a.b.LAUNCHED_FROM".
     */
    public static final String launchedFromKey = PREFIX + "LAUNCHED_FROM";

    public static final String innerKey = PREFIX + "EXTRA_INNER";

    public static final String componentKey = PREFIX + "EXTRA_COMPONENT";

    public static final String progressKey = PREFIX + "EXTRA_PROGRESS";
    public static final String processRecordKey = PREFIX + "EXTRA_PROCESS_RECORD";
    public static final String processNameKey = PREFIX + "EXTRA_PROCESS_NAME";

    public static final String packageLabelKey = PREFIX + "EXTRA_PACKAGE_LABEL";

    public static final String packageKey = PREFIX + "EXTRA_PACKAGE";

    public static final String pidKey = PREFIX + "EXTRA_PID";
    public static final String clientKey = PREFIX + "EXTRA_CLIENT";

    public static final String throwableKey = PREFIX + "EXTRA_THROWABLE";
    public static final String logKey = PREFIX + "EXTRA_LOG";
    public static final String logSvrKey = PREFIX + "EXTRA_LOG_SVR";
    public static final String activeProcessKey = PREFIX + "EXTRA_ACTIVE_PROCESS";

    public static final String providersKey = PREFIX + "EXTRA_PROVIDERS";

    public static final String killedKey = PREFIX + "EXTRA_KILLED";

    public static final String methodNameKey = PREFIX + "EXTRA_METHOD_NAME";
    public static final String methodArgsKey = PREFIX + "EXTRA_METHOD_ARGS";

    public static final String idKey = PREFIX + "EXTRA_ID";

    public static final String flagsKey = PREFIX + "EXTRA_FLAGS";

    public static void setCloneMasterLabel(String cloneMasterLabel) {
        ExtraKeys.cloneMasterLabel = cloneMasterLabel;
    }

    public static void setCloneLabel(String cloneLabel) {
        ExtraKeys.cloneLabel = cloneLabel;
    }
}
