// Stand-in for the IDE platform, which cannot be had: the IDE's minimal visitor of manifests.
package oracle.ideimpl.extension;

import javax.ide.extension.Extension;
import javax.ide.extension.spi.MinimalExtensionVisitor;

import oracle.ide.extension.ExtensionClassLoaderProvider;

/**
 * Reads the resource bundles of an extension through the class loaders that the given provider
 * gives, if any.
 */
public class IDEMinimalExtensionVisitor extends MinimalExtensionVisitor {
  private final ExtensionClassLoaderProvider m_loaderProvider;

  public IDEMinimalExtensionVisitor(ExtensionClassLoaderProvider extensionClassLoaderProvider) {
    m_loaderProvider = extensionClassLoaderProvider;
  }

  public IDEMinimalExtensionVisitor() {
    this(null);
  }

  protected ClassLoader getClassLoader(Extension extension) {
    return m_loaderProvider != null ? m_loaderProvider.findOrCreateLoader(extension) : super.getClassLoader(extension);
  }
}
