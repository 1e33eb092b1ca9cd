package oracle.ide.osgi.boot.api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes the bundles.info lists of an installation. Each line of a list names one
 * bundle: <code>symbolicName,version,location,startLevel,startedByDefault</code>, its location
 * relative to the installation's configuration directory. Lines beginning with '#' are not
 * bundles.
 */
public final class BundlesInfoUtil {
  private static final String COMMENT_PREFIX = "#";

  private BundlesInfoUtil() {
  }

  private static boolean isBundleLine(String line) {
    String trimmed = line.trim();
    return !trimmed.isEmpty() && !trimmed.startsWith(COMMENT_PREFIX);
  }

  private static String symbolicNameOf(String bundleInfoLine) {
    return bundleInfoLine.split(",")[0].trim();
  }

  /**
   * The fields of one line of a bundles.info list.
   */
  public static final class BundleData {
    private final String m_symbolicName;
    private final String m_version;
    private final String m_relativePath;
    private final int m_runLevel;
    private final boolean m_enabled;

    private BundleData(String[] fields) {
      m_symbolicName = fields[0].trim();
      m_version = fields[1].trim();
      m_relativePath = fields[2].trim();
      m_runLevel = Integer.parseInt(fields[3].trim());
      m_enabled = Boolean.parseBoolean(fields[4].trim());
    }

    /**
     * Parses one line of a bundles.info list.
     *
     * @throws IllegalArgumentException if the line does not hold the five fields
     */
    public static BundleData create(String bundleInfoLine) {
      String[] fields = bundleInfoLine.split(",");
      if (fields.length != 5) {
        throw new IllegalArgumentException(bundleInfoLine + " is not a line of a bundles.info list");
      }
      return new BundleData(fields);
    }

    public String getSymbolicName() {
      return m_symbolicName;
    }

    public String getVersion() {
      return m_version;
    }

    /**
     * @return the location of the bundle, relative to the configuration directory
     */
    public String getRelativePath() {
      return m_relativePath;
    }

    public int getRunLevel() {
      return m_runLevel;
    }

    /**
     * @return true if the bundle is started by default
     */
    public boolean isEnabled() {
      return m_enabled;
    }
  }

  /**
   * The bundles.info lists of one installation: its own list,
   * <code>configuration/bundles.info</code>, and the EDT list,
   * <code>configuration/edt/bundles.info</code>. Nothing is read before load; changes are kept in
   * memory until they are saved.
   */
  public static final class InstallationSource {
    /**
     * The lists of an installation.
     */
    public enum INSTALL_TYPE {
      /** The installation's own list. */
      INSTALLATION("bundles.info"),
      /** The list that added bundles go to. */
      EDT("edt/bundles.info");

      private final String m_path;

      private INSTALL_TYPE(String path) {
        m_path = path;
      }
    }

    private final String m_configurationDirectoryPath;
    private final Map<INSTALL_TYPE, List<String>> m_lines =
      new EnumMap<INSTALL_TYPE, List<String>>(INSTALL_TYPE.class);
    private final Set<INSTALL_TYPE> m_changedTypes = EnumSet.noneOf(INSTALL_TYPE.class);
    private volatile boolean m_loaded = false;

    private InstallationSource(String configurationDirectoryPath) {
      m_configurationDirectoryPath = configurationDirectoryPath;
    }

    /**
     * @param installationDirectoryPath the path of the installation's base directory
     */
    public static InstallationSource create(String installationDirectoryPath) {
      return new InstallationSource(installationDirectoryPath +
        (installationDirectoryPath.endsWith("/") ? "" : "/") + "configuration/");
    }

    private File file(INSTALL_TYPE type) {
      return new File(m_configurationDirectoryPath + type.m_path);
    }

    /**
     * @return true if the installation has none of the lists
     */
    public boolean isEmpty() {
      for (INSTALL_TYPE type : INSTALL_TYPE.values()) {
        if (file(type).isFile()) {
          return false;
        }
      }
      return true;
    }

    /**
     * Reads the lists that the installation has, dropping unsaved changes.
     */
    public synchronized void load() throws IOException {
      m_lines.clear();
      m_changedTypes.clear();
      for (INSTALL_TYPE type : INSTALL_TYPE.values()) {
        if (file(type).isFile()) {
          m_lines.put(type, new ArrayList<String>(Files.readAllLines(file(type).toPath(), StandardCharsets.UTF_8)));
        }
      }
      m_loaded = true;
    }

    public boolean isLoaded() {
      return m_loaded;
    }

    /**
     * @return the bundle lines of every list, the installation's own first
     */
    public synchronized Collection<String> getAllSources() {
      List<String> bundleLines = new ArrayList<String>();
      for (List<String> lines : m_lines.values()) {
        for (String line : lines) {
          if (isBundleLine(line)) {
            bundleLines.add(line);
          }
        }
      }
      return bundleLines;
    }

    /**
     * @return the path of the configuration directory, ending in '/'
     */
    public String getConfigurationDirectoryPath() {
      return m_configurationDirectoryPath;
    }

    /**
     * @return the first line of a bundle of that symbolic name, or null
     */
    public synchronized String find(String symbolicName) {
      for (String line : getAllSources()) {
        if (symbolicNameOf(line).equals(symbolicName)) {
          return line;
        }
      }
      return null;
    }

    public synchronized int size() {
      return getAllSources().size();
    }

    /**
     * Removes the lines of the bundles of that symbolic name from every list.
     */
    public synchronized void removeByName(String symbolicName) {
      for (Map.Entry<INSTALL_TYPE, List<String>> entry : m_lines.entrySet()) {
        if (entry.getValue().removeIf(line -> isBundleLine(line) && symbolicNameOf(line).equals(symbolicName))) {
          m_changedTypes.add(entry.getKey());
        }
      }
    }

    public synchronized void add(String bundleInfoLine, INSTALL_TYPE type) {
      m_lines.computeIfAbsent(type, t -> new ArrayList<String>()).add(bundleInfoLine);
      m_changedTypes.add(type);
    }

    /**
     * Writes the lists that changed since they were loaded or saved.
     */
    public synchronized void saveChanges() throws IOException {
      for (INSTALL_TYPE type : m_changedTypes) {
        write(type);
      }
      m_changedTypes.clear();
    }

    /**
     * Writes the list of the given type.
     *
     * @throws UncheckedIOException if it cannot be written
     */
    public synchronized void save(INSTALL_TYPE type) {
      try {
        write(type);
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      m_changedTypes.remove(type);
    }

    private void write(INSTALL_TYPE type) throws IOException {
      file(type).getParentFile().mkdirs();
      Files.write(file(type).toPath(), m_lines.getOrDefault(type, Collections.<String>emptyList()),
                  StandardCharsets.UTF_8);
    }

    /**
     * Deletes the list of the given type, on disk and in memory.
     *
     * @return true if its file was deleted
     */
    public synchronized boolean delete(INSTALL_TYPE type) {
      m_lines.remove(type);
      m_changedTypes.remove(type);
      return file(type).delete();
    }
  }
}
