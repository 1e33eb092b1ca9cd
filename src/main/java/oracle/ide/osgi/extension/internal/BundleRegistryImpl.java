/*
 * Indexes the bundles installed in the OSGi framework and answers which are IDE extensions and
 * what each extension depends on. The bundle list is captured once at construction. Extension
 * status is computed lazily by checking each bundle for META-INF/extension.xml. Dependencies come
 * from the resolver's required bundles, or for netigso: locations from NetBeans module metadata,
 * keeping only extensions, and are cached per id. None of its state is synchronized.
 */
package oracle.ide.osgi.extension.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.ide.extension.ExtensionDependency;

import oracle.ide.osgi.Platform;
import oracle.ide.osgi.extension.BundleRegistry;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.BundleSpecification;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.openide.modules.Dependency;
import org.openide.modules.ModuleInfo;
import org.openide.modules.Modules;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleListener;

public class BundleRegistryImpl implements BundleRegistry {

  private static Logger LOG = Logger.getLogger("oracle.ide.osgi.extension");

  /**
   * Captured at construction, so bundles installed later are absent; getBundles hands out this
   * same mutable list.
   */
  private final List<Bundle> m_bundles;
  /**
   * Both this and m_extensionIds stay null until the first getExtensions or isExtension call fills
   * them together.
   */
  private List<Bundle>       m_extensions = null;
  private Set<String>        m_extensionIds = null;

  /**
   * Per-id cache; an id whose bundle is missing keeps the empty list stored before the lookup.
   */
  private Map<String,List<ExtensionDependency>> m_extensionId2Dependencies =
    new HashMap<String,List<ExtensionDependency>>();


  public BundleRegistryImpl(BundleContext bundleContext) {
    m_bundles = new ArrayList<Bundle>();
    m_bundles.addAll(Arrays.asList(bundleContext.getBundles()));
  }

  /**
   * @see BundleRegistry#getBundles()
   */
  public List<Bundle> getBundles() {
    return m_bundles;
  }
  
  /**
   * @see BundleRegistry#findBundle(String)
   */
  public Bundle findBundle(String bundleId) {
    for(Bundle bundle : m_bundles) {
      // Exact, case-sensitive match, first hit wins; ClassLoaderProxy.findOrCreateLoader instead
      // ignores case.
      if(bundle.getSymbolicName().equals(bundleId)) {
        return bundle;
      }
    }
    return null; // not found!
  }
  
  /**
   * @see BundleRegistry#getBundle(long)
   */
  public Bundle getBundle(long bundleRuntimeId) {
    // Resolves the runtime id through the first bundle's context, so the list must not be empty.
    return m_bundles.get(0).getBundleContext().getBundle(bundleRuntimeId);
  }
  
  /**
   * @see BundleRegistry#getExtensions()
   */
  public List<Bundle> getExtensions() {
    if (m_extensions == null) {
      _initExtensionDataStructures();
    }
    return m_extensions;
  }

  /**
   * @see BundleRegistry#isExtension(String)
   */
  public boolean isExtension(String bundleSymbolicName) {
    if (m_extensionIds == null) {
      _initExtensionDataStructures();
    }
    return m_extensionIds.contains(bundleSymbolicName);
  }

  /**
   * @see BundleRegistry#findExtensionDependencies(String)
   */
  public List<ExtensionDependency> findExtensionDependencies(String extensionId) {
    if (!m_extensionId2Dependencies.containsKey(extensionId)) {
      // The empty list is cached before the lookup, so later calls for an unknown id return it,
      // while the first call returns a separate empty list.
      m_extensionId2Dependencies.put(extensionId, new ArrayList<ExtensionDependency>());
      PlatformAdmin admin = Platform.getPlatformAdmin();
      // Looked up by symbolic name with no version given, in the non-mutable resolver state.
      BundleDescription bundleDescription = admin.getState(false).getBundle(extensionId, null);
      if (bundleDescription == null) {
        LOG.severe("no bundle by " + extensionId + 
                   " symbolic name was found to exist, and its dependencies could not be found. " +
                   "Did the extension ID match the corresponding bundle symbolic name?");
        return new ArrayList<ExtensionDependency>();
      }
      BundleSpecification[] reqBundleSpecifications = bundleDescription.getRequiredBundles();
      // Only required bundles that are extensions are kept: requiring oracle.ide and a plain
      // library bundle keeps only oracle.ide, if it has extension.xml.
      if (reqBundleSpecifications.length > 0) {
        for (BundleSpecification reqBundle : reqBundleSpecifications) {
          if (isExtension(reqBundle.getName())) {
            m_extensionId2Dependencies.get(extensionId).add(new ExtensionDependency(reqBundle.getName()));
          }
        }
      } else {
        // Used only when the bundle has no required bundles and is hosted as a NetBeans module;
        // dependencies are then read from the module with the same code name base.
        if (bundleDescription.getLocation().startsWith("netigso:")) {
          ModuleInfo mi = Modules.getDefault().findCodeNameBase(extensionId);
          if (mi != null) {
            for (Dependency d : mi.getDependencies()) {
              String depId = getExtensionIdFromNbDependency(d);
              if (depId != null) {
                m_extensionId2Dependencies.get(extensionId).add(new ExtensionDependency(depId));
              }
            }
          }
        }
      }
    }
    return m_extensionId2Dependencies.get(extensionId);
  }

  /**
   * Maps a NetBeans module dependency to an extension id, or null. For example org.foo_bar/2
   * becomes org.foo_bar; if that is not an extension, org.foo-bar is tried.
   */
  private String getExtensionIdFromNbDependency(Dependency d) {
    String id;
    // Non-module dependencies, such as package or Java version requirements, never map to an
    // extension.
    if (d.getType() == Dependency.TYPE_MODULE) {
      String name = d.getName();
      int majorVersionIndex = name.indexOf('/');
      // A slash at index 0, or no slash, leaves the name unchanged.
      if (majorVersionIndex > 0) {
        name = name.substring(0, majorVersionIndex);
      }
      boolean isExtension = isExtension(name);
      // Fall back to the name with '_' replaced by '-'
      if (!isExtension && name.indexOf('_') > 0) {
        name = name.replace('_', '-');
        isExtension = isExtension(name);
      }
      id = (isExtension ? name : null);
    } else {
      id = null;
    }
    return id;
  }
  
  private void _initExtensionDataStructures() {
    m_extensions = new ArrayList<Bundle>();
    m_extensionIds = new HashSet<String>();
    for (Bundle bundle : m_bundles) {
      // The presence of this manifest entry is what marks a bundle as an IDE extension.
      if (bundle.getEntry("META-INF/extension.xml") != null ) {
        m_extensions.add(bundle);
        m_extensionIds.add(bundle.getSymbolicName());
      } 
    }
  }

  /**
   * @see BundleRegistry#addBundleListener(BundleListener)
   */
  public void addBundleListener(BundleListener bundleListener) {
    // Registered through the first bundle's context, so the list must not be empty.
    m_bundles.get(0).getBundleContext().addBundleListener(bundleListener);
  }
  
}
