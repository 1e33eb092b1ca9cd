// Stand-in for the IDE platform, which cannot be had: the context of an element at its start tag.
package javax.ide.extension;

import java.util.Map;

import javax.ide.extension.spi.LocatorWrapper;

/**
 * An element context that also holds the attributes of the element.
 */
public class ElementStartContext extends ElementContext {
  private final Map<String, String> m_attributes;

  public ElementStartContext(ElementContext parent, String elementName, LocatorWrapper location,
                             Map<String, String> attributes) {
    super(parent, elementName, location);
    m_attributes = attributes;
  }

  /**
   * @return the value of the attribute, or null when the element has none of that name
   */
  public String getAttributeValue(String name) {
    return m_attributes.get(name);
  }
}
