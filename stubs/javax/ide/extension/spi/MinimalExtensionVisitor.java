// Stand-in for the IDE platform, which cannot be had: the visitor that reads the least of a
// manifest that the IDE needs at start-up.
package javax.ide.extension.spi;

import javax.ide.extension.ElementContext;
import javax.ide.extension.ElementStartContext;
import javax.ide.extension.ElementVisitor;
import javax.ide.extension.Extension;

/**
 * Reads the id and the name of an extension. A name of the form ${KEY} is read from the resource
 * bundle that the rsbundle attribute of the &lt;extension&gt; element names.
 */
public class MinimalExtensionVisitor extends ExtensionVisitor {
  /**
   * An extension read by a minimal visitor.
   */
  public static class MinimalExtension extends DefaultExtension {
    public MinimalExtension(MinimalExtensionVisitor visitor, String id) {
      super(id);
    }
  }

  public void start(ElementStartContext context) {
    super.start(context);
    final DefaultExtension extension = context.getExtension();
    final String resourceBundleName = context.getAttributeValue("rsbundle");
    context.registerChildVisitor("name", new ElementVisitor() {
      public void end(ElementContext nameContext, String text) {
        extension.setName(resolveString(text.trim(), resourceBundleName, getClassLoader(extension)));
      }
    });
  }

  protected DefaultExtension createExtension(String id) {
    return new MinimalExtension(this, id);
  }

  /**
   * @return the class loader that the extension's resource bundles are loaded by
   */
  protected ClassLoader getClassLoader(Extension extension) {
    return MinimalExtensionVisitor.class.getClassLoader();
  }
}
