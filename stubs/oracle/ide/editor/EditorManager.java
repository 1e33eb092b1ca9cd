// Stand-in for the IDE platform, which cannot be had: the IDE's editors. The stand-in draws nothing.
package oracle.ide.editor;

/**
 * Registered globally; a provider may subclass it.
 */
public class EditorManager {
  private static volatile EditorManager s_editorManager;

  public static EditorManager getEditorManager() {
    return s_editorManager;
  }

  public static void setEditorManager(EditorManager editorManager) {
    s_editorManager = editorManager;
  }
}
