/*
 * Presents an OSGi bundle as an extension source. URIs for the bundle root and for its
 * META-INF/extension.xml manifest are computed lazily from bundle entries and cached, and
 * getInputStream opens the manifest once that URI is known. resolvePath maps paths declared by an
 * extension to URIs, trying the local file system, the bundle's contents and the directory holding
 * the bundle file in turn.
 */
package oracle.ide.osgi.extension;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ide.extension.Extension;
import javax.ide.extension.spi.ExtensionSource;
import javax.ide.net.URIFactory;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public class BundleJARExtensionSource implements ExtensionSource {
  private static final Logger LOGGER =
    Logger.getLogger(BundleJARExtensionSource.class.getName());

  private static final String MANIFEST_ENTRY ="META-INF/extension.xml";

  private final Bundle m_bundle;
  /**
   * Set on the first successful getURI call; it stays null, and the lookup is retried, if the
   * bundle has no root entry.
   */
  private URI m_jarURI = null;
  private URI m_manifestURI;

  public BundleJARExtensionSource(Bundle bundle) {
    assert (bundle != null);
    m_bundle = bundle;
  }

  public final URI getURI() {
    if(m_jarURI == null) {
      try {
        URL rootFolder = m_bundle.getEntry("/");
        if(rootFolder != null) {
          m_jarURI = rootFolder.toURI();
        }
      }
      catch (URISyntaxException e) {
        LOGGER.log(Level.SEVERE, "Failed to convert " + getName() + " to URI", e);
      }        
    }

    return m_jarURI;
  }

  /**
   * Returns the cached root URI without computing it, so it is null until getURI has succeeded.
   */
  public final URI getClasspathEntry() {
    return m_jarURI;
  }

  public URI getManifestURI() {

    // A missing manifest is logged on every call, because the field stays null and the lookup
    // repeats.
    if (m_manifestURI == null) {
      try {
        URL manifestURL = m_bundle.getEntry(MANIFEST_ENTRY);
        if (manifestURL != null) {
          m_manifestURI = manifestURL.toURI();
        } else {
          LOGGER.log(Level.SEVERE, getName() + " did not contain a manifest entry, " + MANIFEST_ENTRY);
        }
      }
      catch (URISyntaxException e) {
        LOGGER.log(Level.SEVERE, getName() + " did not contain a valid manifest entry, " + MANIFEST_ENTRY, e);

      }
      return m_manifestURI;
    }

    return m_manifestURI;
  }

  /**
   * An existing absolute file wins; a path starting with .. is resolved against the bundle file's
   * directory, so ../lib/a.jar for a bundle at /ext/b.jar is built from /ext and ../lib/a.jar;
   * otherwise a bundle entry is tried, then that directory again.
   */
  public URI resolvePath(Extension extension, String path) {
    // try absolute file
    File f = new File(path);
    if (f.isAbsolute() && f.exists()) {
      return URIFactory.newFileURI(f);
    }
    
    if (path.startsWith("..")) {
      
      // resolve the path relative to the directory containing the bundle file
      File bundleFile = null;
      try {
        bundleFile = FileLocator.getBundleFile(m_bundle);
        // The parent path is a plain file path, not a URL, so it is not decoded.
        return getURI(bundleFile.getParent(), path);
      }
      catch (IOException ioe) {
        // If the bundle file cannot be located, the .. path falls through to the entry and
        // directory lookups below.
        LOGGER.log(Level.SEVERE, path + " was not found in bundle " + m_bundle.getSymbolicName(), ioe);
      }

    }

    try {
      URL resourceUrl = m_bundle.getEntry(path);
      if (resourceUrl != null) {
        return resourceUrl.toURI();
      }
    }
    catch (URISyntaxException e) {
            LOGGER.log(Level.WARNING, path + " was not a valid path within " + getName() + " extension " + extension.getID(), e);
    }
    // the default: try to resolve it within the current directory
    // (the directory containing the JAR)
    try {
      File file = FileLocator.getBundleFile(m_bundle);
      // Without a bundle file there is no directory to resolve against, so null is returned.
      if(file == null) {
        return null;
      }
      return getURI(file.getParent(), path);
    }
    catch (IOException e) {
      e.printStackTrace();
      return null;
    }      
  }

  private static URI getURI(String parent, String path) {
    URI parentURI = URIFactory.newFileURI(parent);
    return URIFactory.newURI(parentURI, path);
  }

  public InputStream getInputStream()
    throws IOException
  {
    // Works only after getManifestURI has found the manifest; before that, or when the manifest is
    // absent, null is returned instead of a stream.
    if(m_manifestURI != null) {
      return m_manifestURI.toURL().openStream();
    }
    return null;
  }

  public String toString() {
    return getName();
  }

  public String getName() {
    return m_bundle.getSymbolicName();
  }

  public final Bundle getBundle() {
    return m_bundle;
  }

}
