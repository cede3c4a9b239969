package tap.unclege.autoclick.autotap.core.install;

/**
 * Told when a plugin's caches or user data were removed (the plugins' counterpart of the
 * framework's IPackageDataObserver).
 */
oneway interface PackageDataObserver {
    void onRemoveCompleted(String packageName, boolean succeeded);
}
