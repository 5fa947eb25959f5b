// Stand-in for the RenreTia host's Fig: the hierarchy of settings files under one folder.
package renretia.fig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class Fig {

  private final File root;

  private Fig(final File root) {
    this.root = root;
  }

  public static Fig getInstance(final File root) {
    return new Fig(root);
  }

  /** Reads <root>/<path joined by />.conf at each call; null when there is no such file. */
  public Config get(final String... path) {
    final File file = new File(this.root, String.join(File.separator, path) + ".conf");
    if (!file.isFile()) {
      return null;
    }
    try {
      return new Config(Files.readAllLines(file.toPath()));
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
  }

}
