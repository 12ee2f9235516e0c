package com.google.android.feedback.proto;

import static com.google.common.io.protocol.ProtoBufType.BOOL;
import static com.google.common.io.protocol.ProtoBufType.INT;
import static com.google.common.io.protocol.ProtoBufType.LONG;
import static com.google.common.io.protocol.ProtoBufType.MESSAGE;
import static com.google.common.io.protocol.ProtoBufType.REPEATED;
import static com.google.common.io.protocol.ProtoBufType.STRING;

import com.google.common.io.protocol.ProtoBufType;

/**
 * The message types of a report, each with the fields that FeedbackActivity sets.
 */
public final class AndroidClientMessageTypes {
    public static final ProtoBufType ANDROID_BUG_REPORT = new ProtoBufType()
            .addElement(MESSAGE, 1)   // COMMON_DATA
            .addElement(MESSAGE, 2);  // ANDROID_DATA

    public static final ProtoBufType COMMON_DATA = new ProtoBufType()
            .addElement(STRING, 2);   // description

    public static final ProtoBufType ANDROID_DATA = new ProtoBufType()
            .addElement(MESSAGE, 1)   // SYSTEM_DATA
            .addElement(MESSAGE, 2)   // PACKAGE_DATA
            .addElement(MESSAGE, 3)   // BUILD_DATA
            .addElement(MESSAGE, 4)   // CRASH_DATA
            .addElement(MESSAGE, 5)   // ANR_DATA
            .addElement(MESSAGE, 6);  // BATTERY_DATA

    public static final ProtoBufType SYSTEM_DATA = new ProtoBufType()
            .addElement(LONG, 1)      // time
            .addElement(STRING, 2)    // system log
            .addElement(STRING, 3)    // event log
            .addElement(STRING | REPEATED, 4)   // installed packages
            .addElement(STRING | REPEATED, 5);  // running applications

    public static final ProtoBufType PACKAGE_DATA = new ProtoBufType()
            .addElement(STRING, 1)    // package name
            .addElement(STRING, 2)    // installer package name
            .addElement(STRING, 3)    // process name
            .addElement(INT, 4)       // version code
            .addElement(STRING, 5)    // version name
            .addElement(BOOL, 6);     // system app

    public static final ProtoBufType BUILD_DATA = new ProtoBufType()
            .addElement(STRING, 1)    // device
            .addElement(STRING, 2)    // build id
            .addElement(STRING, 3)    // build type
            .addElement(STRING, 4)    // model
            .addElement(STRING, 5)    // product
            .addElement(INT, 6)       // sdk int
            .addElement(STRING, 7)    // release
            .addElement(STRING, 8)    // incremental
            .addElement(STRING, 9)    // codename
            .addElement(STRING, 10)   // board
            .addElement(STRING, 11);  // brand

    public static final ProtoBufType CRASH_DATA = new ProtoBufType()
            .addElement(STRING, 1)    // exception class name
            .addElement(STRING, 2)    // exception message
            .addElement(STRING, 3)    // throw file name
            .addElement(INT, 4)       // throw line number
            .addElement(STRING, 5)    // throw class name
            .addElement(STRING, 6)    // throw method name
            .addElement(STRING, 7);   // stack trace

    public static final ProtoBufType ANR_DATA = new ProtoBufType()
            .addElement(STRING, 1)    // activity
            .addElement(STRING, 2)    // cause
            .addElement(STRING, 3)    // info
            .addElement(STRING, 4);   // stack traces

    public static final ProtoBufType BATTERY_DATA = new ProtoBufType()
            .addElement(INT, 1)       // usage percent
            .addElement(LONG, 2)      // duration in microseconds
            .addElement(STRING, 3)    // usage details
            .addElement(STRING, 4);   // checkin details

    private AndroidClientMessageTypes() {
    }
}
