package oracle.ide.osgi;

import javax.ide.extension.ElementVisitor;

import oracle.ide.ExtensionRegistry;
import oracle.ide.IdeArgs;
import oracle.ide.net.URLFileSystem;
import oracle.ide.osgi.boot.URLStreamHandlerFactoryQueue;
import oracle.ide.osgi.extension.ExtensionCommandProvider;
import oracle.ide.osgi.extension.ExtensionManagerOSGiImpl;
import oracle.ide.osgi.extension.internal.ProxyResourceBundleProvider;

import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The start of the oracle.ide.osgi bundle. It sets up the OSGi services and hands the OSGi parts
 * to the IDE, then starts the IDE core. The bundles installed before it starts are the ones the
 * bundle registry knows.
 */
public class Activator implements BundleActivator {
  public void start(BundleContext context) throws Exception {
    Platform.initializeBundles(context);

    URLStreamHandlerFactoryQueue queue = URLStreamHandlerFactoryQueue.getInstance();
    queue.setBundleContext(context);
    URLFileSystem.setStreamHandlerFactoryQueue(queue);

    context.registerService(CommandProvider.class.getName(), new ExtensionCommandProvider(), null);
    ElementVisitor.setResourceBundleProvider(new ProxyResourceBundleProvider());
    ExtensionRegistry.setExtensionRegistry(new ExtensionManagerOSGiImpl());

    new OSGiIdeCore(new IdeArgs()).startup();
  }

  public void stop(BundleContext context) {
  }
}
