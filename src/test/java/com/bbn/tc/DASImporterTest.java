/*
 * Tests an importer by writing gzip-compressed Avro container files into a temporary folder and
 * running its main entry point against a loopback socket that reads serialized log4j events. It
 * then checks the JSON messages received and the static list of files the importer reports as
 * imported. runImporter writes the schema file, starts a receiver thread, clears importedFiles,
 * calls main, and detaches the JSON_OUTPUT appenders so the connection closes before it joins the
 * receiver. Results are sorted wherever the order in which files are read is not fixed.
 */
package main.java.com.bbn.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DASImporterTest {
    /**
     * A required string plus a null/string union, so the expected JSON covers a bare union value
     * in both its null and string forms.
     */
    private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Person\","
            + "\"fields\":[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"email\",\"type\":[\"null\",\"string\"]}]}");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void importsEveryRecordOfEveryGzFile() throws Exception {
        File dir = folder.newFolder("in");
        // The accented name checks that non-ASCII characters survive the trip to JSON.
        writeAvro(new File(dir, "a.gz"), person("Jos\u00e9 \u00c5sa", "js@b.org"), person("Ann", null));
        writeAvro(new File(dir, "b.gz"), person("Bob", null));
        // A file not ending in .gz; the expected importedFiles lists only a.gz and b.gz.
        new File(dir, "notes.txt").createNewFile();

        List<String> received = runImporter(dir);

        // Sorted comparison, so "Ann" < "Bob" < "Jos…" whatever the file order.
        assertEquals(Arrays.asList("{\"name\":\"Ann\",\"email\":null}", "{\"name\":\"Bob\",\"email\":null}",
                "{\"name\":\"Jos\u00e9 \u00c5sa\",\"email\":\"js@b.org\"}"), sorted(received));
        assertEquals(Arrays.asList(new File(dir, "a.gz").toString(), new File(dir, "b.gz").toString()),
                sorted(DASImporter.importedFiles));
    }

    @Test
    public void fileThatIsNotAnAvroContainerIsLoggedAndLeftOut() throws Exception {
        File dir = folder.newFolder("in");
        // Valid gzip whose content lacks the Avro container header, which should produce the
        // logged "Not an Avro data file" error.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "broken.gz")))) {
            out.write("not avro".getBytes("UTF-8"));
        }
        writeAvro(new File(dir, "good.gz"), person("Ann", "a@b.org"));
        // a file whose sync marker is corrupt, and one cut short, must not be listed nor stop the others
        File corrupt = new File(dir, "corrupt.gz"), cut = new File(dir, "cut.gz");
        writeAvro(corrupt, person("Bob", null));
        byte[] avro;
        try (InputStream in = new GZIPInputStream(new FileInputStream(corrupt))) {
            avro = IOUtils.toByteArray(in);
        }
        // DataFileWriter ends each block with the 16-byte sync marker, so flipping the lowest bit
        // of the last byte changes that marker.
        avro[avro.length - 1] ^= 1;
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(corrupt))) {
            out.write(avro);
        }
        writeAvro(cut, person("Cy", "cy.long.address@example.org"));
        // Dropping the last 20 bytes of the compressed file removes the 8-byte gzip trailer and
        // some deflate data, so decompression ends early.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(cut.toPath()), (int) cut.length() - 20));
        StringWriter log = new StringWriter();
        // SimpleLayout writes "LEVEL - message", which gives the "ERROR - …" text checked below.
        Logger.getLogger(DASImporter.class).addAppender(new WriterAppender(new SimpleLayout(), log));

        List<String> received = runImporter(dir);

        // Only one record survives, so no sorting is needed.
        assertEquals(Arrays.asList("{\"name\":\"Ann\",\"email\":\"a@b.org\"}"), received);
        assertEquals(Arrays.asList(new File(dir, "good.gz").toString()), DASImporter.importedFiles);
        assertTrue(log.toString(), log.toString().contains("ERROR - Not an Avro data file"));
    }

    @Test
    public void serializeToJsonTakesTheSchemaFromTheRecord() throws Exception {
        // pretty=true gives two-space indentation with " : " separators; "\r\n" is folded to "\n"
        // so the check holds where the line separator is "\r\n".
        assertEquals("{\n  \"name\" : \"Ann\",\n  \"email\" : \"a@b.org\"\n}",
                DASImporter.serializeToJson(person("Ann", "a@b.org"), true).replace("\r\n", "\n"));
    }

    private static GenericRecord person(String name, String email) {
        GenericRecord record = new GenericData.Record(SCHEMA);
        record.put("name", name);
        record.put("email", email);
        return record;
    }

    private static void writeAvro(File file, GenericRecord... records) throws Exception {
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(SCHEMA))) {
            // Closing the writer at the end of the try also closes the gzip stream, which writes
            // the gzip trailer.
            writer.create(SCHEMA, new GZIPOutputStream(new FileOutputStream(file)));
            for (GenericRecord record : records) {
                writer.append(record);
            }
        }
    }

    /** Runs DASImporter.main against a loopback receiver and returns the messages it received. */
    private List<String> runImporter(File dir) throws Exception {
        // The schema is passed to main as JSON text in a file, as its second argument.
        File schemaFile = folder.newFile("schema.avsc");
        Files.write(schemaFile.toPath(), SCHEMA.toString().getBytes("UTF-8"));
        List<String> received = new ArrayList<>();
        // Port 0 picks a free port, and a backlog of 1 suffices for the single connection
        // expected.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread receiver = new Thread(() -> {
                try (Socket socket = server.accept();
                        ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
                    while (true) {
                        // Each event's message is the JSON string for one record; the loop ends
                        // when the importer closes the stream and readObject throws EOFException.
                        received.add((String) ((LoggingEvent) in.readObject()).getMessage());
                    }
                } catch (EOFException e) {
                    // the importer closed the connection
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            receiver.start();
            // importedFiles is static, so it is emptied before each run.
            DASImporter.importedFiles.clear();
            DASImporter.main(new String[] {dir.toString(), schemaFile.toString(), "localhost",
                    String.valueOf(server.getLocalPort())});
            // In log4j 1.x, removeAllAppenders closes each appender, which closes the socket and
            // lets the receiver see end of stream.
            Logger.getLogger("JSON_OUTPUT").removeAllAppenders();
            // The wait for the receiver is bounded at 10 seconds.
            receiver.join(10000);
        }
        return received;
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        // A null comparator sorts in natural String order.
        copy.sort(null);
        return copy;
    }
}
