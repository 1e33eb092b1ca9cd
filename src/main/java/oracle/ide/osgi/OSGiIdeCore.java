/*
 * Adapts the default IDE core to an OSGi runtime. Most factory methods first look for an
 * implementation supplied by the module system, through ServiceLoader or the NetBeans Lookup. When
 * one is found, they install it as the process-wide instance through its static setter and return
 * it; otherwise they fall back to the superclass default. registerStreamFactory wires bundle URL
 * protocols into the virtual and URL file systems and installs a locator factory. The two nested
 * classes are that factory and the locator wrapper it creates, whose resolved system ids are
 * cached in one map shared by every wrapper.
 */
package oracle.ide.osgi;

import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ide.extension.spi.LocationAdapter;
import javax.ide.extension.spi.LocatorWrapper;
import javax.ide.extension.spi.LocatorWrapperFactory;
import javax.ide.extension.spi.PullManifestParser;
import javax.ide.net.VirtualFileSystem;
import javax.naming.InitialContext;

import oracle.ide.IdeArgs;
import oracle.ide.IdeMainWindow;
import oracle.ide.IdeUIManager;
import oracle.ide.controller.ToolbarManager;
import oracle.ide.docking.DockStation;
import oracle.ide.editor.EditorManager;
import oracle.ide.layout.Layouts;
import oracle.ide.net.IdeWrapperURLStreamHandlerFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.osgi.net.BundleEntryURLFileSystemHelper;
import oracle.ide.osgi.net.BundleVFSHelper;
import oracle.ide.osgi.net.OSGiJarURLFileSystemHelper;
import oracle.ide.osgi.ui.IdeUIManagerOSGiImpl;
import oracle.ideimpl.DefaultIdeCore;
import oracle.ideimpl.extension.GlobalClassLoader;

import org.openide.util.Lookup;

public class OSGiIdeCore extends DefaultIdeCore {
  public OSGiIdeCore(IdeArgs args) {
    super(args);
  }

  /**
   * Returns null in headless mode, so callers must cope with having no UI manager; otherwise the
   * OSGi UI manager singleton is registered globally before it is returned.
   */
  protected IdeUIManager createUIManager(InitialContext ic) {
    if(isHeadless()) {
      return null;
    }
    IdeUIManager uiManager = IdeUIManagerOSGiImpl.getInstance();

    IdeUIManager.setUIManager(uiManager);
    return uiManager;
  }

  @Override
  protected DockStation createDockStation(InitialContext ic) {
    try {
      // Providers are searched through the global extension class loader so that DockStation
      // implementations contributed by bundles are visible; with assertions off, a null loader
      // still falls back to the thread context loader.
      ClassLoader globalCL =
        GlobalClassLoader.INSTANCE.getClassLoader();
      assert(globalCL != null);

      ServiceLoader<DockStation> dockStationLoader =
        (globalCL != null) ? ServiceLoader.load(DockStation.class, globalCL) :
        ServiceLoader.load(DockStation.class);

      Iterator<DockStation> iter = dockStationLoader.iterator();
      // Only the first provider found is used; any further registrations are ignored.
      if (iter.hasNext()) {
        DockStation ds = iter.next();
        DockStation.setDockStation(ds);

        return ds;
      }
    }
    catch (Throwable t) {
      // Any failure, including errors thrown while instantiating a provider, is printed and
      // swallowed so startup continues with the default station.
      t.printStackTrace();
    }

    // fall back to using a default!
    return super.createDockStation(ic);
  }

