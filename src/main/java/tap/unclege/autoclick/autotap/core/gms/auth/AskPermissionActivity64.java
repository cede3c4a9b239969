package tap.unclege.autoclick.autotap.core.gms.auth;

/**
 * AskPermissionActivity in the 64-bit package.
 */
public class AskPermissionActivity64 extends AskPermissionActivity {
}
