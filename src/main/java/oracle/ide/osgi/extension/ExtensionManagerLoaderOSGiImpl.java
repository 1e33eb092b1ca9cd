/*
 * Supplies extension class loaders by delegating to ClassLoaderProxy, keyed by extension id; both
 * overloads synchronize on the provider instance, so lookups through one provider run one at a
 * time.
 */
package oracle.ide.osgi.extension;

import javax.ide.extension.Extension;

import oracle.ide.extension.ExtensionClassLoaderProvider;
import oracle.ide.osgi.extension.internal.ClassLoaderProxy;

public final class ExtensionManagerLoaderOSGiImpl
  implements ExtensionClassLoaderProvider {

  public synchronized ClassLoader findOrCreateLoader(Extension extension) {
    return ClassLoaderProxy.findOrCreateLoader(extension.getID());
  }

  public synchronized ClassLoader findOrCreateLoader(String extensionId) {
    return ClassLoaderProxy.findOrCreateLoader(extensionId);
  }
}
