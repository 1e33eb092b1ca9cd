// Stand-in for the IDE platform, which cannot be had: what a visitor knows of the manifest
// element it visits.
package javax.ide.extension;

import java.util.HashMap;
import java.util.Map;

import javax.ide.extension.spi.DefaultExtension;
import javax.ide.extension.spi.ExtensionSource;
import javax.ide.extension.spi.LocatorWrapper;

/**
 * The context of one element of an extension manifest: its location, the extension it
 * belongs to, and the visitors registered for its child elements. Child contexts see what their
 * ancestors hold.
 */
public class ElementContext {
  private final ElementContext m_parent;
  private final LocatorWrapper m_location;
  private final ExtensionSource m_source;
  private final ElementVisitor m_visitor;
  private final Map<String, ElementVisitor> m_childVisitors = new HashMap<String, ElementVisitor>();
  private final StringBuilder m_text = new StringBuilder();
  private DefaultExtension m_extension;

  /**
   * The context of the manifest document itself, of the given source.
   */
  public ElementContext(ExtensionSource source) {
    this(null, null, null, source);
  }

  /**
   * The context of a child element; its visitor is the one its ancestors registered for its name.
   */
  public ElementContext(ElementContext parent, String elementName, LocatorWrapper location) {
    this(parent, elementName, location, parent.getExtensionSource());
  }

  private ElementContext(ElementContext parent, String elementName, LocatorWrapper location,
                         ExtensionSource source) {
    m_parent = parent;
    m_location = location;
    m_source = source;
    m_visitor = parent != null ? parent.findChildVisitor(elementName) : null;
  }

  /**
   * @return the location of the element in its manifest
   */
  public LocatorWrapper getLocation() {
    return m_location;
  }

  public ExtensionSource getExtensionSource() {
    return m_source;
  }

  /**
   * @return the visitor of this element, or null when nobody registered one
   */
  public ElementVisitor getVisitor() {
    return m_visitor;
  }

  /**
   * @return the extension that this element or one of its ancestors belongs to
   */
  public DefaultExtension getExtension() {
    if (m_extension == null && m_parent != null) {
      return m_parent.getExtension();
    }
    return m_extension;
  }

  public void setExtension(DefaultExtension extension) {
    m_extension = extension;
  }

  /**
   * Registers the visitor of the child elements of the given name, at any depth below this one.
   * A null visitor leaves them unvisited.
   */
  public void registerChildVisitor(String elementName, ElementVisitor visitor) {
    m_childVisitors.put(elementName, visitor);
  }

  private ElementVisitor findChildVisitor(String elementName) {
    if (m_childVisitors.containsKey(elementName) || m_parent == null) {
      return m_childVisitors.get(elementName);
    }
    return m_parent.findChildVisitor(elementName);
  }

  public void appendText(String text) {
    m_text.append(text);
  }

  /**
   * @return the text of the element read so far
   */
  public String getText() {
    return m_text.toString();
  }
}
