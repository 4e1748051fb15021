/*
 * Streams a Dataset-JSON table to an output stream through a Jackson generator. The output is
 * either one JSON object holding a rows array, or newline-delimited JSON where the first line
 * holds the metadata and each later line holds one row. Callers construct the writer, call
 * writeMetadata once, call writeRow for each row, then call close, and the status field rejects
 * calls made out of that order. Column types cached from the metadata decide how each cell is
 * rendered. The metadata's record count bounds how many rows are accepted and is checked again at
 * close.
 */
package net.ralsania.datasetjson.writer;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.zip.DeflaterOutputStream;

import lombok.Getter;

import net.ralsania.datasetjson.ColumnDataType;
import net.ralsania.datasetjson.ColumnTargetDataType;
import net.ralsania.datasetjson.DsjSourceSystem;
import net.ralsania.datasetjson.DsjTable;
import net.ralsania.datasetjson.DsjTableColumn;

import org.jspecify.annotations.Nullable;

public class DsjTableWriter implements Closeable {
  /**
   * Effective format after the constructor folds JSON_PRETTY into JSON and DSJC into NDJSON, so
   * later code only tests for JSON or NDJSON.
   */
  @Getter private final DsjTableWriterFormat format;
  /**
   * Target of every write; for DSJC it is a DeflaterOutputStream wrapping the caller's stream, and
   * close closes it.
   */
  private final OutputStream stream;

  private JsonGenerator generator;

  @Getter private DsjTableWriterStatus status = DsjTableWriterStatus.CREATED;

  @Getter private int colCount = 0;

  /**
   * Expected row total copied from the metadata's records. A negative value such as -1 means the
   * count is unknown, which lifts the row limit and skips the count check at close.
   */
  @Getter private long rowCount = 0;

  @Getter private long rowsWritten = 0;

  @Getter @Nullable private DsjTable tableMeta;

  /**
   * Per-column types resolved once in writeMetadata and indexed by column position; null until
   * then.
   */
  private ColumnDataType @Nullable [] colDataTypes;

  private ColumnTargetDataType @Nullable [] colTargetDataTypes;

  public DsjTableWriter(
      final DsjTableWriterFormat aFormat,
      final OutputStream aStream) throws IOException {

    // Pretty printing applies only to JSON_PRETTY, and DSJC is NDJSON whose bytes are
    // deflate-compressed on the way out.
    boolean usePretty = false;
    switch (aFormat) {
      case JSON_PRETTY -> {
        format = DsjTableWriterFormat.JSON;
        stream = aStream;
        usePretty = true;
      }
      case DSJC -> {
        format = DsjTableWriterFormat.NDJSON;
        stream = new DeflaterOutputStream(aStream);
      }
      default -> {
        format = aFormat;
        stream = aStream;
      }
    }

    JsonFactory factory = new JsonFactory();

    // The generator writes UTF-8 into the possibly compressing stream, so compression covers every
    // byte of JSON.
    generator = factory.createGenerator(stream, JsonEncoding.UTF8);

    if (usePretty) {
      generator.useDefaultPrettyPrinter();
    }

  }

  public DsjTableWriter writeMetadata(DsjTable aTable) throws IOException {
    // Only the first call is allowed; a second call, or any call after rows or close, throws.
    if (status != DsjTableWriterStatus.CREATED) {
      throw new IllegalStateException("Metadata already written!");
    }

    this.colCount = aTable.getColumnCount();
    this.rowCount = aTable.getRecords();
    tableMeta = aTable;
    // Types are resolved here so writeRowImpl can switch on enum values per cell.
    colDataTypes = aTable.getColumnsStream()
        .map(DsjTableColumn::getDataType)
        .map(ColumnDataType::getFor)
        .toArray(ColumnDataType[]::new);

    colTargetDataTypes = aTable.getColumnsStream()
        .map(DsjTableColumn::getTargetDataType)
        .map(ColumnTargetDataType::getFor)
        .toArray(ColumnTargetDataType[]::new);

    // The fields above are set before this call because writeMetaDataImpl reads rowCount to decide
    // whether to open the rows array.
    writeMetaDataImpl(aTable);

    this.status = DsjTableWriterStatus.METADATA_WRITTEN;

    return this;
  }

