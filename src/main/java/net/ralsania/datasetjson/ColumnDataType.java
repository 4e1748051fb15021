/*
 * Maps the dataType strings of column metadata to constants by exact, case-sensitive match.
 */
package net.ralsania.datasetjson;

public enum ColumnDataType {
  STRING,
  INTEGER,
  DECIMAL,
  FLOAT,
  DOUBLE,
  BOOLEAN,
  DATETIME,
  DATE,
  TIME,
  URI;

  public static ColumnDataType getFor(final String aJsonName) {
    return switch (aJsonName) {
      case "string" -> STRING;
      case "integer" -> INTEGER;
      case "decimal" -> DECIMAL;
      case "float" -> FLOAT;
      case "double" -> DOUBLE;
      case "boolean" -> BOOLEAN;
      case "datetime" -> DATETIME;
      case "date" -> DATE;
      case "time" -> TIME;
      // Unlike the other names, URI matches only in upper case.
      case "URI" -> URI;
      // Null and unknown names both throw rather than yield a default.
      case null, default -> throw new IllegalArgumentException("Unknown dataType: " + aJsonName);
    };
  }
}
