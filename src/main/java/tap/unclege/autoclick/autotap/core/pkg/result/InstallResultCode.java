/*
 * Holds the integer results of an install request and turns one into a label that keeps the
 * number.
 */
package tap.unclege.autoclick.autotap.core.pkg.result;

/**
 * Results of a plugin install request.
 */
public class InstallResultCode {
    public static final int SUCCESS = 1;
    public static final int ALREADY_EXISTS = -1;
    public static final int INVALID_APK = -2;
    public static final int FAILED = -110;

    public static String describe(int code) {
        switch (code) {
            case SUCCESS:
                return "success (" + code + ")";
            case ALREADY_EXISTS:
                return "already installed or queued (" + code + ")";
            case INVALID_APK:
                return "invalid apk (" + code + ")";
            case FAILED:
                return "failed (" + code + ")";
            default:
                // A code not listed still shows its number, for example "unknown (-3)".
                return "unknown (" + code + ")";
        }
    }
}