  public <T extends @Nullable Object> DsjTableWriter writeRow(final T... aValues) throws IOException {
    if (aValues == null) {
      throw new IllegalArgumentException("Values must not be null!");
    }

    if (status == DsjTableWriterStatus.CREATED) {
      throw new IllegalStateException("Metadata must be written first!");
    }

    if (status == DsjTableWriterStatus.CLOSED) {
      throw new IllegalStateException("Already closed!");
    }

    // With a known count, a row beyond it is refused: records 3 with rowsWritten 3 throws here,
    // while records -1 never does.
    if ((rowCount >= 0) && (rowsWritten >= rowCount)) {
      throw new IllegalStateException("Already all rows written!");
    }

    if (status == DsjTableWriterStatus.LAST_ROW_WRITTEN) {
      throw new IllegalStateException("Already all rows written!");
    }

    if (aValues.length != colCount) {
      throw new IllegalArgumentException(
          "Invalid number of columns. Found %d but expected %d.".formatted(aValues.length, colCount));
    }

    this.writeRowImpl(aValues);
    rowsWritten += 1;

    // Status moves to LAST_ROW_WRITTEN once a known count is reached, otherwise to
    // FIRST_ROW_WRITTEN after the first row. With records 1, the first row jumps straight to
    // LAST_ROW_WRITTEN, and later rows leave FIRST_ROW_WRITTEN unchanged.
    if ((rowCount >= 0) && (rowsWritten >= rowCount)) {
      this.status = DsjTableWriterStatus.LAST_ROW_WRITTEN;
    } else if (rowsWritten == 1) {
      this.status = DsjTableWriterStatus.FIRST_ROW_WRITTEN;
    }
    return this;
  }

  public <T extends @Nullable Object> DsjTableWriter writeRow(final List<T> aValues) throws IOException {
    // toArray yields an Object array that is passed as the whole varargs array, so each list
    // element becomes one column value.
    return writeRow(aValues.toArray());
  }

  private void writeOptStringField(final String aFieldName, final @Nullable String aValue) throws IOException {
    if (aValue != null) {
      this.generator.writeStringField(aFieldName, aValue);
    }
  }

  private void writeMandStringField(final String aFieldName, final String aValue) throws IOException {
    // A missing mandatory value surfaces as an IOException after the preceding fields are already
    // in the generator.
    if (aValue == null) {
      throw new IOException("Mandatory field " + aFieldName + " must have a non null value!");
    }
    this.generator.writeStringField(aFieldName, aValue);
  }

