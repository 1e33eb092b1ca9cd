// Stand-in for the IDE platform, which cannot be had: a way to find the sources of extensions.
package oracle.ideimpl.extension;

import java.util.Collection;

import javax.ide.extension.spi.ExtensionSource;

public abstract class ExtensionSearchStrategy {
  public abstract Collection<ExtensionSource> findExtensionSources();
}
