// Stand-in for the IDE platform, which cannot be had: the IDE's extension manager.
package oracle.ideimpl.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.ide.extension.ElementVisitorFactory;
import javax.ide.extension.Extension;
import javax.ide.extension.ExtensionDependency;
import javax.ide.extension.spi.DefaultHookVisitorFactory;
import javax.ide.extension.spi.ExtensionSource;
import javax.ide.extension.spi.ExtensionVisitor;
import javax.ide.extension.spi.MinimalExtensionVisitor;
import javax.ide.extension.spi.PullManifestParser;

import oracle.ide.ExtensionRegistry;

/**
 * Finds the extensions at start-up by reading the least of their manifests, and fully loads an
 * extension, its dependencies first, by reading its whole manifest.
 */
public abstract class ExtensionManagerImpl extends ExtensionRegistry {
  private final Map<String, Extension> m_extensions = new ConcurrentHashMap<String, Extension>();
  private final Set<String> m_fullyLoadedIds = ConcurrentHashMap.newKeySet();
  private final ThreadLocal<Set<String>> m_loadingIds = ThreadLocal.withInitial(HashSet::new);
  private final TriggerHookRegistry m_triggerHookRegistry = new TriggerHookRegistry();

  /**
   * Runs the start-up of the extension manager.
   */
  public final void startup() {
    initialize();
  }

  protected abstract void initialize();

  protected abstract Collection<ExtensionSource> findAllExtensionSources();

  protected abstract MinimalExtensionVisitor createMinimalExtensionVisitor();

  protected abstract ExtensionVisitor createExtensionVisitor(ElementVisitorFactory hookVisitorFactory);

  protected abstract ExtensionSource getExtensionSourceById(String id);

  protected abstract List<ExtensionDependency> findExtensionDependencies(String id);

  /**
   * @return the class loader of the extension's classes
   */
  public abstract ClassLoader getClassLoader(String extensionId);

  /**
   * Lets the user choose the roles of the IDE. The stand-in has no roles to choose from.
   */
  protected void runRoleSelectionDialog() {
  }

  /**
   * Loads the plug-ins of the manifest reader. The stand-in's reader takes none.
   */
  protected void loadProcessorPlugins() {
  }

  /**
   * Registers the extension of each source that the minimal visitor reads from its manifest.
   */
  protected void initializeExtensionRegistry() {
    for (ExtensionSource source : findAllExtensionSources()) {
      try {
        Extension extension = readManifest(source, createMinimalExtensionVisitor());
        if (extension != null) {
          m_extensions.put(extension.getID(), extension);
        }
      }
      catch (IOException e) {
        getLogger().log(Level.SEVERE, "Failed to read the manifest of " + source.getName(), e);
      }
    }
  }

  protected void postLoadedExtensions() {
    getLogger().info(m_extensions.size() + " extensions found: " + m_extensions.keySet());
  }

  private static Extension readManifest(ExtensionSource source, ExtensionVisitor visitor)
    throws IOException
  {
    URI manifest = source.getManifestURI();
    if (manifest == null) {
      return null;
    }
    try (InputStream in = source.getInputStream()) {
      return new PullManifestParser(visitor).parse(in, manifest.toString(), source);
    }
  }

  protected TriggerHookRegistry getTriggerHookRegistry() {
    return m_triggerHookRegistry;
  }

  /**
   * @return true while this thread fully loads the extension of that id
   */
  public boolean isCurrentThreadFullyLoadingExtension(String id) {
    return m_loadingIds.get().contains(id);
  }

  public Extension findExtension(String id) {
    return m_extensions.get(id);
  }

  public Collection<Extension> getExtensions() {
    return Collections.unmodifiableCollection(m_extensions.values());
  }

  public boolean isFullyLoaded(String id) {
    return m_fullyLoadedIds.contains(id);
  }

  public synchronized void fullyLoadExtension(Extension extension, String reason) {
    String id = extension.getID();
    if (isFullyLoaded(id) || isCurrentThreadFullyLoadingExtension(id)) {
      return;
    }
    m_loadingIds.get().add(id);
    try {
      for (ExtensionDependency dependency : findExtensionDependencies(id)) {
        Extension required = findExtension(dependency.getID());
        if (required != null) {
          fullyLoadExtension(required, "Required by " + id);
        }
      }
      Extension loaded =
        readManifest(getExtensionSourceById(id), createExtensionVisitor(new DefaultHookVisitorFactory()));
      if (loaded != null) {
        m_extensions.put(id, loaded);
      }
      m_fullyLoadedIds.add(id);
      getLogger().info("Fully loaded extension " + id + (reason != null ? ". " + reason : ""));
    }
    catch (IOException e) {
      getLogger().log(Level.SEVERE, "Failed to fully load extension " + id, e);
    }
    finally {
      m_loadingIds.get().remove(id);
    }
  }
}