  protected void writeMetaDataImpl(DsjTable aTable) throws IOException {

    /* Ordering is not important for JSON; the most important fields are written first
     * to keep the output readable.
     */
    this.generator.writeStartObject();
    writeMandStringField("datasetJSONCreationDateTime", aTable.getDatasetJSONCreationDateTime());
    writeMandStringField("datasetJSONVersion", aTable.getDatasetJSONVersion());
    writeOptStringField("fileOID", aTable.getFileOID());
    writeOptStringField("originator", aTable.getOriginator());

    DsjSourceSystem sourceSystem = aTable.getSourceSystem();
    if (sourceSystem != null) {
      this.generator.writeFieldName("sourceSystem");
      this.generator.writeStartObject();
      writeMandStringField("name", sourceSystem.getName());
      writeMandStringField("version", sourceSystem.getVersion());
      this.generator.writeEndObject();
    }

    writeOptStringField("studyOID", aTable.getStudyOID());
    writeOptStringField("metaDataVersionOID", aTable.getMetaDataVersionOID());
    writeOptStringField("metaDataRef", aTable.getMetaDataRef());

    writeMandStringField("itemGroupOID", aTable.getItemGroupOID());

    // A records value of -1 marks an unknown count, and the field is then left out.
    if (aTable.getRecords() != -1) {
      this.generator.writeNumberField("records", aTable.getRecords());
    }

    writeMandStringField("name", aTable.getName());
    writeMandStringField("label", aTable.getLabel());

    this.generator.writeFieldName("columns");
    this.generator.writeStartArray();
    for (int i = 0; i < aTable.getColumnCount(); i++) {
      final DsjTableColumn col = aTable.getColumn(i);
      this.generator.writeStartObject();
      writeMandStringField("itemOID", col.getItemOID());
      writeMandStringField("name", col.getName());
      writeMandStringField("label", col.getLabel());
      writeMandStringField("dataType", col.getDataType());
      writeOptStringField("targetDataType", col.getTargetDataType());
      // -1 marks an absent length or key sequence, and that field is then left out.
      if (col.getLength() != -1) {
        this.generator.writeNumberField("length", col.getLength());
      }
      writeOptStringField("displayFormat", col.getDisplayFormat());
      if (col.getKeySequence() != -1) {
        this.generator.writeNumberField("keySequence", col.getKeySequence());
      }
      this.generator.writeEndObject();
    }
    this.generator.writeEndArray();

    // In JSON the root object stays open so rows can follow inside it, and close writes the
    // closing brackets. A rows array is opened unless records is 0, matching the same test in
    // close.
    if (format == DsjTableWriterFormat.JSON) {
      if (rowCount != 0) {
        this.generator.writeFieldName("rows");
        this.generator.writeStartArray();
      }
    } else {
      // We close the object now, as the rest is NDJSON rows.
      this.generator.writeEndObject();
      // Flushing first matters because the generator buffers output; writing the newline straight
      // to the stream without it would place the newline before the buffered metadata.
      generator.flush();
      stream.write('\n');
    }
  }

  private void writeStringOrNull(final Object aValue) throws IOException {
    if (aValue == null) {
      generator.writeNull();
    } else {
      generator.writeString(aValue.toString());
    }
  }

