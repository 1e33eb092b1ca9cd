/*
 * Adapts the IDE manifest visitor to OSGi, where bundle metadata rather than extension.xml decides
 * class paths and dependencies. Classpath entries are dropped, the classpath element gets no
 * visitor, and the classpaths and dependencies elements only log a warning. Extensions it creates
 * fill their dependency list from the bundle registry on first request and reject added
 * dependencies.
 */
package oracle.ide.osgi.extension;

import java.net.URI;
import java.util.Collection;
import java.util.logging.Level;

import javax.ide.extension.ElementContext;
import javax.ide.extension.ElementStartContext;
import javax.ide.extension.ElementVisitor;
import javax.ide.extension.Extension;
import javax.ide.extension.ExtensionDependency;
import javax.ide.extension.spi.DefaultExtension;
import javax.ide.extension.spi.DefaultHookVisitorFactory;

import oracle.ide.extension.ExtensionClassLoaderProvider;
import oracle.ide.osgi.Platform;
import oracle.ideimpl.extension.ExtensionManagerImpl;
import oracle.ideimpl.extension.IDEExtension;
import oracle.ideimpl.extension.IDEExtensionVisitor;
import oracle.ideimpl.extension.TriggerHookRegistry;

/**
 * Created by ExtensionManagerOSGiImpl.createExtensionVisitor with the manager, its shared loader
 * and its trigger hook registry.
 */
public class IDEExtensionVisitorOSGiImpl extends IDEExtensionVisitor {
  /**
   * @see IDEExtensionVisitor#IDEExtensionVisitor(ExtensionManager,
   * ExtensionClassLoaderProvider, DefaultHookVisitorFactory, TriggerHookRegistry)
   */
  public IDEExtensionVisitorOSGiImpl(ExtensionManagerImpl extensionManager,
                                 ExtensionClassLoaderProvider loader,
                                 DefaultHookVisitorFactory hookVisitorFactory,
                                 TriggerHookRegistry triggerHookRegistry) {
    super(extensionManager, loader, hookVisitorFactory, triggerHookRegistry);
  }
  
  /**
   * @see IDEExtensionVisitor#addToClasspath(ElementContext, Extension, URI)
   */
  public void addToClasspath(ElementContext context, Extension ext, URI entry) {
    //does nothing - classpaths are not honored in OSGi
  }

  /**
   * @see IDEExtensionVisitor#createClasspathVisitor()
   */
  protected ElementVisitor createClasspathVisitor() {
    // No visitor is supplied for the classpath element, matching addToClasspath ignoring entries.
    return null; 
  }

  /**
   * @see IDEExtensionVisitor#createDependenciesVisitor()
   */
  protected ElementVisitor createDependenciesVisitor() {
    // Manifest dependencies are only warned about; real dependencies come from bundle requirements
    // through the created extension.
    return (new DeprecatedDependenciesVisitor());
  }

  /**
   * @see IDEExtensionVisitor#createClasspathsVisitor()
   */
  protected ElementVisitor createClasspathsVisitor() {
    return new DeprecatedClasspathsVisitor();
  }
  
  /**
   * @see IDEExtensionVisitor#createExtension(String)
   */
  protected DefaultExtension createExtension(final String id) {
    // The anonymous subclass captures id so the dependency lookup can run later, on first use.
    return new IDEExtension(id) {
      @Override
      public Collection<ExtensionDependency> getDependencies() {
        // Reference comparison with the sentinel: the registry is queried only while the sentinel
        // is still stored, and later calls reuse the stored list.
        if (super.getDependencies() == NONINITIALIZED_DEPENDENCY_LIST) {
          super.setDependencies(Platform.getBundleRegistry()
                          .findExtensionDependencies(id));
        }
        return super.getDependencies();
      }

      public void addDependency(ExtensionDependency dependency) {
        // Dependencies are fixed by bundle resolution, so adding one at runtime is refused.
        throw new UnsupportedOperationException("Can't add dependencies dynamically");
      }
    };
  }
  
  /*
   * Visitors for deprecated elements that only log a warning.
   */

  class DeprecatedClasspathsVisitor extends ElementVisitor {
    public void start(ElementStartContext context) {
      // Logged through the visitor's context at WARNING; the element's content is not processed.
      log(context, Level.WARNING," contains deprecated <classpaths> element ");
    }
  }

  class DeprecatedDependenciesVisitor extends ElementVisitor {
    public void start(ElementStartContext context) {
      log(context, Level.WARNING, " contains deprecated <dependencies> element ");
    }
  }

}
