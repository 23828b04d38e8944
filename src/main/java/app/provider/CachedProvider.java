/*
 * Wraps a Provider so that its value is computed once and then reused, using double-checked
 * locking over volatile fields.
 */
package app.provider;

import javax.inject.Provider;

public final class CachedProvider implements Provider {
    /**
     * A sentinel, not null, marks "not yet computed", so a null result is cached as well.
     */
    public static final Object uninitialized = new Object();
    public volatile Provider provider;
    public volatile Object instance;

    public static Provider of(Provider source) {
        // An existing CachedProvider is returned as is, so a provider is never wrapped twice.
        if (source instanceof CachedProvider) {
            return source;
        }
        CachedProvider cachedProvider = new CachedProvider();
        cachedProvider.instance = uninitialized;
        cachedProvider.provider = source;
        return cachedProvider;
    }

    @Override // Provider
    public final Object get() {
        Object obj = instance;
        if (obj == uninitialized) {
            synchronized (this) {
                obj = instance;
                if (obj == uninitialized) {
                    obj = provider.get();
                    Object obj3 = instance;
                    // If the source re-entered get on this thread and stored a different value,
                    // this reports the recursion instead of keeping one value silently.
                    if (obj3 != uninitialized && obj3 != obj) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + obj3 + " & " + obj + ". This is likely due to a circular dependency.");
                    }
                    instance = obj;
                    // Dropping the source after the first result lets it be collected; later calls
                    // only read instance.
                    provider = null;
                }
            }
        }
        return obj;
    }
}
