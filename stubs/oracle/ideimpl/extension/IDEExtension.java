// Stand-in for the IDE platform, which cannot be had: an extension of the IDE.
package oracle.ideimpl.extension;

import javax.ide.extension.spi.DefaultExtension;

public class IDEExtension extends DefaultExtension {
  public IDEExtension(String id) {
    super(id);
  }
}
