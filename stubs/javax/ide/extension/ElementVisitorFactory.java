// Stand-in for the IDE platform, which cannot be had: the source of the visitors of hook
// elements. The stand-in has no hooks, so it names no member.
package javax.ide.extension;

public interface ElementVisitorFactory {
}
