package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

    private static final String BOX_RULE = "═══════════════════════════════════════════════════";

    // Top of a text box: a rule, the title, and a rule under it.
    public static String header(String title) {
        // Ends with a newline, so rows from boxRow can be appended directly after it.
        return "\n╔" + BOX_RULE + "\n║ " + title + "\n╠" + BOX_RULE + "\n";
    }

    // One row of a text box.
    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    /**
     * Prefixes a marker; the message itself is otherwise unchanged.
     */
    public static String error(String message) {
        return "‼️ " + message;
    }
}
