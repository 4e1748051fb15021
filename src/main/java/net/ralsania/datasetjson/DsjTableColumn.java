/*
 * Immutable description of one column, with constructor arguments in field order.
 */
package net.ralsania.datasetjson;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
@AllArgsConstructor
public class DsjTableColumn {
  private final String itemOID;
  private final String name;
  private final String label;
  private final String dataType;
  private final @Nullable String targetDataType;
  /**
   * The tests show -1 here or in keySequence, like null in the nullable fields, leaves that key
   * out of the metadata.
   */
  private final int length;
  private final @Nullable String displayFormat;
  private final int keySequence;
}
