package oracle.ide.osgi.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import oracle.ide.osgi.Platform;
import oracle.ide.osgi.extension.BundleRegistry;

import org.osgi.framework.Bundle;

/**
 * A bundle's classspace analyzer, which includes super-bundles in surveying what jar
 * files (or other) resources are loaded by the bundle. A classspace is a key aspect of
 * a class loader, and a class loader is a fundamental concept in the JVM responsible
 * for loading classes. The performance and integrity of the classspace of a bundle is
 * a good aspect to diagnose.
 */
public class Diagnostics {

    /**
     * The checks this utility distinguishes. duplicatedJars concerns repeats within one bundle's
     * Bundle-ClassPath. consistentClassSpace concerns a jar reached over several Require-Bundle
     * paths.
     */
    enum VerifyType {
        /** Checks that classpath manipulated via Bundle-ClassPath does not manifest jars multiple times into the classpath. */
        duplicatedJars,
        /** Checks that across all bundle depenencies, a given jar is not glanced upon multiple times. */
        consistentClassSpace;
    }

    /**
     * A finding of one of the checks, rendered for a human through displayString().
     */
    public interface Violation {
        public String displayString();
    }

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private Diagnostics() {

    }

    /**
     * A jar that the analyzed bundle can reach through more than one chain of required bundles.
     * paths holds one chain per route, each starting at the analyzed bundle.
     */
    public static class ClassSpacePathViolation implements Violation {


        private final File dupedFile;
        private final Bundle bundle;
        private final List<List<Bundle>> paths;

        ClassSpacePathViolation(Bundle bundle, File dupedFile, List<List<Bundle>> paths) {
            this.bundle = bundle;
            this.dupedFile = dupedFile;
            this.paths = paths;
        }

        public String displayString() {
            StringBuilder result = new StringBuilder();
            result.append("Bundle " + bundle + " can load jar " + dupedFile +
                    " in its class space potentially more than once: \n");
            // Paths are numbered from 1. Each path is printed with its bundles joined by " > " and
            // the jar at the end. For example, the path [A, B] prints as "Path 1: A > B > x.jar".
            for (int i = 0; i < paths.size(); i++) {
                result.append("Path ").append(i + 1).append(": ");
                List<Bundle> path = paths.get(i);
                for (Bundle b : path) {
                    result.append(b).append(" > ");
                }
                result.append(dupedFile).append("\n");
            }
            return result.toString();
        }
    }

    public static class JarMissingViolation implements Violation {
        private final File missingFile;
        private final Bundle bundle;

        public JarMissingViolation(File missingFile, Bundle bundle) {
            this.missingFile = missingFile;
            this.bundle = bundle;
        }

        public String displayString() {
            return "Bundle " + bundle + " referenced a file that was missing on disk: " + missingFile + " ";
        }

        /**
         * Returns the missingFile.
         * @return File
         */
        public File getMissingFile() {
            return missingFile;
        }

        /**
         * Returns the bundle.
         * @return Bundle
         */
        public Bundle getBundle() {
            return bundle;
        }

        public String toString() {
            return displayString();
        }
    }

    /**
     * A single bundle whose Bundle-ClassPath names the same expanded jar more than once.
     */
    public static class RedundancyViolation implements Violation {

        private final File duplicatedFile;
        private final Bundle bundle;

        RedundancyViolation(File duplicatedFile, Bundle bundle) {
            this.duplicatedFile = duplicatedFile;
            this.bundle = bundle;
        }

        public String toString() {
            return displayString();
        }

        public String displayString() {
            return "Jars " + duplicatedFile.toString() + " is listed in bundle " + bundle + " more than once.";
        }
    }

    /**
     * subsetBundle's external jars are all also on the class path of each of the supersetBundles,
     * and none of those bundles requires subsetBundle.
     */
    public static class SupersetViolation implements Violation {
        private final Collection<File> duplicatedFiles;
        private final Bundle subsetBundle;
        private final Collection<Bundle> supersetBundles;

