/*
 * Contract for looking up installed bundles by symbolic name or numeric id, telling which bundles
 * are extensions, listing an extension's dependencies and registering bundle listeners.
 */
package oracle.ide.osgi.extension;

import java.util.List;

import javax.ide.extension.ExtensionDependency;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleListener;

public interface BundleRegistry {
  public List<Bundle> getBundles();

  public Bundle findBundle(String symbolicName);

  public Bundle getBundle(long id);

  public List<Bundle> getExtensions();

  public boolean isExtension(String extensionId);

  /**
   * @return the dependencies of the extension/bundle 
   */
  public List<ExtensionDependency> findExtensionDependencies(String extensionId);

  public void addBundleListener(BundleListener listener);
}
