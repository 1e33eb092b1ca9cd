package oracle.ide.osgi.net;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.ide.net.VirtualFileSystemHelper;

import oracle.ide.osgi.Platform;
import oracle.ide.osgi.util.BundleUtil;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

/**
 * VirtualFileSystemHelper for VFS in bundles. Since we know all the information
 * is in the bundle, we can always assume that the VFS exists.
 */
public class BundleVFSHelper extends VirtualFileSystemHelper {
    /**
     * Unconditionally return <code>true</code>.
     *
     * @param uri the URI to test for existence
     * @return <code>true</code>
     */
    public boolean exists(URI uri) {
      return true;
    }

    /**
     * Returns the platform path name for the URI. If the URI host names a
     * bundle id (<code>&lt;id&gt;.fwk</code>), the path is built from the
     * bundle file and the URI path; otherwise the superclass result is returned.
     *
     * @param uri A URI that identifies a resource that can be represented as a JAR URL.
     * @return the platform path name for this URI
     */
     @Override
     public String getPlatformPathName(URI uri){
      
         // -1 means the host is not of the form <id>.fwk or the id is not an integer.
         int bundleId = BundleUtil.extractBundleIdFromURI(uri);
         if (bundleId != -1) { // the uri host is <id>.fwk
          
             Bundle bundle = Platform.getBundleRegistry().getBundle(bundleId);
                 
             try {
            
                 File file = FileLocator.getBundleFile(bundle);
                 
                 // Backslashes become slashes so a Windows path forms a valid URL path.
                 String absPath = file.getAbsolutePath().replace('\\', '/');
            
                 // With bundle file C:\b\x.jar and URI path /a/b.txt this yields
                 // "jar:/file:C:/b/x.jar!/a/b.txt".
                 return "jar:/file:" + absPath + "!" + uri.getPath();

             } catch (IOException e){
            
                 // On IOException control falls through to the superclass result.
                 e.printStackTrace();
            
             }
          
         }

         return super.getPlatformPathName(uri);
      }
}