        SupersetViolation(Collection<File> duplicatedFiles, Bundle subsetBundle, Collection<Bundle> supersetBundles) {
            this.duplicatedFiles = duplicatedFiles;
            this.subsetBundle = subsetBundle;
            this.supersetBundles = supersetBundles;
        }

        /**
         * Returns the duplicatedFiles.
         * @return Collection
         */
        public Collection<File> getDuplicatedFiles() {
            return duplicatedFiles;
        }


        /**
         * Returns the subsetBundle.
         * @return Bundle
         */
        public Bundle getSubsetBundle() {
            return subsetBundle;
        }

        /**
         * Returns the supersetBundles.
         * @return Collection
         */
        public Collection<Bundle> getSupersetBundles() {
            return supersetBundles;
        }

        public String toString() {
            return displayString();
        }

        /*
         * @see oracle.ide.osgi.util.Diagnostics.Violation#displayString()
         */
        public String displayString() {
            return "Bundle classpath of " + subsetBundle + " contained jar" + (duplicatedFiles.size() > 1 ? "s" : "") +
                    " : " + duplicatedFiles + ". The following bundles contained these jars also on the bundle classpath, " +
                    supersetBundles + ", except they contained other jars too. These latter bundles should depend on " +
                    subsetBundle + " instead, and optionaly remove the jars from their own bundle classpath, so the jar gets classloaded just once, by the smaller, 'subset' bundle.";
        }
    }

    /**
     * Two bundles share jars on their class paths, and neither lists the other in Require-Bundle.
     */
    public static class IntersectingBCPViolation implements Violation {

        private final Collection<File> duplicatedFiles;
        private final Bundle bundleA;
        private final Bundle bundleB;
        private final int indexA;
        private final int indexB;

        IntersectingBCPViolation(Collection<File> duplicatedFiles, Bundle bundleA, Bundle bundleB, int indexA, int indexB) {
            this.duplicatedFiles = duplicatedFiles;
            this.bundleA = bundleA;
            this.bundleB = bundleB;
            this.indexA = indexA;
            this.indexB = indexB;
        }

        public String toString() {
            return displayString();
        }


        public String displayString() {
            // When the indices differ, the bundle with the higher bucket index is printed first.
            // For example, indexA 3 and indexB 1 gives "A > B". With equal indices that part is
            // left out.
            return "Bundle classpath of " + bundleA + " with bucket index " + indexA + " and " + bundleB +
                    " with bucket index " + indexB +
                    " contained jar" + (duplicatedFiles.size() > 1 ? "s" : "") +
                    " : " + duplicatedFiles + ". These jars will be loaded twice on the classpath. High bucket index means lower module coupling within the bundle, so one option is to make the module with the higher BI depend on the one with the lower BI" + (indexA != indexB ? ": " + (indexA > indexB ? bundleA + " > " + bundleB : bundleB + " > " + bundleA) : "") + ". If the bucket indices are about equal or neither of the two is more modular than the other, consider splitting the intersection out into its own bundle.";
        }

    }

    /**
     * Only bundles that have a Require-Bundle header get a key. A bundle whose names all fail to
     * resolve maps to an empty list. Each comma-separated piece is looked up exactly as written,
     * and pieces that findBundle cannot resolve are dropped.
     */
    private static Map<Bundle, ArrayList<Bundle>> requireBundleMap() {

        // Map bundle to all bundles it specifies as required
        Map<Bundle, ArrayList<Bundle>> requireBundleMap = new HashMap<Bundle, ArrayList<Bundle>>();
        BundleRegistry registry = Platform.getBundleRegistry();
        for (Bundle nextBundle : registry.getBundles()) {
            String reqBundles =
                nextBundle.getHeaders().get("Require-Bundle");
            if (reqBundles == null) {
                continue;
            }
            if (!requireBundleMap.containsKey(nextBundle)) {
                requireBundleMap.put(nextBundle, new ArrayList<Bundle>());
            }
            String[] rqBndls = reqBundles.split(",");
            for (String rqBndlName : rqBndls) {
                Bundle rqBndl = registry.findBundle(rqBndlName);
                if (rqBndl != null) {
                    requireBundleMap.get(nextBundle).add(rqBndl);
                }
            }
        }
        return requireBundleMap;
    }

