/*
 * Command-line example that describes a four-column demographics table and writes it to the file
 * named by the second argument, in the writer format whose constant name is the first argument.
 * Metadata goes first, then one writeRow per record with values in column order; the writer closes
 * before the file stream.
 */
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import net.ralsania.datasetjson.DsjSourceSystem;
import net.ralsania.datasetjson.DsjTable;
import net.ralsania.datasetjson.DsjTableColumn;
import net.ralsania.datasetjson.writer.DsjTableWriter;
import net.ralsania.datasetjson.writer.DsjTableWriterFormat;

public class WriteDataset {
  @SuppressWarnings("unchecked")
  public static void main(final String[] aArgs) throws Exception {
    DsjTable table = new DsjTable();
    table.setDatasetJSONCreationDateTime("2026-12-11T10:00:00");
    table.setDatasetJSONVersion("1.1.0");
    table.setSourceSystem(new DsjSourceSystem("Example", "1.0"));
    table.setStudyOID("ST.EXAMPLE");
    table.setItemGroupOID("IG.DM");
    // Must equal the number of writeRow calls: the tests show closing short of it throws
    // IOException and rows beyond it are refused.
    table.setRecords(2);
    table.setName("DM");
    table.setLabel("Demographics");
    table.setColumns(List.of(
        new DsjTableColumn("IT.USUBJID", "USUBJID", "Subject", "string", null, 20, null, 1),
        new DsjTableColumn("IT.AGE", "AGE", "Age", "integer", null, -1, null, -1),
        new DsjTableColumn("IT.WEIGHT", "WEIGHT", "Weight (kg)", "double", null, -1, null, -1),
        new DsjTableColumn("IT.BRTHDT", "BRTHDT", "Birth date", "date", "integer", -1, "DATE9", -1)));

    try (OutputStream out = new FileOutputStream(aArgs[1]);
        DsjTableWriter writer = new DsjTableWriter(DsjTableWriterFormat.valueOf(aArgs[0]), out)) {
      writer.writeMetadata(table);
      writer.writeRow("S-001", 34, 71.5, "1992-03-14");
      writer.writeRow("S-002", 58, 80.0, null);
    }
  }
}
