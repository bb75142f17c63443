/*
 * Reads every gzip file in an input directory as an Avro container stream, decodes its records
 * with a schema read from a file, and sends each record as a JSON string over a log4j socket
 * appender to a host and port. handleArguments must run first because it fills the static fields
 * that configureJsonOutput and streamFileContents read. main then attaches the socket appender and
 * passes each gz file in the listing to streamFileContents. Files read to the end are added to a
 * shared list that main prints when it finishes.
 */
package main.java.com.bbn.tc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.ReadableJsonEncoder;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;

public class DASImporter {
    /**
     * Progress and error messages go here; the record payload goes through the separate named
     * logger below.
     */
    private final static Logger logger = Logger.getLogger(DASImporter.class);
    private final static Logger logJsonOutput = Logger.getLogger("JSON_OUTPUT");
    private static String destHost;
    private static int destPort;
    private static String inputFileDirectory;
    private static String avroSchemaFile;
    private static boolean verbose = false;
    /**
     * Appended only by streamFileContents after a file has been read to its end, and listed by
     * main at the end of the run.
     */
    public static List<String> importedFiles = new ArrayList<>();

    public static void main(String[] args) {

        // Fewer than four arguments returns false, so the process exits with status 1 before any
        // appender or file is touched.
        if (!handleArguments(args))
            System.exit(1);

        configureJsonOutput(destHost, destPort);

        File dir = new File(inputFileDirectory);
        // listFiles returns null when the path is not a directory or cannot be read, which leads
        // to the error branch below.
        File[] directoryListing = dir.listFiles();
        if (directoryListing != null) {
            for (File child : directoryListing) {
                // The test is case-sensitive and looks only at the last extension: "run1.avro.gz"
                // gives "gz" and is streamed, while "run1.GZ" and "run1.avro" are skipped.
                if (FilenameUtils.getExtension(child.toString()).equals("gz")) {
                    logger.info("Parsing file " + child.toString());
                    streamFileContents(child);
                } else {
                    logger.info("Ignoring file " + child.toString());
                }
            }
            logger.info("Completed!");
            logger.info("Imported the following files: ");
            for (String fileName : importedFiles) {
                logger.info(" - " + fileName);
            }
        } else {
            logger.error("No files found - check your input directory!");
        }
    }

    private static void streamFileContents(File inputFile) {
        long count = 0;
        // The try closes the file also when reading it fails.
        try (FileInputStream fileInputStream = new FileInputStream(inputFile)) {
            GZIPInputStream gzis = new GZIPInputStream(fileInputStream);
            // The schema file is parsed again for every input file and used as the reader schema,
            // which Avro resolves against the writer schema stored in the container header.
            DatumReader<GenericRecord> datumReader = new GenericDatumReader<>(new Schema.Parser().parse(new File(avroSchemaFile)));
            DataFileStream<GenericRecord> dataFileStream = new DataFileStream<>(gzis, datumReader);
            GenericRecord record = null;
            logger.info("Streaming records...");
            while (dataFileStream.hasNext()) {
                // Passing the previous record lets Avro reuse it; this works because each record
                // is serialized before the next call overwrites it.
                record = dataFileStream.next(record);
                logJsonOutput.info(serializeToJson(record, false));
                count += 1;
                // Logs at every multiple of 10000, for example after records 10000 and 20000.
                if (count % 10000 == 0) {
                    logger.info("Processed " + count + " records");
                }
            }
            // The Avro reader takes a gzip stream cut short for its end; reading on past it throws.
            gzis.read();
            dataFileStream.close();
            // A file is listed as imported only after its whole stream has been read; an
            // IOException or AvroRuntimeException (as from a corrupt block) logs the message and
            // moves on to the next file.
            importedFiles.add(inputFile.toString());
        } catch (IOException | AvroRuntimeException e) {
            logger.error(e.getMessage());
        }
    }

    private static void configureJsonOutput(String host, int port) {
        // Sends each logging event to the remote host and port; the INFO threshold lets the
        // per-record info calls through.
        SocketAppender socket = new SocketAppender();
        logJsonOutput.setAdditivity(false); // keeps JSON records out of the parent loggers' appenders
        socket.setThreshold(Level.INFO);
        socket.setRemoteHost(host);
        socket.setPort(port);
        socket.setReconnectionDelay(10000); // 10 seconds
        // Applies the host, port and delay set above; without it the appender has no connection to
        // write to.
        socket.activateOptions();
        logJsonOutput.addAppender(socket);
    }

    private static boolean handleArguments(String[] args) {
        boolean isValid = false;
        if (args.length < 4) {
            logger.error("Missing input file, schema, host or port");
        } else {
            inputFileDirectory = args[0];
            avroSchemaFile = args[1];
            destHost = args[2];
            // A non-numeric port throws NumberFormatException, which this method does not catch.
            destPort = Integer.parseInt(args[3]);
            // The optional fifth argument turns verbose on only when it is exactly "-v" or
            // "--verbose".
            String verboseString = (args.length > 4 ? args[4] : "");
            verbose = verboseString.equals("-v") || verboseString.equals("--verbose");
            logger.info("Using input directory: " + inputFileDirectory);
            logger.info("Using schema file: " + avroSchemaFile);
            logger.info("Using destination host: " + destHost + ":" + destPort);
            logger.info("Verbose: " + verbose);
            isValid = true;
        }
        return isValid;
    }

    /**
     * Converts the input Avro GenericRecord to JSON
     * @param record TCCDM record
     * @param pretty whether the JSON output is pretty-printed
     * @return JSON representing the Avro GenericRecord
     * @throws IOException Convert GenericRecord -> byte[] may throw this
     */
    public static String serializeToJson(GenericRecord record, boolean pretty) throws IOException, IllegalArgumentException {
        ReadableJsonEncoder jsonEncoder = null;
        Schema schema = record.getSchema();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DatumWriter<Object> datumWriter = new GenericDatumWriter<>(schema);

        try {
            if (jsonEncoder == null) {
                // A new encoder is built on every call; main passes pretty as false, so each
                // record becomes a single JSON line.
                jsonEncoder = new ReadableJsonEncoder(schema, out, pretty);
            }
            datumWriter.write(record, jsonEncoder);
            jsonEncoder.flush();
            // The encoder writes into the byte buffer, so the string can only be built after the
            // flush above.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Clears the buffer once the string has been built, or after a failed write.
            if (out != null) out.reset();
        }
    }


}
