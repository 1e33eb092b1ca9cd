// Stand-in for the IDE platform, which cannot be had: the IDE's main window. The stand-in shows
// no window.
package oracle.ide;

public class IdeMainWindow {
}
