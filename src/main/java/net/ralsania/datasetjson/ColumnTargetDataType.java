/*
 * Maps a column's optional targetDataType string to a constant.
 */
package net.ralsania.datasetjson;

import org.jspecify.annotations.Nullable;

public enum ColumnTargetDataType {
  INTEGER,
  DECIMAL;

  public static @Nullable ColumnTargetDataType getFor(final @Nullable String aJsonName) {
    return switch (aJsonName) {
      // An absent target maps to null, whereas an unknown name throws.
      case null -> null;
      case "integer" -> INTEGER;
      case "decimal" -> DECIMAL;
      default -> throw new IllegalArgumentException("Unknown targetDataType: " + aJsonName);
    };
  }
}
