/*
 * Immutable name and version describing the system that produced the dataset.
 */
package net.ralsania.datasetjson;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DsjSourceSystem {
  private final String name;
  private final String version;
}