    /**
     * Expands each "external:$prop$rest" entry by substituting the value of system property prop.
     * For example, "external:$a.home$/lib/x.jar" with a.home=/opt becomes /opt/lib/x.jar. Entries
     * whose property is unset are skipped. A bundle with no expanded entry gets no key. Repeated
     * entries stay in the list.
     */
    private static Map<Bundle, Collection<File>> bundleClassPathMap() {
        Map<Bundle, Collection<File>> bundle2Jars =
            new HashMap<Bundle, Collection<File>>();

        BundleRegistry registry = Platform.getBundleRegistry();
        for (Bundle bundle : registry.getBundles()) {
            String bundleClassPath =
                bundle.getHeaders().get("Bundle-ClassPath");

            // bundle has no external entries on its classpath; moving on
            if (bundleClassPath == null || !bundleClassPath.contains("external:$")) {
                continue;
            }

            String[] bcps = bundleClassPath.split(",");
            for (String bcp : bcps) {
                // an entry referring to a system property
                if (!".".equals(bcp) && bcp.startsWith("external:$")) {
                    // (external:$) is (10) characters
                    int lastDollarSignIndex = bcp.lastIndexOf("$");
                    // The property name runs from just after the prefix to the last '$' of the
                    // entry.
                    String sysProp =
                        bcp.substring("external:$".length(), lastDollarSignIndex);
                    String propValue = System.getProperty(sysProp);
                    if (propValue != null) {
                        File expandedBCP =
                            new File(bcp.replace("external:$" + sysProp +
                                                 "$", propValue));
                        if (!bundle2Jars.containsKey(bundle)) {
                            bundle2Jars.put(bundle, new ArrayList<File>());
                        }
                        bundle2Jars.get(bundle).add(expandedBCP);
                    }
                }
            }
        }
        return bundle2Jars;
    }

    private static class BundleAndPathPair {
        private final Bundle bundle;
        private final List<Bundle> path;

        BundleAndPathPair(Bundle bundle, List<Bundle> path) {
            this.bundle = bundle;
            this.path = path;
        }
    }

