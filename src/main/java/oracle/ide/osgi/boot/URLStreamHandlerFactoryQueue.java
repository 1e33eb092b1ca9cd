/*
 * Singleton that turns each protocol-to-factory request from the URL file system into an OSGi
 * service registration, letting the framework's URL handler mechanism serve that protocol through
 * a proxy around the factory.
 */
package oracle.ide.osgi.boot;

import java.net.URLStreamHandlerFactory;
import java.util.Hashtable;

import oracle.ide.net.URLFileSystem;
import oracle.ide.osgi.net.ProxyURLStreamHandlerService;

import org.osgi.framework.BundleContext;
import org.osgi.service.url.URLStreamHandlerService;

public final class URLStreamHandlerFactoryQueue implements URLFileSystem.StreamHandlerFactoryQueue {
  private static final URLStreamHandlerFactoryQueue _factory = new URLStreamHandlerFactoryQueue();
  private BundleContext m_bundleContext = null;
  private URLStreamHandlerFactoryQueue() {
  }
  
  public static URLStreamHandlerFactoryQueue getInstance() {
    return _factory;
  }
  public void setBundleContext (BundleContext context) {
    m_bundleContext = context;
  }
  
  /**
   * setBundleContext must have been called first; url.handler.protocol is the standard OSGi
   * property naming the protocol the service handles.
   */
  public void addFactory(String protocol, URLStreamHandlerFactory factory) {
    Hashtable hashtable = new Hashtable();
    hashtable.put("url.handler.protocol", new String[]{protocol});
    m_bundleContext.registerService(URLStreamHandlerService.class.getName(),
      new ProxyURLStreamHandlerService(protocol, factory), hashtable);
  }
}
