package tap.unclege.autoclick.autotap.core.gms;

/**
 * Adds nothing, so every call is handled by GmsServiceProvider.
 */
public class GmsServiceProvider64 extends GmsServiceProvider {

}