    /**
     * Checks if any jar can be reached in the class space of the given bundle over more than
     * one path of required bundles.
     * @param bundle The bundle to check
     * @return the violations found, one per jar reachable over multiple paths
     */
    public static List<Violation> verifyClassSpace(Bundle bundle) {
        // Walks the Require-Bundle graph depth first from bundle. Each stack item carries the path
        // of bundles from the root to it.
        ArrayList<Violation> violators = new ArrayList<Violation>();

        // Map bundle to all bundles it specifies as required
        Map<Bundle, ArrayList<Bundle>> requireBundleMap = requireBundleMap();
        Map<Bundle, Collection<File>> bundleClasspathMap =
            bundleClassPathMap();

        // Map all Jars on the classpath of a Bundle, to a collection of paths on which those jars can be glanced upon. So it can be more than one!
        Map<File, List<List<Bundle>>> jar2PathsToReachIt =
            new HashMap<File, List<List<Bundle>>>();

        Stack<BundleAndPathPair> stack = new Stack<BundleAndPathPair>();
        // The root path is immutable. Child paths are always fresh copies (see below), so sibling
        // paths never share a list.
        stack.push(new BundleAndPathPair(bundle,
                                         Collections.singletonList(bundle)));

        // keeping track to avoid retraversing a dependency (the same bundle) we touched already.
        Set<Bundle> visited = new HashSet<Bundle>();

        // A bundle is marked visited only when it is popped. A bundle pushed from two parents
        // before either copy is popped is therefore processed once per path, and that is how a jar
        // gains a second path.
        while (!stack.isEmpty()) {
            BundleAndPathPair nextPair = stack.pop();

            if (bundleClasspathMap.containsKey(nextPair.bundle)) {
                for (File file : bundleClasspathMap.get(nextPair.bundle)) {
                    // first encounter of the File
                    if (!jar2PathsToReachIt.containsKey(file)) {
                        jar2PathsToReachIt.put(file,
                                               new ArrayList<List<Bundle>>());
                        jar2PathsToReachIt.get(file).add(nextPair.path);
                    } else {
                        // we write on jar2PathsToReachIt below but are iterating on a snapshot,
                        // so no ConcurrentModificationException is raised.
                        boolean isContainedAlready = false;
                        // For each known path to this jar, there are three outcomes. If it ends at
                        // the current bundle, the new path is dropped. If its last bundle requires
                        // the current one, the new path replaces it. If the current bundle
                        // requires that last bundle, the new path is dropped. Otherwise the new
                        // path is added as an extra route.
                        ArrayList<List<Bundle>> copyArrList = new ArrayList<List<Bundle>>(jar2PathsToReachIt.get(file));
                        for (List<Bundle> path : copyArrList) {
                            Bundle lastBundle = path.get(path.size() - 1);
                            // this path's last item is the bundle we're now
                            // looking at, so we've been here already
                            if (lastBundle.equals(nextPair.bundle)) {
                                isContainedAlready = true;
                                break;
                            } else if (requireBundleMap.get(lastBundle) !=
                                       null &&
                                       requireBundleMap.get(lastBundle).contains(nextPair.bundle)) {
                                // the last bundle in the path to the File depends on the subset bundle we are currently looking at -> remove that path and insert the new path
                                jar2PathsToReachIt.get(file).remove(path);
                                jar2PathsToReachIt.get(file).add(nextPair.path);

                                isContainedAlready = true;
                                break;
                            } else if (requireBundleMap.get(nextPair.bundle) !=
                                       null &&
                                       requireBundleMap.get(nextPair.bundle).contains(lastBundle)) {
                                // the subset bundle we're at depends on the last bundle on this path, so we're "out of luck" and can just skip out of here completely
                                isContainedAlready = true;
                                break;
                            }
                        }
                        if (!isContainedAlready) {
                            jar2PathsToReachIt.get(file).add(nextPair.path);
                        }
                    }
                }
            }
            // Queue the required bundles not visited yet
            visited.add(nextPair.bundle);
            if (requireBundleMap.containsKey(nextPair.bundle)) {
                for (Bundle rqBundle : requireBundleMap.get(nextPair.bundle)) {
                    if (!visited.contains(rqBundle)) {
                        // Copied so that pushing rqBundle onto the path does not alter
                        // nextPair.path or paths already recorded for jars.
                        ArrayList<Bundle> path =
                            new ArrayList<Bundle>(nextPair.path);
                        path.add(rqBundle);
                        stack.push(new BundleAndPathPair(rqBundle, path));
                    }
                }
            }
        }
        // Only jars with two or more surviving paths are reported. Report order follows HashMap
        // iteration and is unspecified.
        for (File file : jar2PathsToReachIt.keySet()) {
            List<List<Bundle>> paths = jar2PathsToReachIt.get(file);
            if (paths.size() > 1) {
                violators.add(new ClassSpacePathViolation(bundle, file, paths));
            }
        }
        return violators;
    }

    /**
     * One providing bundle for a jar, together with that bundle's bucket index (see
     * computeBucketIndexTable).
     */
    public static class BundleInfo {
        private final Bundle bundle;
        private final int bucketIndex;
        private final File file;

        BundleInfo(Bundle bundle, int bucketIndex, File file) {
            this.bundle = bundle;
            this.bucketIndex = bucketIndex;
            this.file = file;
        }

        /**
         * Returns the file.
         * @return File
         */
        public File getFile() {
            return file;
        }

