package oracle.ide.osgi.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import oracle.ide.net.JarURLFileSystemHelper;
import oracle.ide.osgi.Platform;
import oracle.ide.osgi.util.BundleUtil;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

/**
 * A URLFileSystemHandler for jar: schemes that is OSGi aware
 * 
 */
public class OSGiJarURLFileSystemHelper extends JarURLFileSystemHelper {

    private static final String JAR_SEPARATOR = "!/";
    private static final String BUNDLEENTRY_PREFIX = "bundleentry:";

    @Override
    public boolean exists(URL url) {
        String path = url.getPath();
        int bundleId = BundleUtil.extractBundleIdFromJarURL(url);
        if(bundleId == -1) {
            return super.exists(url);       
        }
        Bundle bundle = Platform.getBundleRegistry().getBundle(bundleId);
        // Existence is decided by the bundle's own entry table, not by a file on disk.
        return bundle.getEntry(toRelative(path)) != null;
    }

    private static String toRelative(String path) {
        int indexOfJarSeparator = path.indexOf(JAR_SEPARATOR);
        if (indexOfJarSeparator != -1) {
            return path.substring(indexOfJarSeparator + JAR_SEPARATOR.length());
        }
        return null;
    }

    @Override
    public InputStream openInputStream(URL url) throws IOException {
        // Opens the URL FileLocator maps to, or the given URL when find returns null.
        URL unOSGifiedURL = FileLocator.find(url);
        return super.openInputStream((unOSGifiedURL != null) ? unOSGifiedURL : url);
    }
 
    /**
     * Gets the path to the jar archive entry from the URL
     * If the bundle is jarred, and the url to find a file
     * entry is packaged using the bundle entry protocol then
     * convert to the proper jar: URL
     */
    @Override
    public String getPlatformPathName (URL url) {

        URL mappedURL = url;
        
        String contentURL = url.toString();
        
        int bundleId = BundleUtil.extractBundleIdFromJarURL(url);
        int indexOfJarSeparator = contentURL.indexOf(JAR_SEPARATOR);
        int indexOfBundleEntry  = contentURL.indexOf(BUNDLEENTRY_PREFIX);
        
        // if it's an "OSGified" jar URL in the sense we extensions use
        // the bundleentry protocol and a bundle id to encode the
        // bundle path with the bundle's entry url as: 
        //
        //   jar: + bundleentry: + bundleid + .fwk + !/ + contentURL
        //
        // create a proper content URL:
        //
        //   jar:file: + bundlePath + !/ + contentURL
        //
        if(
          /* bundleId is -1, or the INDEX of ! is not greater than the INDEX of BUNDLEENTRY,
           * or BUNDLEENTRY is not present */
             (bundleId == -1) ||
             (indexOfJarSeparator < indexOfBundleEntry) ||
             (indexOfBundleEntry == -1)  
          ) {
        
          return super.getPlatformPathName(mappedURL);
            
        }
        

        // Reached only for a numeric bundle id whose "bundleentry:" appears before "!/".
        Bundle bundle = Platform.getBundleRegistry().getBundle(bundleId);
      
        try {
        
            File bundleFile = FileLocator.getBundleFile(bundle);
            String bundlePath = bundleFile.getPath();
            
            StringBuffer buffer = new StringBuffer(contentURL);
            buffer.replace(indexOfBundleEntry, indexOfJarSeparator, "file:" + bundlePath);
            
            mappedURL = new URL (buffer.toString());
                    
        } catch (IOException e){
        
            // On failure mappedURL is still the original URL, so the superclass receives it
            // unchanged.
            e.printStackTrace();
        
        }
        
        return super.getPlatformPathName(mappedURL);
    }
}
