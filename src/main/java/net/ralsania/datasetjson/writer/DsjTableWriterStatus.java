/*
 * Lifecycle states of DsjTableWriter, advanced by metadata, rows, then close.
 */
package net.ralsania.datasetjson.writer;

public enum DsjTableWriterStatus {
  CREATED,
  METADATA_WRITTEN,
  FIRST_ROW_WRITTEN,
  LAST_ROW_WRITTEN,
  CLOSED
}
