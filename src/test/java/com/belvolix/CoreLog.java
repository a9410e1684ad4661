package com.belvolix;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** The calls that reached the native core (the libroon stand-in logs each one), in order. */
final class CoreLog {
    static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libroon")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