        /**
         * Returns the bundle.
         * @return Bundle
         */
        public Bundle getBundle() {
            return bundle;
        }

        /**
         * Returns the bucketIndex.
         * @return int
         */
        public int getBucketIndex() {
            return bucketIndex;
        }

        public String toString() {
            return file + " contained in bundle " + bundle +
                " , which has a bucket index of " + bucketIndex;
        }

    }

    /**
     * For the given file name (the last part of the actual absolute path), finds all
     * bundles that have a file with that name on their bundle class path.
     * If two or more bundles provide the same file, a bundle that requires one of the
     * other providing bundles is left out.
     *
     * @param path the trailing part of the file path to look for
     * @return list with BundleInfos, each carrying the bucket index of its bundle. If several
     * providing bundles do not depend on each other, all of them are added to the result collection.
     * The caller of the method is responsible for finally picking which one in this list to actually use thereafter.
     */
    public static Collection<BundleInfo> allBundlesThatContain(String path) {
        // Matching is a plain suffix test on the absolute path, so "x.jar" also matches
        // ".../ax.jar". Every matching file contributes its own set of BundleInfos.
        List<BundleInfo> bundleInfos = new ArrayList<BundleInfo>();
        Map<File, Collection<Bundle>> jar2BundlesSupplyingIt =
            new HashMap<File, Collection<Bundle>>();
        computeBundle2JarMaps(jar2BundlesSupplyingIt,
                              new HashMap<String, Collection<File>>(),
                              new ArrayList<Violation>());

        int[] bucketIndexTable = computeBucketIndexTable(jar2BundlesSupplyingIt);

        for (File file : jar2BundlesSupplyingIt.keySet()) {
            if (file.getAbsolutePath().endsWith(path)) {
                List<BundleInfo> subBundleInfos = new ArrayList<BundleInfo>();
                // found the path, now go over each bundle supplying it
                for (Bundle bundle : jar2BundlesSupplyingIt.get(file)) {
                    // Keeps only providers that no other kept provider requires. For example, if A
                    // requires B and both supply the jar, only B stays, whichever comes first. The
                    // result can depend on iteration order when dependencies are not transitive.
                    if (subBundleInfos.size() == 0) {
                        subBundleInfos.add(new BundleInfo(bundle,
                                                          bucketIndexTable[(int)bundle.getBundleId()],
                                                          file));
                    } else {
                        // loop over all so far added bundles, and compare with the current one
                        boolean isDependedOn = false;
                        List<BundleInfo> biToRemove = new ArrayList<BundleInfo>();
                        for (BundleInfo bi : subBundleInfos) {
                            if (isDependentOn(bundle, bi.bundle)) {
                                isDependedOn = true;
                            } else if (isDependentOn(bi.bundle, bundle)) {
                                // there's an already collected bundleInfo, that depends on the current bundle. So it should go.
                                biToRemove.add(bi);
                            }
                        }
                        subBundleInfos.removeAll(biToRemove);
                        if (!isDependedOn) {
                            subBundleInfos.add(new BundleInfo(bundle,
                                                              bucketIndexTable[(int)bundle.getBundleId()],
                                                              file));
                        }
                    }
                }
                bundleInfos.addAll(subBundleInfos);
            }
        }
        return bundleInfos;
    }

    /**
     * The bucket index of a bundle is the number of its jars that at least one other bundle also
     * supplies. For example, a bundle whose two jars are each shared gets 2, while jars supplied
     * by a single bundle add nothing. The array is indexed by bundle id.
     */
    private static int[] computeBucketIndexTable(Map<File, Collection<Bundle>> jar2BundlesSupplyingIt) {
        int[] bucketIndices =
            new int[(int)Platform.getBundleRegistry().getBundles().stream().mapToLong(Bundle::getBundleId).max().getAsLong() + 1];

        for (File file : jar2BundlesSupplyingIt.keySet()) {
            Collection<Bundle> bundles = jar2BundlesSupplyingIt.get(file);
            if (bundles.size() == 1) {
                continue;
            }
            for (Bundle b : bundles) {
                bucketIndices[(int)b.getBundleId()]++;
            }
        }
        return bucketIndices;
    }

