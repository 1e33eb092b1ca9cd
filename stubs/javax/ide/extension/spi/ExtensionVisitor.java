// Stand-in for the IDE platform, which cannot be had: the visitor of the <extension> element.
package javax.ide.extension.spi;

import javax.ide.extension.ElementStartContext;
import javax.ide.extension.ElementVisitor;

/**
 * Creates the extension that the id attribute of an &lt;extension&gt; element names, from the
 * source being read.
 */
public abstract class ExtensionVisitor extends ElementVisitor {
  public void start(ElementStartContext context) {
    DefaultExtension extension = createExtension(context.getAttributeValue("id"));
    extension.setSource(context.getExtensionSource());
    context.setExtension(extension);
  }

  protected abstract DefaultExtension createExtension(String id);
}
