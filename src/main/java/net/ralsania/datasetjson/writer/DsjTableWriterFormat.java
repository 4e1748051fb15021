/*
 * Output layouts for DsjTableWriter, including pretty JSON and deflate-compressed NDJSON.
 */
package net.ralsania.datasetjson.writer;

public enum DsjTableWriterFormat {

  JSON,

  JSON_PRETTY,

  NDJSON,

  DSJC
}