  @Override
  protected ToolbarManager createToolbarManager(InitialContext ic) {
    try {
      // Unlike the dock station, this uses the thread context class loader, so a provider is found
      // only if that loader can see it.
      ServiceLoader<ToolbarManager> toolbarManagerLoader =
        ServiceLoader.load(ToolbarManager.class);

      Iterator<ToolbarManager> iter = toolbarManagerLoader.iterator();
      if (iter.hasNext()) {
        ToolbarManager tm = iter.next();
        ToolbarManager.setToolbarManager(tm);

        return tm;
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }

    // fall back to using a default!
    return super.createToolbarManager(ic);
  }

  @Override
  protected EditorManager createEditorManager(InitialContext ic) {
    // Resolved through the global Lookup rather than ServiceLoader; a null result means no module
    // registered an editor manager.
    EditorManager em =
      Lookup.getDefault().lookup(EditorManager.class);

    if (em != null) {
      EditorManager.setEditorManager(em);
      return em;
    }

    // fall back to using a default!
    return super.createEditorManager(ic);
  }

  @Override
  protected Layouts createLayouts(InitialContext ic) {
    try {
      ServiceLoader<Layouts> layoutsLoader = ServiceLoader.load(Layouts.class);

      Iterator<Layouts> iter = layoutsLoader.iterator();
      if (iter.hasNext()) {
        Layouts layouts = iter.next();
        Layouts.setLayouts(layouts);

        return layouts;
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }

    // fall back to using a default!
    return super.createLayouts(ic);
  }

  @Override
  protected IdeMainWindow getMainWindow() {
    IdeMainWindow mainWindow = null;
    // The Lookup is skipped entirely in a headless JVM, so there the superclass window is always
    // used.
    if (!GraphicsEnvironment.isHeadless()) {
      mainWindow =
          Lookup.getDefault().lookup(IdeMainWindow.class);
    }

    if (mainWindow == null) {
      mainWindow = super.getMainWindow();
    }

    return mainWindow;
  }

  @Override
  protected IdeMainWindow createMainWindow(InitialContext ic, IdeMainWindow mainWindow) {
    return super.createMainWindow(ic, mainWindow);
  }

  /**
   * Registrations go into static registries, so they affect every later URL and manifest lookup in
   * the process.
   */
  protected final void registerStreamFactory() {
    final VirtualFileSystem vfs = VirtualFileSystem.getVirtualFileSystem();
    vfs.registerHelper("bundleentry", new BundleVFSHelper());
    URLFileSystem.registerHelper("jar", new OSGiJarURLFileSystemHelper());

    // Register my protocol-specialized file system helper implementations
    URLFileSystem.registerHelper("bundleentry", BundleEntryURLFileSystemHelper.INSTANCE);
    // bundleresource URLs share the very helper instance used for bundleentry URLs, so both
    // protocols are handled identically.
    URLFileSystem.registerHelper("bundleresource", BundleEntryURLFileSystemHelper.INSTANCE);
    // From here on the manifest parser wraps its locators through this factory, so reported
    // locations carry platform path names.
    PullManifestParser.setLocatorWrapperFactory(new LocatorWrapperFactoryOSGiImpl());

    // Each ide.* protocol gets its own wrapper factory instance, registered under the prefixed
    // protocol name.
    URLFileSystem.addURLStreamHandlerFactory("ide.file",
                                             new IdeWrapperURLStreamHandlerFactory());
    URLFileSystem.addURLStreamHandlerFactory("ide.http",
                                             new IdeWrapperURLStreamHandlerFactory());
    URLFileSystem.addURLStreamHandlerFactory("ide.https",
                                             new IdeWrapperURLStreamHandlerFactory());
    URLFileSystem.addURLStreamHandlerFactory("ide.jar",
                                             new IdeWrapperURLStreamHandlerFactory());
    URLFileSystem.addURLStreamHandlerFactory("ide.wsjar",
                                             new IdeWrapperURLStreamHandlerFactory());
    URLFileSystem.addURLStreamHandlerFactory("ide.zip",
                                             new IdeWrapperURLStreamHandlerFactory());
  }

  private static class LocatorWrapperFactoryOSGiImpl
    implements LocatorWrapperFactory
  {
    /**
     * Called for each parser locator; the wrapper reads through to the live adapter rather than
     * copying its position.
     */
    public LocatorWrapper wrapLocation(LocationAdapter locator) {
      return new PathResolvingLocatorWrapper(locator);
    }
  }

  private static class PathResolvingLocatorWrapper
    implements LocatorWrapper, LocationAdapter
  {
    /**
     * Static and concurrent so that wrappers on all parsing threads share one mapping from raw
     * system id to platform path; ConcurrentHashMap accepts no null keys or values.
     */
    private static final Map<String, String> _systemIdCache = new ConcurrentHashMap<String, String>();
    private final LocationAdapter m_locationAdapter;
    
    private PathResolvingLocatorWrapper(LocationAdapter loc)
    {
      m_locationAdapter = loc;
    }

    @Override
    public String getSystemId()
    {
      // The adapter's raw system id is read on every call, so wrappers pointing at the same
      // document reuse one conversion; on a miss the id is parsed as a URI, converted once and
      // stored.
      String cachedSystemId = _systemIdCache.get(m_locationAdapter.getSystemId());
      
      // Results of VirtualFileSystem#getPlatformPathName(URI) are cached
      // across all instances.
      if (cachedSystemId == null)
      {
        URI uri = null;
        try
        {
          uri = new URI(m_locationAdapter.getSystemId());
        }
        catch (URISyntaxException e)
        {
          Logger logger = Logger.getLogger(OSGiIdeCore.class.getName());
          logger.log(Level.SEVERE, e.getMessage(), e);
        }

      
        cachedSystemId = VirtualFileSystem.getVirtualFileSystem().getPlatformPathName(uri);
        _systemIdCache.put(m_locationAdapter.getSystemId(), cachedSystemId);
      }
      
      return cachedSystemId;
    }

    @Override
    public int getLineNumber()
    {
      // Position values are passed through unchanged; only the system id is translated.
      return m_locationAdapter.getLineNumber();
    }

    @Override
    public int getColumnNumber()
    {
      return m_locationAdapter.getColumnNumber();
    }

    @Override
    public int getCharacterOffset()
    {
      return m_locationAdapter.getCharacterOffset();
    }

    @Override
    public String getPublicId()
    {
      return m_locationAdapter.getPublicId();
    }

    /**
     * Both copy methods return a new wrapper over the same underlying adapter, so the copy shares
     * that adapter's state rather than holding a separate snapshot of it.
     */
    public LocationAdapter copyMe()
    {
      return createSnapshotCopy();
    }

    public LocatorWrapper createSnapshotCopy()
    {
      return new PathResolvingLocatorWrapper(m_locationAdapter);
    }
  }
}
