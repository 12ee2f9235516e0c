// Stand-in for the protocol buffer message library's ProtoBufType, which no registry here serves:
// written from this project's callers, not from the library.
package com.google.common.io.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * A message type: the tags it declares, each with its kind and whether it repeats.
 */
public class ProtoBufType {
    public static final int STRING = 1;
    public static final int INT = 2;
    public static final int LONG = 3;
    public static final int BOOL = 4;
    public static final int MESSAGE = 5;
    /** Or'ed into a kind: the field holds a list of values. */
    public static final int REPEATED = 0x100;

    private final Map<Integer, Integer> kinds = new HashMap<Integer, Integer>();

    /** Declares a field; returns this type, so declarations chain. */
    public ProtoBufType addElement(int kind, int tag) {
        kinds.put(tag, kind);
        return this;
    }

    /** The kind declared for tag, with REPEATED when it repeats; -1 when undeclared. */
    int getKind(int tag) {
        Integer kind = kinds.get(tag);
        return kind == null ? -1 : kind;
    }
}
