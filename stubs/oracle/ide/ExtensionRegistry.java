// Stand-in for the IDE platform, which cannot be had: the registry of the IDE's extensions.
package oracle.ide;

import java.util.Collection;
import java.util.logging.Logger;

import javax.ide.extension.Extension;

/**
 * The extensions of the IDE, registered globally.
 */
public abstract class ExtensionRegistry {
  private static volatile ExtensionRegistry s_registry;

  public static ExtensionRegistry getExtensionRegistry() {
    return s_registry;
  }

  /**
   * Makes the given registry the IDE's extension registry.
   */
  public static void setExtensionRegistry(ExtensionRegistry registry) {
    s_registry = registry;
  }

  /**
   * @return the extension of that id, or null
   */
  public abstract Extension findExtension(String id);

  public abstract Collection<Extension> getExtensions();

  public void fullyLoadExtension(Extension extension) {
    fullyLoadExtension(extension, null);
  }

  /**
   * Fully loads the extension, its dependencies first.
   *
   * @param reason why it is loaded, for the log; may be null
   */
  public abstract void fullyLoadExtension(Extension extension, String reason);

  public abstract boolean isFullyLoaded(String id);

  public boolean isFullyLoaded(Extension extension) {
    return isFullyLoaded(extension.getID());
  }

  public Logger getLogger() {
    return Logger.getLogger(ExtensionRegistry.class.getName());
  }
}
