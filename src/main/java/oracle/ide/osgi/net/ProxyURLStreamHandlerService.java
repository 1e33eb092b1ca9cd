/*
 * Exposes a URLStreamHandlerFactory as an OSGi URL stream handler service bound to one protocol.
 * Each openConnection asks the factory anew for a handler and forwards the call only when that
 * handler is an AbstractURLStreamHandler.
 */
package oracle.ide.osgi.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.net.AbstractURLStreamHandler;

import org.osgi.service.url.AbstractURLStreamHandlerService;

/**
 * URLStreamHandler service that will be registered for each protocol
 *
 */
public class ProxyURLStreamHandlerService extends AbstractURLStreamHandlerService {
    private static Logger s_logger = Logger.getLogger(ProxyURLStreamHandlerService.class.getName());
    /**
     * Fixed at construction and passed to the factory on every connection request.
     */
    private final String m_protocol;
    private final URLStreamHandlerFactory m_factory;

    public ProxyURLStreamHandlerService(String protocol, URLStreamHandlerFactory factory) {
        // These checks run only with assertions enabled.
        assert protocol != null;
        assert factory != null;
        
        m_protocol = protocol;
        m_factory = factory;
    }
    
    public URLConnection openConnection(URL u) throws IOException {
        URLStreamHandler urlStreamHandler = m_factory.createURLStreamHandler(m_protocol);
        
        // all AbstractURLStreamHandlers implement the method we need, all other are not supported
        if (urlStreamHandler != null && urlStreamHandler instanceof AbstractURLStreamHandler) {
            // The cast is needed because URLStreamHandler.openConnection is protected;
            // AbstractURLStreamHandler makes it callable from here.
            return ((AbstractURLStreamHandler)urlStreamHandler).openConnection(u);
        } else {
            s_logger.log(Level.SEVERE, "The URLStreamHandler for " + m_protocol + " is not of type " + AbstractURLStreamHandler.class.getName() + ". URL calls for this protocol will not work.");
            // Callers receive a null connection rather than an exception, and the SEVERE message
            // is logged on every such call.
            return null;
        }
    }
}
