// Stand-in for the IDE platform, which cannot be had: the class loader that sees the classes and
// resources of every extension.
package oracle.ideimpl.extension;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.ide.extension.Extension;

import oracle.ide.ExtensionRegistry;

public enum GlobalClassLoader {
  INSTANCE;

  private final ClassLoader m_loader = new ClassLoader(GlobalClassLoader.class.getClassLoader()) {
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      for (ClassLoader loader : extensionLoaders()) {
        try {
          return loader.loadClass(name);
        }
        catch (ClassNotFoundException e) {
          // not a class of this extension
        }
      }
      throw new ClassNotFoundException(name);
    }

    protected URL findResource(String name) {
      for (ClassLoader loader : extensionLoaders()) {
        URL url = loader.getResource(name);
        if (url != null) {
          return url;
        }
      }
      return null;
    }

    protected Enumeration<URL> findResources(String name) throws IOException {
      List<URL> urls = new ArrayList<URL>();
      for (ClassLoader loader : extensionLoaders()) {
        urls.addAll(Collections.list(loader.getResources(name)));
      }
      return Collections.enumeration(urls);
    }
  };

  /**
   * @return a class loader that asks the IDE's own loader, then the loader of each extension
   */
  public ClassLoader getClassLoader() {
    return m_loader;
  }

  private static List<ClassLoader> extensionLoaders() {
    ExtensionManagerImpl manager = (ExtensionManagerImpl)ExtensionRegistry.getExtensionRegistry();
    List<ClassLoader> loaders = new ArrayList<ClassLoader>();
    for (Extension extension : manager.getExtensions()) {
      ClassLoader loader = manager.getClassLoader(extension.getID());
      if (loader != null) {
        loaders.add(loader);
      }
    }
    return loaders;
  }
}
