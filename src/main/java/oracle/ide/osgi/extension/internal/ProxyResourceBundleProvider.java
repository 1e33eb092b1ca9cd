package oracle.ide.osgi.extension.internal;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.ide.extension.ElementVisitor;

/**
 * This class provides a ResourceBundle corresponding to the arguments
 * passed into getResourceBundle.
 */
public class ProxyResourceBundleProvider implements ElementVisitor.ResourceBundleProvider
{
    /**
     * This class acts as a proxy to a real ResourceBundle.<p>
     *
     * The real bundle is only loaded the first time it is needed.<p>
     *
     * When the class loader is a ClassLoaderProxy, the proxy is told that it
     * is processing non-extension classes while an object is looked up, so
     * that it circumvents its automatic initialization of extension ("ext")
     * classes during that lookup.<p>
     *
     * ResourceBundle is abstract, so there isn't that much to worry about here
     * regarding delegation.
     */
    private static class ResourceBundleProxy extends ResourceBundle
    {
        /**
         * Only records the arguments. Nothing is loaded until the first handleGetObject or getKeys
         * call.
         */
        private ResourceBundleProxy(String baseName, Locale locale,
                                    ClassLoader loader)
        {
            super();
            this.m_baseName = baseName;
            this.m_locale = locale;
            this.m_loader = loader;
            this.m_delegate = null;
        }

        @Override
        protected Object handleGetObject(String key)
        {
            // delegate to the *actual* resource bundle.
            if (this.m_loader instanceof ClassLoaderProxy)
            {
                ((ClassLoaderProxy)this.m_loader).setProcessingNonExtInitClasses(true);
                // The flag is cleared in finally, so a lookup that throws, such as
                // MissingResourceException for an absent key, still returns the loader to its
                // normal mode.
                try
                {
                    return this.delegate().getObject(key);
                }
                finally
                {
                    ((ClassLoaderProxy)this.m_loader).setProcessingNonExtInitClasses(false);
                }
            }
            else
            {
                return this.delegate().getObject(key);
            }
        }

        @Override
        public Enumeration<String> getKeys()
        {
            return this.delegate().getKeys();
        }

        private ResourceBundle delegate()
        {
            // We don't really care if multiple threads create a delegate
            // concurrently as ResourceBundle implements proper multithreaded
            // caching
            if (this.m_delegate == null)
            {
                this.m_delegate = this.createDelegate();
            }
            return this.m_delegate;
        }

        private ResourceBundle createDelegate()
        {
            // The delegate is looked up with the exact base name, locale and loader given to the
            // provider. Repeat lookups are served from ResourceBundle's own cache.
            return ResourceBundle.getBundle(this.m_baseName, this.m_locale, this.m_loader);
        }

        private final String m_baseName;
        private final Locale m_locale;
        private final ClassLoader m_loader;
        /**
         * Volatile so a delegate assigned by one thread is seen by others. If two threads race,
         * each may assign one and the last write is kept.
         */
        private volatile ResourceBundle m_delegate;
    }

    @Override
    public ResourceBundle getResourceBundle(
            String baseName, Locale locale, ClassLoader loader)
    {
        // A new proxy is returned on every call. That is cheap because the real bundle is loaded
        // only on first use.
        return new ResourceBundleProxy(baseName, locale, loader);
    }
}
