package tap.unclege.autoclick.autotap.core.inject;

/**
 * The event injector of the SVR process, served as "event_injector_service" by
 * CoreServiceProvider. Other processes reach it through BinderCache.getEventInjector.
 */
interface EventInjectorService {
}
