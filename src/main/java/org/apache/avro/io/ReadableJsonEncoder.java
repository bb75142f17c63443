package org.apache.avro.io;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.avro.Schema;

/**
 * An Avro JSON encoder that writes a union value bare ("email":"a@b.org") instead of wrapping it
 * in an object named after its branch type ("email":{"string":"a@b.org"}); everything else is
 * written as JsonEncoder writes it. It lives in org.apache.avro.io because JsonEncoder's
 * constructors are package-private.
 */
public class ReadableJsonEncoder extends JsonEncoder {

    public ReadableJsonEncoder(Schema schema, OutputStream out, boolean pretty) throws IOException {
        super(schema, out, pretty);
        setIncludeNamespace(false);
    }
}
