// Stand-in for the IDE platform, which cannot be had: the visitor of manifest elements.
package javax.ide.extension;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ide.extension.spi.LocatorWrapper;

/**
 * Visits the elements of an extension manifest that it is registered for.
 */
public abstract class ElementVisitor {
  private static final Logger LOG = Logger.getLogger(ElementVisitor.class.getName());

  /**
   * Gives the resource bundles that manifest strings of the form ${KEY} are read from.
   */
  public interface ResourceBundleProvider {
    public ResourceBundle getResourceBundle(String baseName, Locale locale, ClassLoader loader);
  }

  private static volatile ResourceBundleProvider s_resourceBundleProvider =
    new ResourceBundleProvider() {
      public ResourceBundle getResourceBundle(String baseName, Locale locale, ClassLoader loader) {
        return ResourceBundle.getBundle(baseName, locale, loader);
      }
    };

  /**
   * Hands over the provider of the resource bundles of manifest strings.
   */
  public static void setResourceBundleProvider(ResourceBundleProvider provider) {
    s_resourceBundleProvider = provider;
  }

  /**
   * Called at the start tag of the element.
   */
  public void start(ElementStartContext context) {
  }

  /**
   * Called at the end tag of the element, with its text.
   */
  public void end(ElementContext context, String text) {
  }

  /**
   * Logs the message, naming the manifest and line of the element.
   */
  public void log(ElementContext context, Level level, String message) {
    LocatorWrapper location = context.getLocation();
    LOG.log(level, location.getSystemId() + ":" + location.getLineNumber() + ":" + message);
  }

  /**
   * Reads a manifest string: ${KEY} is the string of that key in the resource bundle of the given
   * base name, loaded by the given class loader; any other text stands for itself.
   */
  protected String resolveString(String text, String resourceBundleName, ClassLoader loader) {
    if (resourceBundleName == null || !text.startsWith("${") || !text.endsWith("}")) {
      return text;
    }
    return s_resourceBundleProvider.getResourceBundle(resourceBundleName, Locale.getDefault(), loader)
      .getString(text.substring(2, text.length() - 1));
  }
}
