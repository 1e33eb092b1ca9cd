/*
 * Supplies the minimal extension visitor for OSGi mode, whose extensions take their dependencies
 * from bundle resolution instead of the manifest. The created extension asks the bundle registry
 * for its dependency list the first time it is requested, then keeps it. Adding dependencies is
 * refused. ExtensionManagerOSGiImpl builds it with its shared loader.
 */
package oracle.ide.osgi.extension.internal;

import java.util.Collection;

import javax.ide.extension.ExtensionDependency;
import javax.ide.extension.spi.DefaultExtension;
import javax.ide.extension.spi.MinimalExtensionVisitor;

import oracle.ide.extension.ExtensionClassLoaderProvider;
import oracle.ide.osgi.Platform;
import oracle.ideimpl.extension.IDEMinimalExtensionVisitor;

/**
 * OSGi-based implementation of the minimal extension visitor.
 */
public class IDEMinimalExtensionVisitorOSGiImpl extends IDEMinimalExtensionVisitor {

  /**
   * @see IDEMinimalExtensionVisitor#IDEMinimalExtensionVisitor(ExtensionClassLoaderProvider)
   */
  public IDEMinimalExtensionVisitorOSGiImpl(ExtensionClassLoaderProvider extensionClassLoaderProvider) {
    super(extensionClassLoaderProvider);
  }
  
  /**
   * @see IDEMinimalExtensionVisitor#IDEMinimalExtensionVisitor()
   */
  public IDEMinimalExtensionVisitorOSGiImpl() {
    super();
  }

  /**
   * Overridden to support the extension dependencies based on the OSGi bundle dependency resolution.
   */
  protected DefaultExtension createExtension(final String id) {
    return new MinimalExtensionVisitor.MinimalExtension(this, id) {
      @Override
      public Collection<ExtensionDependency> getDependencies() {
        // Identity check against the sentinel, so the registry is consulted only once per
        // extension.
        if (super.getDependencies() == NONINITIALIZED_DEPENDENCY_LIST) {
          super.setDependencies(Platform.getBundleRegistry().findExtensionDependencies(id));
        }
        return super.getDependencies();
      }

      public void addDependency(ExtensionDependency dependency) {
        // Dependencies are fixed by bundle resolution and cannot be added at runtime.
        throw new UnsupportedOperationException("Can't add dependencies dynamically");
      }
    };
  }
}
