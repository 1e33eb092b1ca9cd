// Stand-in for the IDE platform, which cannot be had: the IDE's core and its start-up. The
// stand-in's parts draw nothing.
package oracle.ideimpl;

import java.awt.GraphicsEnvironment;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.ide.ExtensionRegistry;
import oracle.ide.IdeArgs;
import oracle.ide.IdeMainWindow;
import oracle.ide.IdeUIManager;
import oracle.ide.controller.ToolbarManager;
import oracle.ide.docking.DockStation;
import oracle.ide.editor.EditorManager;
import oracle.ide.layout.Layouts;
import oracle.ideimpl.extension.ExtensionManagerImpl;

/**
 * Starts the IDE: registers its URL handling, initializes the extension manager, then creates each
 * part and logs the class it got.
 */
public class DefaultIdeCore {
  private static final Logger LOG = Logger.getLogger(DefaultIdeCore.class.getName());

  /**
   * The stand-in reads no option of the command line.
   */
  public DefaultIdeCore(IdeArgs args) {
  }

  public void startup() throws NamingException {
    registerStreamFactory();
    ((ExtensionManagerImpl)ExtensionRegistry.getExtensionRegistry()).startup();
    InitialContext ic = new InitialContext();
    IdeUIManager uiManager = createUIManager(ic);
    if (uiManager != null) {
      uiManager.initialize();
    }
    logPart("UI manager", uiManager);
    logPart("dock station", createDockStation(ic));
    logPart("toolbar manager", createToolbarManager(ic));
    logPart("editor manager", createEditorManager(ic));
    logPart("layouts", createLayouts(ic));
    logPart("main window", createMainWindow(ic, getMainWindow()));
  }

  private static void logPart(String part, Object value) {
    LOG.info("IDE " + part + ": " + (value != null ? value.getClass().getName() : "none"));
  }

  /**
   * Registers the IDE's URL handling. The stand-in has none of its own.
   */
  protected void registerStreamFactory() {
  }

  protected boolean isHeadless() {
    return GraphicsEnvironment.isHeadless();
  }

  protected IdeUIManager createUIManager(InitialContext ic) {
    if (isHeadless()) {
      return null;
    }
    IdeUIManager uiManager = new IdeUIManagerImpl();
    IdeUIManager.setUIManager(uiManager);
    return uiManager;
  }

  protected DockStation createDockStation(InitialContext ic) {
    DockStation dockStation = new DockStation();
    DockStation.setDockStation(dockStation);
    return dockStation;
  }

  protected ToolbarManager createToolbarManager(InitialContext ic) {
    ToolbarManager toolbarManager = new ToolbarManager();
    ToolbarManager.setToolbarManager(toolbarManager);
    return toolbarManager;
  }

  protected EditorManager createEditorManager(InitialContext ic) {
    EditorManager editorManager = new EditorManager();
    EditorManager.setEditorManager(editorManager);
    return editorManager;
  }

  protected Layouts createLayouts(InitialContext ic) {
    Layouts layouts = new Layouts();
    Layouts.setLayouts(layouts);
    return layouts;
  }

  protected IdeMainWindow getMainWindow() {
    return new IdeMainWindow();
  }

  /**
   * Makes the given window the IDE's main window. The stand-in shows no window.
   */
  protected IdeMainWindow createMainWindow(InitialContext ic, IdeMainWindow mainWindow) {
    return mainWindow;
  }
}
