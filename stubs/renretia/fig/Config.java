// Stand-in for the RenreTia host's Config: the `name: value` lines of one settings file.
package renretia.fig;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Config {

  private final Map<String, Value> values = new LinkedHashMap<>();

  Config(final List<String> lines) {
    for (final String line : lines) {
      final int colon = line.indexOf(':');
      if (colon > 0) {
        final String name = line.substring(0, colon).trim();
        this.values.put(name, new Value(name, line.substring(colon + 1).trim()));
      }
    }
  }

  public boolean has(final String name) {
    return this.values.containsKey(name);
  }

  public Value value(final String name) {
    return this.values.get(name);
  }

  public Collection<Value> values() {
    return this.values.values();
  }

  public static class Value {

    private final String label;

    private final String text;

    Value(final String label, final String text) {
      this.label = label;
      this.text = text;
    }

    public String label() {
      return this.label;
    }

    public String as_string() {
      return this.text;
    }

    public boolean as_boolean() {
      return Boolean.parseBoolean(this.text);
    }

  }

}
