/*
 * Provides a singleton UI manager whose theme lookup first searches for a bundle found by the
 * theme name and builds the theme from that bundle's META-INF/theme.properties, with a class
 * loader keyed by the bundle's symbolic name. A missing bundle or entry defers to the superclass,
 * while a read failure logs and yields null.
 */
package oracle.ide.osgi.ui;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;

import oracle.ide.ExtensionRegistry;
import oracle.ide.osgi.Platform;
import oracle.ide.osgi.extension.internal.ClassLoaderProxy;
import oracle.ideimpl.IdeUIManagerImpl;
import oracle.javatools.ui.themes.Theme;

import org.osgi.framework.Bundle;

/**
 * An OSGi-savvy subclass of IdeUIManagerImpl. 
 */
public class IdeUIManagerOSGiImpl extends IdeUIManagerImpl {
    /**
     * Created lazily by getInstance, which also guards it.
     */
    private static IdeUIManagerImpl INSTANCE = null;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private IdeUIManagerOSGiImpl() {
        super();
    }
    
    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static final synchronized IdeUIManagerImpl getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new IdeUIManagerOSGiImpl();
        }
        
        return INSTANCE;
    }


    /** Find a theme defined in an OSGi bundle */
    @Override 
    protected Theme getTheme(String themeName) {
        Bundle themeBundle = Platform.getBundleRegistry().findBundle(themeName);
        if (themeBundle == null) {
            return super.getTheme(themeName);
        }
        
        // A theme bundle carries its settings in META-INF/theme.properties; a bundle without them
        // is no theme, and the superclass lookup applies.
        URL themeProperties = themeBundle.getEntry("META-INF/theme.properties");
        if (themeProperties == null) {
            return super.getTheme(themeName);
        }
        
        // try-with-resources closes the stream even when loading fails.
        try (BufferedInputStream bis =
                 new BufferedInputStream(themeProperties.openStream())) {
            
            Properties p = new Properties();
            p.load(bis);
            Theme result = new Theme(p);
            ClassLoader loader = ClassLoaderProxy.findOrCreateLoader(themeBundle.getSymbolicName());
            result.setClassLoader(loader);
            // The id is the requested theme name, not the bundle's symbolic name.
            result.setId(themeName);
            return result;           
        } catch (IOException e) {
            ExtensionRegistry.getExtensionRegistry().getLogger().log
                (Level.SEVERE, "Failed to load theme " + themeProperties, e);
            
            // Unlike the missing-bundle and missing-entry cases, a read failure does not fall back
            // to the superclass.
            return null;
        }
    }
}
