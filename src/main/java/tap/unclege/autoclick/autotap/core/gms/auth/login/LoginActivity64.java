package tap.unclege.autoclick.autotap.core.gms.auth.login;

/**
 * LoginActivity in the 64-bit package.
 */
public class LoginActivity64 extends LoginActivity {
}
