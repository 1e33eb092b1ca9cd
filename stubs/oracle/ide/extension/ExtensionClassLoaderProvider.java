// Stand-in for the IDE platform, which cannot be had: gives the class loaders of extensions.
package oracle.ide.extension;

import javax.ide.extension.Extension;

public interface ExtensionClassLoaderProvider {
  public ClassLoader findOrCreateLoader(Extension extension);

  public ClassLoader findOrCreateLoader(String extensionId);
}