    /**
     * Fills all three out-parameters in one pass over the registry. jar2BundlesSupplyingIt lists
     * each supplying bundle once per jar. bundleName2Jars is keyed by symbolic name, so bundles
     * sharing a name have their jars merged. Violations are appended, never cleared.
     */
    private static void computeBundle2JarMaps(Map<File, Collection<Bundle>> jar2BundlesSupplyingIt, Map<String, Collection<File>> bundleName2Jars, Collection<Violation> violations) {
        BundleRegistry registry = Platform.getBundleRegistry();
        for (Bundle bundle : registry.getBundles()) {
            String bundleClassPath =
                bundle.getHeaders().get("Bundle-ClassPath");

            // bundle has no external entries on its classpath;
            // moving on
            if (bundleClassPath == null ||
                !bundleClassPath.contains("external:$")) {
                continue;
            }

            String[] bcps = bundleClassPath.split(",");
            for (String bcp : bcps) {
                // an entry referring to a system property
                if (!".".equals(bcp) && bcp.startsWith("external:$")) {
                    // (external:$) is (10) characters
                    int lastDollarSignIndex = bcp.lastIndexOf("$");
                    String sysProp =
                        bcp.substring("external:$".length(), lastDollarSignIndex);
                    String propValue = System.getProperty(sysProp);
                    if (propValue != null) {
                        File expandedBCP =
                            new File(bcp.replace("external:$" + sysProp +
                                                 "$", propValue));

                        // A missing file is reported but still mapped, so later checks treat it
                        // like any other jar.
                        if (!expandedBCP.exists()) {
                            violations.add(new JarMissingViolation(expandedBCP,
                                                                   bundle));
                        }

                        if (!jar2BundlesSupplyingIt.containsKey(expandedBCP)) {
                            jar2BundlesSupplyingIt.put(expandedBCP,
                                                       new ArrayList<Bundle>());
                        }
                        // A second listing of the same jar in one bundle is recorded as a
                        // RedundancyViolation. It is still appended to bundleName2Jars below, so
                        // that list can hold duplicates.
                        if (!jar2BundlesSupplyingIt.get(expandedBCP).contains(bundle)) {
                            jar2BundlesSupplyingIt.get(expandedBCP).add(bundle);
                        } else {
                            violations.add(new RedundancyViolation(expandedBCP,
                                                                   bundle));
                        }

                        // Constructing bundleName2Jars map.
                        if (!bundleName2Jars.containsKey(bundle.getSymbolicName())) {
                            bundleName2Jars.put(bundle.getSymbolicName(),
                                                new ArrayList<File>());
                        }
                        bundleName2Jars.get(bundle.getSymbolicName()).add(expandedBCP);
                    }
                }
            }
        }

    }

