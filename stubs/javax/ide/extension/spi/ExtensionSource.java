// Stand-in for the IDE platform, which cannot be had: where an extension and its manifest come from.
package javax.ide.extension.spi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.ide.extension.Extension;

/**
 * The source of an extension: its location, its manifest and the paths it names.
 */
public interface ExtensionSource {
  public URI getURI();

  public URI getClasspathEntry();

  /**
   * @return the URI of the extension's manifest
   */
  public URI getManifestURI();

  /**
   * @return the URI of a path that the extension's manifest names
   */
  public URI resolvePath(Extension extension, String path);

  /**
   * @return the content of the manifest
   */
  public InputStream getInputStream() throws IOException;

  public String getName();
}
