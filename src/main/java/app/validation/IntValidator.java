/*
 * Accepts a null Integer, or one at least as large as the minimum read from a configuration entry;
 * update sets the name and the minimum, which stay null and 0 until it runs.
 */
package app.validation;

import naming.NameResolver;

import config.ConfigEntry;

import validation.Validator;

public class IntValidator implements Validator<ConfigEntry, Integer> {

  public String name;
  public long minValue;

  @Override public String getName() {
    return name;
  }

  @Override public void update(String name, ConfigEntry metadata) {
    this.name = NameResolver.resolveName(metadata, name);
    this.minValue = metadata.value();
  }

  @Override public boolean accepts(Integer value) {
    if (value == null) return true;
    // A minimum above Integer.MAX_VALUE rejects every value
    if (minValue > Integer.MAX_VALUE) return false;
    // After the check above, the minimum is parsed from its decimal text into an int; for example,
    // minValue 5 gives 5, so 7 passes and 4 fails.
    int min = Integer.parseInt(minValue +"");
    return value.compareTo(min) >= 0;
  }
}
