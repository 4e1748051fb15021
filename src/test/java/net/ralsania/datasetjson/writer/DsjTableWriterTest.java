/*
 * Checks the table writer by writing a three-column sample into memory and comparing the text with
 * expected strings. Shared helpers build tables and write rows; tests cover every output format,
 * value conversion by data type, unknown row counts, the status sequence and the errors for
 * misordered calls, wrong widths, missing rows and bad metadata.
 */
package net.ralsania.datasetjson.writer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

import net.ralsania.datasetjson.DsjSourceSystem;
import net.ralsania.datasetjson.DsjTable;
import net.ralsania.datasetjson.DsjTableColumn;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

class DsjTableWriterTest {
  /**
   * Compact metadata for sample() without its closing brace, since JSON continues with rows while
   * NDJSON closes the object; trailing backslashes join lines without newlines.
   */
  private static final String META = """
      {"datasetJSONCreationDateTime":"2026-12-11T10:00:00","datasetJSONVersion":"1.1.0",\
      "sourceSystem":{"name":"Example","version":"1.0"},"studyOID":"ST.1","itemGroupOID":"IG.DM",\
      "records":2,"name":"DM","label":"Demographics","columns":[\
      {"itemOID":"IT.AESTDT","name":"AESTDT","label":"AESTDT","dataType":"date","targetDataType":"integer",\
      "length":10,"displayFormat":"DATE9","keySequence":1},\
      {"itemOID":"IT.USUBJID","name":"USUBJID","label":"USUBJID","dataType":"string"},\
      {"itemOID":"IT.AGE","name":"AGE","label":"AGE","dataType":"integer"}]""";

  /**
   * Values follow sample()'s column order date, string, integer; the second row's date is null.
   */
  private static final Object[] ROW1 = {"2026-01-05", "S-001", 34};
  private static final Object[] ROW2 = {null, "S-002", 58};

  /**
   * Gives -1 length and key sequence and null target and display format, so only four keys are
   * written.
   */
  private static DsjTableColumn column(final String aName, final String aDataType, final @Nullable String aTarget) {
    return new DsjTableColumn("IT." + aName, aName, aName, aDataType, aTarget, -1, null, -1);
  }

  private static DsjTable table(final long aRecords, final DsjTableColumn... aColumns) {
    DsjTable table = new DsjTable();
    table.setDatasetJSONCreationDateTime("2026-12-11T10:00:00");
    table.setDatasetJSONVersion("1.1.0");
    table.setItemGroupOID("IG.DM");
    table.setRecords(aRecords);
    table.setName("DM");
    table.setLabel("Demographics");
    table.setColumns(List.of(aColumns));
    return table;
  }

  private static DsjTable sample() {
    DsjTable table = table(2,
        new DsjTableColumn("IT.AESTDT", "AESTDT", "AESTDT", "date", "integer", 10, "DATE9", 1),
        column("USUBJID", "string", null), column("AGE", "integer", null));
    table.setSourceSystem(new DsjSourceSystem("Example", "1.0"));
    table.setStudyOID("ST.1");
    return table;
  }

