/*
 * Accepts a null Long, or one at least as large as the minimum that update stores from a
 * configuration entry; before update runs, the minimum is 0 and the name is null.
 */
package app.validation;

import naming.NameResolver;

import config.ConfigEntry;

import validation.Validator;

public class LongValidator implements Validator<ConfigEntry, Long> {

  public String name;
  public long minValue;

  @Override public String getName() {
    return name;
  }

  @Override public void update(String name, ConfigEntry metadata) {
    this.name = NameResolver.resolveName(metadata, name);
    this.minValue = metadata.value();
  }

  @Override public boolean accepts(Long value) {
    if (value == null) return true;
    return value.compareTo(minValue) >= 0;
  }
}
