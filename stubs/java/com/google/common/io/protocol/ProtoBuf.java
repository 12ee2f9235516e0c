// Stand-in for the protocol buffer message library's ProtoBuf, which no registry here serves:
// written from this project's callers, not from the library. It builds a message and writes it
// in the standard protocol buffer wire encoding.
package com.google.common.io.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A message of one ProtoBufType. A value for a tag that the type does not declare, or of
 * another kind, throws IllegalArgumentException; a null value leaves the field unset.
 */
public class ProtoBuf {
    private static final int WIRE_VARINT = 0;
    private static final int WIRE_LENGTH_DELIMITED = 2;

    private final ProtoBufType type;
    /** Values by tag, in tag order. */
    private final TreeMap<Integer, List<Object>> values = new TreeMap<Integer, List<Object>>();

    public ProtoBuf(ProtoBufType type) {
        this.type = type;
    }

    public void setString(int tag, String value) {
        set(tag, ProtoBufType.STRING, value);
    }

    public void setInt(int tag, int value) {
        set(tag, ProtoBufType.INT, value);
    }

    public void setLong(int tag, long value) {
        set(tag, ProtoBufType.LONG, value);
    }

    public void setBool(int tag, boolean value) {
        set(tag, ProtoBufType.BOOL, value);
    }

    public void setProtoBuf(int tag, ProtoBuf value) {
        set(tag, ProtoBufType.MESSAGE, value);
    }

    /** Appends a value to a repeated string field. */
    public void addString(int tag, String value) {
        if (checkKind(tag, ProtoBufType.STRING) != (ProtoBufType.STRING | ProtoBufType.REPEATED)) {
            throw new IllegalArgumentException("tag " + tag + " does not repeat");
        }
        if (value != null) {
            if (!values.containsKey(tag)) {
                values.put(tag, new ArrayList<Object>());
            }
            values.get(tag).add(value);
        }
    }

    private void set(int tag, int kind, Object value) {
        checkKind(tag, kind);
        values.remove(tag);
        if (value != null) {
            List<Object> list = new ArrayList<Object>();
            list.add(value);
            values.put(tag, list);
        }
    }

    /** Returns the declared kind, REPEATED included, after checking it is of the given kind. */
    private int checkKind(int tag, int kind) {
        int declared = type.getKind(tag);
        if ((declared & ~ProtoBufType.REPEATED) != kind) {
            throw new IllegalArgumentException("tag " + tag + " is not declared with kind " + kind);
        }
        return declared;
    }

    /** Writes the message in the protocol buffer wire encoding, fields in tag order. */
    public void outputTo(OutputStream out) throws IOException {
        for (Map.Entry<Integer, List<Object>> entry : values.entrySet()) {
            int tag = entry.getKey();
            for (Object value : entry.getValue()) {
                if (value instanceof String || value instanceof ProtoBuf) {
                    byte[] bytes;
                    if (value instanceof String) {
                        bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
                    } else {
                        ByteArrayOutputStream nested = new ByteArrayOutputStream();
                        ((ProtoBuf) value).outputTo(nested);
                        bytes = nested.toByteArray();
                    }
                    writeVarint(out, (tag << 3) | WIRE_LENGTH_DELIMITED);
                    writeVarint(out, bytes.length);
                    out.write(bytes);
                } else {
                    writeVarint(out, (tag << 3) | WIRE_VARINT);
                    // An int is sign-extended, as the wire encoding wants for negative int32.
                    writeVarint(out, value instanceof Boolean
                            ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue());
                }
            }
        }
    }

    private static void writeVarint(OutputStream out, long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }
}