  protected void writeRowImpl(final @Nullable Object[] aValues) throws IOException {

    // Checked again here because this protected method can be reached without passing through
    // writeRow.
    if (aValues.length != colCount) {
      throw new IllegalArgumentException(
          "Invalid number of columns. Found %d but expected %d.".formatted(aValues.length, colCount));
    }

    // the line must be a valid JSON array
    this.generator.writeStartArray();

    // Iterate over columns
    var colTypes = Objects.requireNonNull(this.colDataTypes, "metadata not written");
    var colTargetTypes = Objects.requireNonNull(this.colTargetDataTypes, "metadata not written");
    for (int i = 0; i < aValues.length; i++) {
      final ColumnDataType dataType = colTypes[i];
      final ColumnTargetDataType targetType = colTargetTypes[i];
      final Object value = aValues[i];
      // A null cell is written as JSON null for every column type, before any type check.
      if (value == null) {
        generator.writeNull();
        continue;
      }

      switch (dataType) {
        // DECIMAL values are written as strings from toString, so a BigDecimal keeps its exact
        // digits instead of becoming a JSON number.
        case ColumnDataType.STRING, ColumnDataType.DECIMAL -> {
          writeStringOrNull(value);
        }
        case ColumnDataType.DOUBLE, ColumnDataType.FLOAT, ColumnDataType.INTEGER -> {
          // accept both Number instances and numeric strings
          if (value instanceof Number num) {
            // Other Number types in INTEGER columns are truncated by longValue, so a Double 2.7 is
            // written as 2.
            switch (value) {
              // Long and BigDecimal are written unchanged even in INTEGER columns, so a BigDecimal
              // 2.5 keeps its fraction.
              case Long aLong -> generator.writeNumber(aLong);
              case BigDecimal big -> generator.writeNumber(big);
              default -> {
                // other Number type
                if (dataType == ColumnDataType.INTEGER) {
                  // the data type of the variable is integer ... write away
                  generator.writeNumber(num.longValue());
                } else {

                  // check if value is a "round" number
                  final long lVal = num.longValue();
                  // Whole values are written as integers. Integer 5 gives lVal 5 and dVal 5.0,
                  // which compare equal, so 5 is written; Double 2.5 gives lVal 2, which is not
                  // equal, so 2.5 is written.
                  final double dVal = num.doubleValue();
                  if (lVal == dVal) {
                    generator.writeNumber(lVal);
                  } else {
                    generator.writeNumber(dVal);
                  }
                }
              }
            }
          } else {
            // try to parse value as string
            String str = value.toString();
            // Strings are parsed by column type: "12" in an INTEGER column writes 12, while "1.5"
            // fails Long.parseLong and becomes an IOException naming the value and type.
            try {
              if (dataType == ColumnDataType.INTEGER) {
                generator.writeNumber(Long.parseLong(str));
              } else {
                generator.writeNumber(Double.parseDouble(str));
              }
            } catch (Exception e) {
              throw new IOException("Can not write " + str + " as " + dataType);
            }
          }
        }
        case ColumnDataType.TIME, ColumnDataType.DATE, ColumnDataType.DATETIME -> {
          // Strings are written without any check of their date or time format.
          if (value instanceof String) {
            writeStringOrNull(value);
          } else {
            // A non-string value is refused only when the target type is INTEGER; other objects,
            // such as a LocalDate, are rendered by toString.
            if (targetType == ColumnTargetDataType.INTEGER) {
              // we can not convert from an random integer value to an ISO 8601 date
              throw new IOException("Mapping from INTEGER " + dataType +
                  " to String not supported by writer; convert to ISO 8601 String first.");
            } else {
              // otherwise simply render value using toString
              writeStringOrNull(value);
            }
          }
        }
        case ColumnDataType.BOOLEAN -> {
          if (value instanceof Number num) {
            // Any nonzero number is true. Both tests are needed because 0.5 has longValue 0 but
            // doubleValue 0.5, so it writes true.
            generator.writeBoolean((num.longValue() != 0) || (num.doubleValue() != 0));
          } else {
            String str = value.toString();
            // Text is matched case-insensitively, so "TRUE" and "False" are accepted; anything
            // else, including the string "1" or "yes", throws.
            if (str.equalsIgnoreCase("true")) {
              generator.writeBoolean(true);
            } else if (str.equalsIgnoreCase("false")) {
              generator.writeBoolean(false);
            } else {
              throw new IOException("Can not write " + str + " as boolean!");
            }
          }
        }
        // Column types not listed above cannot be written and abort the row with an IOException.
        default -> {
          throw new IOException("Can not write column of type: " + dataType);
        }
      }
    }

    // end the line
    this.generator.writeEndArray();

    // Each NDJSON row ends with a newline, flushed first for the same buffering reason as after
    // the metadata line.
    if (format == DsjTableWriterFormat.NDJSON) {
      // need to add new line
      this.generator.flush();
      stream.write('\n');
    }
  }

  @Override
  public void close() throws IOException {

    try {
      // Only JSON output has containers left open by writeMetaDataImpl; NDJSON lines are already
      // complete.
      if (format == DsjTableWriterFormat.JSON) {
        if (rowCount != 0) {
          // Closing a non empty row array
          generator.writeEndArray();
        }
        // and closing the whole thing
        generator.writeEndObject();
      }

      generator.flush();
    } finally {
      // The nested finally blocks mark the writer closed and close the generator and then the
      // stream even if writing or flushing fails. Closing the stream also finishes a DSJC deflate
      // stream.
      status = DsjTableWriterStatus.CLOSED;
      try {
        generator.close();
      } finally {
        stream.close();
      }
    }

    // The row count is checked only after the output is closed, so a short table still ends with
    // its closing brackets before this exception reports it. More rows than declared cannot occur
    // because writeRow refuses them.
    if ((rowCount >= 0) && (rowCount != rowsWritten)) {
      throw new IOException("Less rows written than defined!");
    }

  }

}
