/*
 * Specializes the IDE extension manager so that extensions are found, described and loaded from
 * OSGi bundles. Extension sources come from a bundle search strategy. Source lookup by id and
 * dependency lists go through the platform's bundle registry. One loader object is shared by
 * getClassLoader and by the minimal and full visitors this class creates. initialize runs the role
 * dialog, starts two timers, then loads processor plugins, builds the registry and handles loaded
 * extensions, in that order.
 */
package oracle.ide.osgi.extension;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.ide.extension.ElementVisitorFactory;
import javax.ide.extension.Extension;
import javax.ide.extension.ExtensionDependency;
import javax.ide.extension.spi.DefaultExtension;
import javax.ide.extension.spi.DefaultHookVisitorFactory;
import javax.ide.extension.spi.ExtensionSource;
import javax.ide.extension.spi.ExtensionVisitor;
import javax.ide.extension.spi.MinimalExtensionVisitor;

import oracle.ide.osgi.Platform;
import oracle.ide.osgi.extension.internal.ClassLoaderProxy;
import oracle.ide.osgi.extension.internal.IDEMinimalExtensionVisitorOSGiImpl;
import oracle.ide.osgi.extension.search.BundleExtensionSearchStrategy;
import oracle.ide.performance.PerformanceLogger;
import oracle.ideimpl.extension.ExtensionManagerImpl;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

/**
 * The main class of the OSGi mechanism for loading JDeveloper
 * Extensions.
 */
public class ExtensionManagerOSGiImpl extends ExtensionManagerImpl {

  /**
   * One instance is passed to both visitors and serves getClassLoader, so every class loader
   * request for an extension goes through the same object.
   */
  private final ExtensionManagerLoaderOSGiImpl m_loader = new ExtensionManagerLoaderOSGiImpl();

  /**
   * Bundle locations with this prefix point at a file used in place; getExtensionJAR strips it, so
   * reference:file:/opt/ext/a.jar yields /opt/ext/a.jar.
   */
  private static String REFERENCE_FILE_PREFIX = "reference:file:";

  private static String EXTENSION_SDK_BUNDLE_ID = "oracle.jdeveloper.esdk";

  /**
   * @see ExtensionManagerImpl
   */
  protected void initialize() {
    // Runs before either timer starts, so time spent in the dialog falls outside both measured
    // intervals.
    runRoleSelectionDialog();

    PerformanceLogger.get().startTiming("ide_startup_sequence",
                                        "Starting up IDE...");
    PerformanceLogger.get().startTiming("init_extensionRegistry",
                                        "Initializing extensions...");

    loadProcessorPlugins();
    initializeExtensionRegistry();
    postLoadedExtensions();
  }

  /**
   * @see ExtensionManager#getExtensionJAR(Extension)
   */
  public File getExtensionJAR(Extension extension) {
    // A null extension is rejected outright rather than answered with null like the other misses.
    if (extension == null) {
      throw new NullPointerException("extension is null");
    }

    // This is a bit overkill but it is possible to have extensions that are
    // not ExternalComponentExtensions in this registry
    if (extension instanceof DefaultExtension) {
      DefaultExtension defaultExtension = (DefaultExtension)extension;
      if (defaultExtension.getSource() instanceof BundleJARExtensionSource) {
        // Found by exact symbolic name equal to the extension id; with no such bundle the method
        // falls through to null.
        Bundle bundle =
          Platform.getBundleRegistry().findBundle(extension.getID());
        if (bundle != null) {
          try {
            final String bundleLoc = bundle.getLocation();
            // For Eclipse platform -reference runs
            if (bundleLoc.startsWith(REFERENCE_FILE_PREFIX)) {
              String filePath =
                bundleLoc.substring(REFERENCE_FILE_PREFIX.length());
              File file = new File(filePath);
              // A relative path is not returned here; it falls through to FileLocator like a
              // regular location.
              if (file.isAbsolute()) {
                return file;
              }
            }
            // For regular execution, handling
            // OS per-user location and different installation filesystems.
            // The located path is the file's own path, not a URL, so it is not decoded.
            return FileLocator.getBundleFile(bundle);
          } catch (IOException e) {
            // The failure is only printed, and the method then returns null.
            e.printStackTrace();
          }
        }
      }
    }
    // Reached for extensions that are not DefaultExtension, sources that are not bundle JARs,
    // unknown bundles and locator failures.
    return null; // FIXME - what about other types of ExtensionSource?

  }

  /**
   * @see ExtensionManagerImpl#findAllExtensionSources()
   */
  @Override
  protected Collection<ExtensionSource> findAllExtensionSources() {
    return (new BundleExtensionSearchStrategy()).findExtensionSources();
  }

  /**
   * @see ExtensionManagerImpl#createMinimalExtensionVisitor()
   */
  @Override
  protected MinimalExtensionVisitor createMinimalExtensionVisitor() {
    return new IDEMinimalExtensionVisitorOSGiImpl(m_loader);
  }

  /**
   * @see ExtensionManagerImpl#createExtensionVisitor(ElementVisitorFactory)
   */
  @Override
  protected ExtensionVisitor createExtensionVisitor(ElementVisitorFactory hookVisitorFactory) {
    // The cast requires the factory to be a DefaultHookVisitorFactory; any other factory fails
    // here with a ClassCastException.
    return new IDEExtensionVisitorOSGiImpl(this, m_loader,
                                           (DefaultHookVisitorFactory) hookVisitorFactory,
                                           getTriggerHookRegistry());

  }

  /**
   * @see ExtensionClassLoaderProvider#getClassLoader(String)
   */
  public ClassLoader getClassLoader(String extensionId) {
    return m_loader.findOrCreateLoader(extensionId);
  }

  /**
   * @see ExtensionClassLoaderProvider#findExtensionByClassLoader(ClassLoader)
   */
  public Extension findExtensionByClassLoader(ClassLoader classLoader) {
    // A proxy is resolved through its bundle's symbolic name; other loaders are resolved by their
    // bundle header or by matching a remembered bundle loader; otherwise null.
    return ClassLoaderProxy.findExtensionByClassLoader(classLoader);
  }

  /**
   * @see ExtensionManagerImpl#getExtensionSourceById(String)
   */
  @Override
  protected ExtensionSource getExtensionSourceById(String id) {
    Bundle b = Platform.getBundleRegistry().findBundle(id);
    // A new source object is built on every call around whatever findBundle returned for the id.
    return new BundleJARExtensionSource(b);
  }

  /**
   * @see ExtensionManagerImpl#findExtensionDependencies(String)
   */
  protected List<ExtensionDependency> findExtensionDependencies(String id) {
    // The registry caches the list per id, so repeated calls return the same list object.
    return Platform.getBundleRegistry().findExtensionDependencies(id);
  }
}