  /**
   * The writer closes before the buffer is read so its closing output is included.
   */
  private static String write(final DsjTableWriterFormat aFormat, final DsjTable aTable, final Object[]... aRows)
      throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (DsjTableWriter writer = new DsjTableWriter(aFormat, out)) {
      writer.writeMetadata(aTable);
      for (Object[] row : aRows) {
        writer.writeRow(row);
      }
    }
    return out.toString(UTF_8);
  }

  @Test
  void writesJson() throws IOException {
    assertEquals(META + """
        ,"rows":[["2026-01-05","S-001",34],[null,"S-002",58]]}""",
        write(DsjTableWriterFormat.JSON, sample(), ROW1, ROW2));
  }

  @Test
  void writesPrettyJson() throws IOException {
    String pretty = write(DsjTableWriterFormat.JSON_PRETTY, sample(), ROW1, ROW2);
    // Removing all whitespace reproduces the compact form because no sample value contains
    // whitespace.
    assertTrue(pretty.contains("\n  \"records\" : 2,\n"));
    assertEquals(write(DsjTableWriterFormat.JSON, sample(), ROW1, ROW2), pretty.replaceAll("\\s", ""));
    // The pretty variant reports the base JSON format.
    assertEquals(DsjTableWriterFormat.JSON,
        new DsjTableWriter(DsjTableWriterFormat.JSON_PRETTY, new ByteArrayOutputStream()).getFormat());
  }

  @Test
  void writesNdjson() throws IOException {
    String ndjson = write(DsjTableWriterFormat.NDJSON, sample(), ROW1, ROW2);
    // Line one is the metadata object closed with its brace, then one array per row.
    assertEquals(List.of(META + "}", "[\"2026-01-05\",\"S-001\",34]", "[null,\"S-002\",58]"),
        Arrays.stream(ndjson.split("\n")).map(String::strip).toList());
  }

  @Test
  void writesDsjcAsDeflatedNdjson() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DsjTableWriter writer = new DsjTableWriter(DsjTableWriterFormat.DSJC, out);
    // DSJC reports NDJSON and its bytes inflate to exactly the NDJSON text.
    assertEquals(DsjTableWriterFormat.NDJSON, writer.getFormat());
    writer.writeMetadata(sample()).writeRow(ROW1).writeRow(ROW2).close();
    byte[] inflated = new InflaterInputStream(new ByteArrayInputStream(out.toByteArray())).readAllBytes();
    assertEquals(write(DsjTableWriterFormat.NDJSON, sample(), ROW1, ROW2), new String(inflated, UTF_8));
  }

  @Test
  void convertsValuesByDataType() throws IOException {
    DsjTable table = table(2, column("INT", "integer", null), column("DBL", "double", null),
        column("FLAG", "boolean", null), column("DEC", "decimal", "decimal"), column("DT", "date", "integer"));
    String json = write(DsjTableWriterFormat.JSON, table,
        new Object[] {"42", "2.5", 1, new BigDecimal("1.10"), "2026-01-05"},
        new Object[] {7, 80.0, "false", null, null});
    // Traced: "42" becomes 42, "2.5" becomes 2.5, 1 becomes true, BigDecimal 1.10 is written as
    // the string "1.10" keeping its scale, and the date stays a string; 80.0 becomes 80 and
    // "false" becomes false.
    assertTrue(json.endsWith("\"rows\":[[42,2.5,true,\"1.10\",\"2026-01-05\"],[7,80,false,null,null]]}"), json);

    // Each row has one bad value: a non-numeric integer, a non-boolean string, and an integer for
    // the date column; each gets a fresh writer.
    for (Object[] row : new Object[][] {{"abc", 1, true, null, null}, {1, 1, "maybe", null, null},
        {1, 1, true, null, 20000}}) {
      DsjTableWriter writer = new DsjTableWriter(DsjTableWriterFormat.JSON, new ByteArrayOutputStream());
      writer.writeMetadata(table);
      assertThrows(IOException.class, () -> writer.writeRow(row));
    }
  }

  @Test
  void streamsRowsWhenTheCountIsUnknown() throws IOException {
    String json = write(DsjTableWriterFormat.JSON, table(-1, column("AGE", "integer", null)),
        new Object[] {1}, new Object[] {2}, new Object[] {3});
    assertFalse(json.contains("\"records\""));
    assertTrue(json.endsWith("\"rows\":[[1],[2],[3]]}"), json);
    // With records 0 and no rows the object ends right after the columns, with no rows key.
    assertTrue(write(DsjTableWriterFormat.JSON, table(0, column("AGE", "integer", null)))
        .endsWith("\"records\":0,\"name\":\"DM\",\"label\":\"Demographics\","
            + "\"columns\":[{\"itemOID\":\"IT.AGE\",\"name\":\"AGE\",\"label\":\"AGE\",\"dataType\":\"integer\"}]}"));
  }

  @Test
  void refusesWritesOutOfOrderAndCountsRows() throws IOException {
    DsjTableWriter writer = new DsjTableWriter(DsjTableWriterFormat.JSON, new ByteArrayOutputStream());
    // Status runs CREATED, METADATA_WRITTEN, FIRST_ROW_WRITTEN, LAST_ROW_WRITTEN, CLOSED; rows
    // before metadata and repeated metadata are refused.
    assertEquals(DsjTableWriterStatus.CREATED, writer.getStatus());
    assertThrows(IllegalStateException.class, () -> writer.writeRow(ROW1));
    writer.writeMetadata(sample());
    assertEquals(DsjTableWriterStatus.METADATA_WRITTEN, writer.getStatus());
    assertEquals(3, writer.getColCount());
    assertThrows(IllegalStateException.class, () -> writer.writeMetadata(sample()));
    // A row narrower than three columns is rejected and not counted, as the count of 1 afterwards
    // shows.
    assertThrows(IllegalArgumentException.class, () -> writer.writeRow("S-001", 34));
    writer.writeRow(ROW1);
    assertEquals(DsjTableWriterStatus.FIRST_ROW_WRITTEN, writer.getStatus());
    assertEquals(1, writer.getRowsWritten());
    writer.writeRow(ROW2);
    // Reaching the declared count of 2 ends row writing.
    assertEquals(DsjTableWriterStatus.LAST_ROW_WRITTEN, writer.getStatus());
    assertEquals(2, writer.getRowsWritten());
    assertThrows(IllegalStateException.class, () -> writer.writeRow(ROW1));
    writer.close();
    assertEquals(DsjTableWriterStatus.CLOSED, writer.getStatus());
  }

  @Test
  void refusesTooFewRowsAndIncompleteMetadata() throws IOException {
    DsjTableWriter writer = new DsjTableWriter(DsjTableWriterFormat.JSON, new ByteArrayOutputStream());
    writer.writeMetadata(sample()).writeRow(ROW1);
    // Closing after 1 of 2 declared rows throws yet still ends in CLOSED.
    assertThrows(IOException.class, writer::close);
    assertEquals(DsjTableWriterStatus.CLOSED, writer.getStatus());

    DsjTable unlabelled = sample();
    unlabelled.setLabel(null);
    // A null label fails with IOException, an unknown dataType name with IllegalArgumentException.
    assertThrows(IOException.class,
        () -> new DsjTableWriter(DsjTableWriterFormat.JSON, new ByteArrayOutputStream()).writeMetadata(unlabelled));
    assertThrows(IllegalArgumentException.class,
        () -> new DsjTableWriter(DsjTableWriterFormat.JSON, new ByteArrayOutputStream())
            .writeMetadata(table(1, column("AGE", "number", null))));
  }
}
