/*
 * Builds the IDE's extension sources from the bundles that the platform's bundle registry reports
 * as extensions. A bundle whose state is neither UNINSTALLED nor INSTALLED is wrapped in a
 * BundleJARExtensionSource. Any other bundle is skipped and logged as a severe error.
 */
package oracle.ide.osgi.extension.search;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

import javax.ide.extension.spi.ExtensionSource;

import oracle.ide.osgi.Platform;
import oracle.ide.osgi.extension.BundleJARExtensionSource;
import oracle.ideimpl.extension.ExtensionSearchStrategy;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public class BundleExtensionSearchStrategy extends ExtensionSearchStrategy
{

    private static Logger LOG = Logger.getLogger("oracle.ide.osgi");
    private Collection<ExtensionSource> sources;

    public Collection<ExtensionSource> findExtensionSources()
    {

        // A new list replaces the field on each call, so a collection returned earlier is not
        // changed by later calls.
        sources = new ArrayList<ExtensionSource>();

        Collection<Bundle> bundles = Platform.getBundleRegistry().getExtensions();
        // OSGi bundle states are single bits, so the mask test passes for RESOLVED, STARTING,
        // STOPPING or ACTIVE bundles.
        for (Bundle b : bundles)
        {
            // create extension source only for bundles that are neither uninstalled nor merely installed
            if ((b.getState() & (Bundle.UNINSTALLED | Bundle.INSTALLED)) == 0)
            {
                sources.add(new BundleJARExtensionSource(b));
            } else
            {
                URL manifestURL = null;
                try
                {
                    // FileLocator.resolve turns the bundle-internal entry URL into a resolved URL
                    // for the log message; a missing manifest or an IOException leaves it null,
                    // and the message then omits it.
                    URL manifestOSGiURL = b.getEntry("/META-INF/MANIFEST.MF");
                    // first ask eclipse to resolve the URL
                    manifestURL = manifestOSGiURL != null ? FileLocator.resolve(manifestOSGiURL) : null;
                } catch (IOException e)
                {
                    // continue on
                }
                LOG.severe("Extension " + b.getSymbolicName() + " did not resolve properly and will not be loaded by the IDE. "
                        + "See its manifest file " + (manifestURL != null ? manifestURL + " " : "") + " or run with the OSGi console (-console option) to troubleshoot the problem further");
            }
        }
        return sources;
    }
}
