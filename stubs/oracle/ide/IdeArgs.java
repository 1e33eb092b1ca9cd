// Stand-in for the IDE platform, which cannot be had: the IDE's command line. The stand-in reads
// no option from it.
package oracle.ide;

public class IdeArgs {
}
