/*
 * Mutable holder for a dataset's table-level metadata and ordered column list, filled through
 * setters and read through the column accessors.
 */
package net.ralsania.datasetjson;

import java.util.List;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

@Getter
@Setter
public class DsjTable {
  private String datasetJSONCreationDateTime;
  private String datasetJSONVersion;
  private @Nullable String fileOID;
  private @Nullable String originator;
  private @Nullable DsjSourceSystem sourceSystem;
  private @Nullable String studyOID;
  private @Nullable String metaDataVersionOID;
  private @Nullable String metaDataRef;
  private String itemGroupOID;
  /**
   * -1 marks an unknown row count: the tests show the records key is then omitted and rows are not
   * limited, while 0 is written.
   */
  private long records = -1;
  private String name;
  private String label;
  /**
   * Starts empty rather than null, so the column accessors work before setColumns.
   */
  private List<DsjTableColumn> columns = List.of();

  public int getColumnCount() {
    return columns.size();
  }

  public DsjTableColumn getColumn(final int aIndex) {
    return columns.get(aIndex);
  }

  public Stream<DsjTableColumn> getColumnsStream() {
    return columns.stream();
  }
}
