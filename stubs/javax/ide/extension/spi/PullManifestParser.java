// Stand-in for the IDE platform, which cannot be had: the reader of extension manifests, on the
// JDK's StAX.
package javax.ide.extension.spi;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.ide.extension.ElementContext;
import javax.ide.extension.ElementStartContext;
import javax.ide.extension.ElementVisitor;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads an extension manifest and hands each element to the visitor registered for it; the root
 * visitor is registered for the &lt;extension&gt; element.
 */
public final class PullManifestParser {
  private static volatile LocatorWrapperFactory s_locatorWrapperFactory;

  private final ElementVisitor m_rootVisitor;

  public PullManifestParser(ElementVisitor rootVisitor) {
    m_rootVisitor = rootVisitor;
  }

  /**
   * Sets the factory that wraps the location of each element read from then on.
   */
  public static void setLocatorWrapperFactory(LocatorWrapperFactory factory) {
    s_locatorWrapperFactory = factory;
  }

  /**
   * Reads the manifest of the given source.
   *
   * @param systemId the URI of the manifest
   * @return the extension that the visitors created, or null when there is none
   */
  public DefaultExtension parse(InputStream in, String systemId, ExtensionSource source)
    throws IOException
  {
    ElementContext document = new ElementContext(source);
    document.registerChildVisitor("extension", m_rootVisitor);
    Deque<ElementContext> open = new ArrayDeque<ElementContext>();
    open.push(document);
    ElementContext root = null;
    try {
      XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(systemId, in);
      while (reader.hasNext()) {
        switch (reader.next()) {
        case XMLStreamConstants.START_ELEMENT:
          Map<String, String> attributes = new HashMap<String, String>();
          for (int i = 0; i < reader.getAttributeCount(); i++) {
            attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
          }
          ElementStartContext context =
            new ElementStartContext(open.peek(), reader.getLocalName(), wrap(reader.getLocation(), systemId), attributes);
          open.push(context);
          if (root == null) {
            root = context;
          }
          if (context.getVisitor() != null) {
            context.getVisitor().start(context);
          }
          break;
        case XMLStreamConstants.CHARACTERS:
        case XMLStreamConstants.CDATA:
          open.peek().appendText(reader.getText());
          break;
        case XMLStreamConstants.END_ELEMENT:
          ElementContext ended = open.pop();
          if (ended.getVisitor() != null) {
            ended.getVisitor().end(ended, ended.getText());
          }
          break;
        default:
        }
      }
    }
    catch (XMLStreamException e) {
      throw new IOException("Failed to read " + systemId, e);
    }
    return root != null ? root.getExtension() : null;
  }

  private static LocatorWrapper wrap(Location location, String systemId) {
    LocatorWrapper snapshot = new LocationSnapshot(location, systemId);
    LocatorWrapperFactory factory = s_locatorWrapperFactory;
    return factory != null ? factory.wrapLocation(snapshot) : snapshot;
  }

  /**
   * The location of an element, kept as it was when the element was read.
   */
  private static final class LocationSnapshot implements LocatorWrapper {
    private final String m_systemId;
    private final String m_publicId;
    private final int m_lineNumber;
    private final int m_columnNumber;
    private final int m_characterOffset;

    private LocationSnapshot(Location location, String systemId) {
      m_systemId = systemId;
      m_publicId = location.getPublicId();
      m_lineNumber = location.getLineNumber();
      m_columnNumber = location.getColumnNumber();
      m_characterOffset = location.getCharacterOffset();
    }

    public String getSystemId() {
      return m_systemId;
    }

    public String getPublicId() {
      return m_publicId;
    }

    public int getLineNumber() {
      return m_lineNumber;
    }

    public int getColumnNumber() {
      return m_columnNumber;
    }

    public int getCharacterOffset() {
      return m_characterOffset;
    }
  }
}