    /**
     * Runs all class path checks over every bundle. Missing and redundant jars are reported first,
     * then superset findings, then intersecting pairs last.
     */
    public static Collection<Violation> verifyClassPath() {
        Map<File, Collection<Bundle>> jar2BundlesSupplyingIt =
            new HashMap<File, Collection<Bundle>>();

        Map<String, Collection<File>> bundleName2Jars =
            new HashMap<String, Collection<File>>();

        ArrayList<Violation> violations = new ArrayList<Violation>();

        computeBundle2JarMaps(jar2BundlesSupplyingIt, bundleName2Jars,
                              violations);

        for (File file : jar2BundlesSupplyingIt.keySet()) {
            Collection<Bundle> bundles = jar2BundlesSupplyingIt.get(file);
            if (bundles.size() == 1) {
                continue;
            }
            // Every supplier of a shared jar is tried as the subset. Candidates are the other
            // suppliers of this jar. A candidate survives only if it also supplies every other jar
            // of the subset bundle.
            for (Bundle subsetBundle : bundles) {
                // For each jar in subsetBundle, we want to check that all of the "superset" bundles have the same jars,
                // with the excpetion of there being other jars in each of the superset bundles that don't appear in the subsetBundle
                Collection<File> allJarsOfSubsetBundle =
                    bundleName2Jars.get(subsetBundle.getSymbolicName());

                Collection<Bundle> potentialSupersetBundles =
                    new ArrayList<Bundle>(jar2BundlesSupplyingIt.get(file));
                potentialSupersetBundles.remove(subsetBundle);
                for (File nextFile : allJarsOfSubsetBundle) {
                    if (!nextFile.equals(file)) {
                        Collection<Bundle> bundlesSupplyingTheNextFile =
                            new ArrayList<Bundle>(jar2BundlesSupplyingIt.get(nextFile));
                        for (Bundle b : jar2BundlesSupplyingIt.get(file)) {
                            if (!bundlesSupplyingTheNextFile.contains(b)) {
                                potentialSupersetBundles.remove(b);
                                if (potentialSupersetBundles.size() == 0) {
                                    break;
                                }
                            }
                        }
                        // Did we find enough (zero, to be precise) remaining bundles so far (as quick exit condition)
                        if (potentialSupersetBundles.size() == 0) {
                            break;
                        }
                    }
                }
                // those bundles that "survived" became superset bundles
                if (potentialSupersetBundles.size() > 0) {
                    boolean isViolation = true;
                    // If any surviving superset already requires subsetBundle, nothing is reported
                    // for this subset at all.
                    for (Bundle potentialSupersetBundle : potentialSupersetBundles) {
                        if (isDependentOn(potentialSupersetBundle,
                                          subsetBundle)) {
                            isViolation = false;
                            break;
                        }
                    }
                    if (isViolation) {
                        boolean isAlreadyIn = false;
                        // Add this violation, but first check if an equivalent one isn't in violations already.
                        // the subsetBundle matters in any case, and acts as the "key" in an imaginary map, where the value is the Supersets.
                        // So we go through all the violations, searching for a SupersetViolation
                        for (Violation violator : violations) {
                            // At most one SupersetViolation per subset bundle. The first one found
                            // wins, and later jars cannot widen its superset list.
                            if (violator instanceof SupersetViolation && ((SupersetViolation)violator).getSubsetBundle().equals(subsetBundle)) {
                                isAlreadyIn = true;
                                break;
                            }
                        }
                        if (!isAlreadyIn) {
                            violations.add(new SupersetViolation(bundleName2Jars.get(subsetBundle.getSymbolicName()),
                                                                 subsetBundle,
                                                                 potentialSupersetBundles));
                        }
                    }
                }
            }
        }

        // Now for some other diagnostics checking outputs independent of the above.
        // We only check for jars that partially overlap in their bundle-class path.

        int[] bucketIndices = computeBucketIndexTable(jar2BundlesSupplyingIt);

        Map<Bundle, ArrayList<Bundle>> requiredBundleMap = requireBundleMap();

        // Now we check if any of the bundles have any intersecting BCP. If they do, we might enforce them loading those jars twice.
        List<IntersectingBCPViolation> intersectingViolations =
            new ArrayList<IntersectingBCPViolation>();

        for (File file : jar2BundlesSupplyingIt.keySet()) {
            Collection<Bundle> bundles = jar2BundlesSupplyingIt.get(file);
            if (bundles.size() == 1) {
                continue;
            }

            // iterate on a copy of the bundles supplying the file
            ArrayList<Bundle> copyOfBundles =
                new ArrayList<Bundle>(jar2BundlesSupplyingIt.get(file));

            // Each unordered pair of suppliers is considered once per shared file, with i always
            // less than j.
            for (int i = 0; i < copyOfBundles.size(); i++) {

                Bundle bundleI = copyOfBundles.get(i);
                Collection<File> filesI =
                    bundleName2Jars.get(bundleI.getSymbolicName());

                for (int j = i + 1; j < copyOfBundles.size(); j++) {

                    Bundle bundleJ = copyOfBundles.get(j);
                    Collection<File> filesJ =
                        bundleName2Jars.get(bundleJ.getSymbolicName());

                    // bundles depending on each other are not reported here.
                    if (!isDependentOn(bundleI, bundleJ) &&
                        !isDependentOn(bundleJ, bundleI)) {
                        // membership check, so the same pair of bundles is not reported more than once
                        boolean isAlreadyIncluded = false;
                        for (IntersectingBCPViolation iv : intersectingViolations) {
                            if ((iv.bundleA.equals(bundleI) &&
                                 iv.bundleB.equals(bundleJ)) ||
                                (iv.bundleB.equals(bundleI) &&
                                 iv.bundleA.equals(bundleJ))) {
                                isAlreadyIncluded = true;
                                break;
                            }
                        }
                        // The pair was reported for an earlier file, with all its shared jars;
                        // the remaining partners of bundleI are still examined.
                        if (isAlreadyIncluded) {
                            continue;
                        }
                        ArrayList<File> duplicatedJars = new ArrayList<File>();
                        // the intersection is taken during this part

                        // if there is a commonDependencyProvidesFile, we won't judge.
                        // Obviously there might be another jar in the intersection and we will miss it here.
                        if (!commonDependencyProvidesFile(file,
                                                          requiredBundleMap.get(bundleI),
                                                          requiredBundleMap.get(bundleJ),
                                                          bundleName2Jars)) {

                            duplicatedJars.add(file);

                            // Collects the rest of the pair's shared jars, skipping those a common
                            // required bundle provides.
                            for (File iFile : filesI) {
                                if (filesJ.contains(iFile)) {
                                    if (!duplicatedJars.contains(iFile) &&
                                        !commonDependencyProvidesFile(iFile,
                                                                      requiredBundleMap.get(bundleI),
                                                                      requiredBundleMap.get(bundleJ),
                                                                      bundleName2Jars)) {
                                        duplicatedJars.add(iFile);
                                    }
                                }
                            }
                        }
                        if (duplicatedJars.size() > 0) {
                            intersectingViolations.add(new IntersectingBCPViolation(duplicatedJars,
                                                                                    bundleI,
                                                                                    bundleJ,
                                                                                    bucketIndices[(int)bundleI.getBundleId()],
                                                                                    bucketIndices[(int)bundleJ.getBundleId()]));
                        }
                    }
                }
            }
        }
        violations.addAll(intersectingViolations);
        return violations;
    }


