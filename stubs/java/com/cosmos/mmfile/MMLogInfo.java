// Stand-in for the file logger's common info, which can't be had.
package com.cosmos.mmfile;

import java.util.List;

/**
 * Common info written at the top of each log file: the head names and a body.
 */
public class MMLogInfo {
    final List<String> heads;
    final String body;

    public MMLogInfo(List<String> heads, String body) {
        this.heads = heads;
        this.body = body;
    }

    @Override
    public String toString() {
        return heads + " " + body;
    }
}
