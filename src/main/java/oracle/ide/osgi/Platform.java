/*
 * Static holder for framework-wide services: initializeBundles, given the framework's bundle
 * context, builds the bundle registry and fetches the PlatformAdmin and PackageAdmin services, and
 * the getters return those instances.
 */
package oracle.ide.osgi;

import oracle.ide.osgi.extension.BundleRegistry;
import oracle.ide.osgi.extension.internal.BundleRegistryImpl;

import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

public class Platform {
  private static BundleRegistry s_bundleRegistry = null;
  private static PlatformAdmin s_admin = null;
  private static PackageAdmin s_packageAdmin;
  private Platform() {
  }
  public static BundleRegistry getBundleRegistry() {
    return s_bundleRegistry;
  }

  /**
   * Package-private, so only code in oracle.ide.osgi can call it; until it runs, every getter
   * returns null, and each call replaces all three references.
   */
  static void initializeBundles(BundleContext context) {
    s_bundleRegistry = new BundleRegistryImpl(context);
    ServiceReference platformAdminRef = context.getServiceReference(PlatformAdmin.class.getName());
    s_admin=  (PlatformAdmin)context.getService(platformAdminRef);
    ServiceReference packageAdminRef = context.getServiceReference(PackageAdmin.class.getName());
    s_packageAdmin = (PackageAdmin)context.getService(packageAdminRef);
  }
  
  public static PlatformAdmin getPlatformAdmin() {
    return s_admin;
  }

  public static PackageAdmin getPackageAdmin() {
    return s_packageAdmin;
  }
}