    /**
     * True only when both bundles have Require-Bundle entries and some bundle directly required by
     * both lists file on its class path. Requirements are not followed transitively. A null list
     * gives false.
     */
    private static boolean commonDependencyProvidesFile(File file,
                                                        ArrayList<Bundle> reqBundlesOfI,
                                                        ArrayList<Bundle> reqBundlesOfJ,
                                                        Map<String, Collection<File>> bundleName2Jars) {
        if (reqBundlesOfI != null && reqBundlesOfJ != null) {
            for (Bundle rbI : reqBundlesOfI) {
                if (bundleName2Jars.get(rbI.getSymbolicName()) != null &&
                    bundleName2Jars.get(rbI.getSymbolicName()).contains(file) &&
                    reqBundlesOfJ.contains(rbI)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when bundle's Require-Bundle header directly names subsetBundle. Only a comma-separated
     * piece exactly equal to the symbolic name counts, so a piece carrying attributes or spaces
     * does not match.
     */
    private static boolean isDependentOn(Bundle bundle,
                                         Bundle subsetBundle) {
        String deps =
            bundle.getHeaders().get("Require-Bundle");

        if (deps != null) {
            Collection<String> dependencies =
                Arrays.asList(deps.split(","));
            if (dependencies.contains(subsetBundle.getSymbolicName())) {
                return true;
            }
        }
        return false;
    }
}
