package oracle.ide.osgi.extension.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ide.extension.Extension;
import javax.ide.util.MetaClassAwareClassLoader;

import oracle.ide.ExtensionRegistry;
import oracle.ide.osgi.Platform;
import oracle.ideimpl.extension.ExtensionManagerImpl;

import org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader;
import org.eclipse.osgi.internal.loader.BundleLoader;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Intercepts calls to an ExtensionClassLoader (provided by an OSGi ClassLoader),
 * and fully loads the extensions that installed the ClassLoader.
 */
@SuppressWarnings("unchecked")
public class ClassLoaderProxy
 extends oracle.javatools.util.ClassLoaderProxy // forces uses of Class.forName to go through the right classloaders (ext ClassLoader vs system)
 implements MetaClassAwareClassLoader
{
  private static Logger s_LOG = Logger.getLogger(ClassLoaderProxy.class.getName());
  
     
  private final BundleClassLoaderAdapter m_bundleAdapter;
  
  /**
   * These flags are per thread, so a full load running on one thread does not suppress triggering
   * on another. An unset value reads as FALSE.
   */
  private          ThreadLocal<Boolean>                  m_processingInitExemptions;
    
  private          ThreadLocal<Boolean>                  m_isFullyLoadingAlready;

  /**
   * Shared by all proxies and keyed by the extension id exactly as passed to findOrCreateLoader.
   * Synchronized, as threads loading classes of different extensions reach it at once.
   */
  private static Map<String,ClassLoaderProxy> s_extId2ClassLoaderProxy =
    Collections.synchronizedMap(new HashMap<String,ClassLoaderProxy>()); 
  
  /**
   * Find existing instance in local cache, or create and cache new instance.
   */
  public static ClassLoader findOrCreateLoader(String extensionId) {
    Collection<Bundle> bundles = Platform.getBundleRegistry().getBundles();
    
    Bundle bundleFound = null;
    for (Bundle b : bundles) {
      // The bundle match ignores case, but the cache key does not. Ids that differ only in case
      // get separate proxies for the same bundle.
      if (b.getSymbolicName().equalsIgnoreCase(extensionId)) {
        bundleFound = b;
        break;
      }
    }
    // An unknown id returns null and nothing is cached.
    if (bundleFound == null) {
      return null;
    }
    ClassLoaderProxy proxy;
    // Under the map's lock, so two threads asking for the same id get the same proxy.
    synchronized (s_extId2ClassLoaderProxy) {
      proxy = s_extId2ClassLoaderProxy.get(extensionId);
      if (proxy == null) { 
        proxy = new ClassLoaderProxy(bundleFound);
        s_extId2ClassLoaderProxy.put(extensionId, proxy);
      }
    }
    ExtensionManagerImpl extensionManager = 
       (ExtensionManagerImpl)ExtensionRegistry.getExtensionRegistry();
    // A thread already fully loading this extension gets the bare adapter, so its class loads skip
    // the trigger check in the proxy.
    if (extensionManager.isCurrentThreadFullyLoadingExtension(extensionId)){
    return proxy.getDelegate();
    } 
    return proxy;
  } 
         
  public ClassLoaderProxy(Bundle bundle) {
    m_bundleAdapter = new BundleClassLoaderAdapter(bundle);
 
    m_processingInitExemptions = new ThreadLocal<Boolean>();
    m_isFullyLoadingAlready = new ThreadLocal<Boolean>();
  }

  /* (non-Javadoc)
   * @see oracle.javatools.util.ClassLoaderProxy#getDelegate()
   */
  @Override
  public ClassLoader getDelegate() {
    return m_bundleAdapter;
  }

  @Override
  public Class<?> loadClass(String name) throws ClassNotFoundException {
    // The class is loaded before the trigger check. A ClassNotFoundException therefore propagates
    // without starting a full load.
    Class clazz = getDelegate().loadClass(name);
    fullyLoadExtensionIfNeeded(name, false);
    return clazz;
  }
  
  // This method is required by the MetaClassAwareClassLoader interface
  public Class loadMetaClass(String className, boolean triggerTopmostClassloader) throws ClassNotFoundException {
    Class clazz = null;
    try {
        // Loading with initialize=true also runs the class's static initializers. An
        // IllegalStateException from the bundle cache is rethrown as a ClassNotFoundException.
        clazz = Class.forName(className, true, getDelegate());
    } catch (IllegalStateException ise) {
      throw new ClassNotFoundException("Failed to load " + className + " from the bundle because of " +
                                       "IllegalStateException thrown when the OSGi container tried to access the bundle cache. This may " +
                                       "not be a real issue, but if it is, see if running with -clean gets around it" , ise);
    }
    fullyLoadExtensionIfNeeded(className, triggerTopmostClassloader);
    return clazz;
  }

  /*
   * Fully loads the owning extension, unless init exemptions are being processed,
   * the extension is already (being) fully loaded, or it is the oracle.ide extension.
   */
  private void fullyLoadExtensionIfNeeded( String triggeringClass,
                                           boolean triggerTopmostClassloader
                                         ) 
  {
    // A full load starts only when all of these hold: no exemptions are being processed, the
    // extension is registered and not loaded or loading on this thread, and either the caller asks
    // for it or the bundle's own loader has been recorded. Classes served only from other bundles
    // do not trigger it. startBundle runs outside the try below, so a bundle start failure reaches
    // the caller of loadClass.
    if ( !   isProcessingNonExtInitClasses()
        && isExtensionNotFullyLoaded()
        && ( triggerTopmostClassloader
            || bundleDelegateClassLoaderWasInited()
           )
        && !isIDEExtension() // ignore oracle.ide extension for now -- we have code which accesses the ide even at startup
       )  {

      // Make sure the bundle is started before its extension is fully loaded.
      m_bundleAdapter.startBundle();

      // Mark this thread as fully loading, so that class loads triggered by the
      // full load do not trigger it again.
      setFullyLoadingAlready(Boolean.TRUE);
      // Any failure of the full load is logged and swallowed, so the class load that triggered it
      // still returns. The finally block clears the flag so later loads on this thread can trigger
      // again.
      try {  
        ExtensionRegistry registry = ExtensionRegistry.getExtensionRegistry();
        Extension extension = 
          registry.findExtension(m_bundleAdapter.getBundle().getSymbolicName());
        registry.fullyLoadExtension(extension,
                      "Triggered by loading class: " + triggeringClass );
      } catch (Throwable t) {
        s_LOG.log(Level.SEVERE, "Failed while fully loading " +
                  m_bundleAdapter.getBundle().getSymbolicName() +
                  " , trigerring class -> " + triggeringClass,
                  t);
      } finally {
        setFullyLoadingAlready(Boolean.FALSE);
      }
    }
  }

  void setProcessingNonExtInitClasses(Boolean isProcessingNonInit) {
    m_processingInitExemptions.set(isProcessingNonInit);
  }
  
  Boolean isProcessingNonExtInitClasses() {
    // A thread that never set the flag reads FALSE.
    if(m_processingInitExemptions.get() == null) {
      m_processingInitExemptions.set(Boolean.FALSE);
    }
    return m_processingInitExemptions.get();
  }
  
  private void setFullyLoadingAlready(Boolean isFLA) {
    m_isFullyLoadingAlready.set(isFLA);
  }
  
  private Boolean isFullyLoadingAlready() {
    if (m_isFullyLoadingAlready.get() == null) {
      m_isFullyLoadingAlready.set(Boolean.FALSE);
    }  
    return m_isFullyLoadingAlready.get();
  }
  
  private boolean isExtensionNotFullyLoaded() {
    Extension ext = 
      ExtensionRegistry.getExtensionRegistry().findExtension(m_bundleAdapter.getBundle().getSymbolicName());
    // An extension missing from the registry never triggers a full load, and the warning is logged
    // on every such call.
    if (ext != null) { 
      return 
        !ExtensionRegistry.getExtensionRegistry().isFullyLoaded(ext)
        && !isFullyLoadingAlready();
    } else {
      s_LOG.log(Level.WARNING, m_bundleAdapter.getBundle().getSymbolicName() + 
                          " was not an extension in the ext registry. This can happen if the extension registry is" +
                          " not fully available. Did this happen during startup?");
    }
    return false;
  }
  
  private boolean bundleDelegateClassLoaderWasInited() {
    return m_bundleAdapter.m_classloader != null;
  }
  
  private boolean isIDEExtension() {
    return "oracle.ide".equals(m_bundleAdapter.getBundle().getSymbolicName());
  }
  
  

  /**
   * Returns the extension associated with the specified classLoader or null
   * if the associated extension hasn't been loaded yet (this would occur
   * when it is called for a class loaded by a classloader that is also used
   * by other parts of the system as a whole)
   */
  public static Extension findExtensionByClassLoader( ClassLoader loader ) {
    if (loader instanceof ClassLoaderProxy) {
      return findExtensionByClassLoaderProxy((ClassLoaderProxy)loader);
    } 
    return findExtensionByClassLoaderReference(loader);
  }
  
  private static Extension findExtensionByClassLoaderProxy(ClassLoaderProxy  proxy) {
    BundleClassLoaderAdapter delegate = (BundleClassLoaderAdapter)proxy.getDelegate();
    return ExtensionRegistry.getExtensionRegistry()
             .findExtension(delegate.getBundle().getSymbolicName());
  }

  public static Extension findExtensionByClassLoaderReference(ClassLoader classLoaderRef) {
    
    // Fast path: the bundle's symbolic name header is looked up directly. Otherwise only proxies
    // already in the cache are scanned, and only those whose bundle loader has been recorded can
    // match.
    if (classLoaderRef instanceof DefaultClassLoader ) {
      DefaultClassLoader defCL = (DefaultClassLoader)classLoaderRef;
      Bundle bundle = defCL.getBundle();
      Dictionary<String, String> headers = bundle.getHeaders();
      String bundleSymbolicName = headers.get("Bundle-SymbolicName");
      if(bundleSymbolicName !=null) {
        Extension ext = ExtensionRegistry.getExtensionRegistry()
                          .findExtension(bundleSymbolicName);
        if (ext!= null) {
          return ext;
        }
      }
    }
   
    for (Extension extension: ExtensionRegistry.getExtensionRegistry().getExtensions()) {
      String extensionId = extension.getID();
      ClassLoaderProxy proxy = s_extId2ClassLoaderProxy.get(extensionId);
      if (proxy == null) {
        // no loader has been created for this extension yet
        continue;
      }
      BundleClassLoaderAdapter delegate = (BundleClassLoaderAdapter)proxy.getDelegate();
      if (classLoaderRef.equals(delegate.m_classloader)) {
        return extension;
      }
    }
      
    return null;
  }

  /**
   * Adapts a bundle to the ClassLoader API. Once a class defined by the bundle
   * itself is loaded, the bundle's own class loader is remembered and used
   * as a fallback.
   */
  private class BundleClassLoaderAdapter extends ClassLoader {
    
    private final Bundle m_bundle;
    /**
     * volatile because other threads read it during trigger checks without a lock. Once set, it is
     * never changed.
     */
    private volatile ClassLoader m_classloader = null;
    
    public BundleClassLoaderAdapter(final Bundle bundle) {
    m_bundle = bundle;
    }
      
    public Class<?> loadClass(String className) 
      throws ClassNotFoundException
    {
    
      
      Class<?> clazz = m_bundle.loadClass(className);
 
      // Only a loader belonging to this same bundle is recorded. Classes obtained from other
      // bundles carry a different symbolic name and are skipped.
      if (m_classloader == null && clazz.getClassLoader() instanceof DefaultClassLoader) {
        DefaultClassLoader defCL = (DefaultClassLoader)clazz.getClassLoader();
        if (defCL.getDelegate() instanceof BundleLoader) {
          BundleLoader del = (BundleLoader)defCL.getDelegate();
          Bundle bundle = del.getBundle();
          if (m_bundle.getSymbolicName().equals(bundle.getSymbolicName())) {
            m_classloader = clazz.getClassLoader();
          }
        }
      }
      
      return clazz;
    }

    // The assertion settings go to the bundle's own loader, and are not passed on while no class
    // of the bundle has been loaded through this adapter yet.
    @Override
    public synchronized void clearAssertionStatus() {
      if (m_classloader != null) {
        m_classloader.clearAssertionStatus() ;
      }
    }

    @Override
    public URL getResource(String resourcePath) {
      URL url = m_bundle.getResource(resourcePath);

      if (url == null && m_classloader != null) {
         url = m_classloader.getResource(resourcePath);
      }
      // A missing ".png" (any case) falls back to the oracle.icons bundle. The name check keeps
      // oracle.icons from falling back to itself.
      if (url == null && resourcePath.toLowerCase().endsWith(".png")
          && !"oracle.icons".equals(m_bundle.getSymbolicName()) ) {
        ClassLoader loader = findOrCreateLoader("oracle.icons");
        if (loader != null)  {
           url = loader.getResource(resourcePath);
        }
      }  

      return url;
    }
    
    @Override
    public InputStream getResourceAsStream(String resourcePath) {
        // Unlike getResource, this only consults the bundle itself. A stream that fails to open is
        // logged, and null is returned.
        URL resURL = m_bundle.getResource(resourcePath);
        if(resURL!=null){
          try {
          return  resURL.openStream();
        
        } catch (IOException e) {
          s_LOG.log(Level.SEVERE, "Unable to open stream " + resourcePath + " in " +  m_bundle.getSymbolicName(), e);
        }
      }
      return null;
    }
    
    private Enumeration<URL> EMPTY_ENUMERATION = 
      new Enumeration<URL>(){
                              public boolean hasMoreElements() {
                               
                                return false;
                              }
                              
                              public URL nextElement() {
                               
                                return null;
                              }
    };

    @Override
    public Enumeration<URL> getResources(String resourcePath) throws IOException {
      Enumeration<URL> urls = m_bundle.getResources(resourcePath);
      
      if (urls == null && m_classloader != null) {
         
        urls = m_classloader.getResources(resourcePath);
 
      } 
      // Never returns null; an empty enumeration stands in when nothing is found.
      return urls != null ? urls : EMPTY_ENUMERATION; // sometimes code just wants to safe guard against using optional resources like derby libraries
    }
    
    @Override
    public synchronized void setClassAssertionStatus(String className, boolean enabled) {
      if (m_classloader != null) {
        m_classloader.setClassAssertionStatus(className, enabled);
      }
    }

    @Override
    public synchronized void setDefaultAssertionStatus(boolean enabled) {
      if (m_classloader != null) {
        m_classloader.setDefaultAssertionStatus( enabled ) ;
      }
    }

    @Override
    public synchronized void setPackageAssertionStatus(String packageName, boolean enabled) {
      if (m_classloader != null) {
        m_classloader.setPackageAssertionStatus( packageName ,  enabled ) ;
      }
    }

    public Bundle getBundle() {
      return this.m_bundle;
    }

    /**
     * Starts the bundle unless it is already active or starting; bundle
     * problems are rethrown as an IllegalStateException.
     */
    private void startBundle() {
      try {
        synchronized (m_bundle) {
          // The state check and start run under the bundle's lock, so concurrent triggers start it
          // once. A bundle already STARTING is left alone.
          if ( m_bundle.getState() != Bundle.ACTIVE &&  m_bundle.getState() != Bundle.STARTING ) {
            m_bundle.start();
          }
        }
      } catch (BundleException e) {
        // BundleException is checked, so it is rethrown unchecked to pass through class loading.
        throw new IllegalStateException("Wrapped as runtime the following bundle exception -- " + e.getMessage(), e);
      }
    }
  }
}
