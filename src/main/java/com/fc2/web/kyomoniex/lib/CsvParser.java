/*
 * Splits one comma-separated line into strings, allowing double-quoted fields to contain commas.
 */
package com.fc2.web.kyomoniex.lib;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CsvParser {
    /**
     * Matches one field at the start, then restarts the matcher on the text after its comma. A
     * quoted field yields its inner text without quotes. Example: a,"b,c", d gives [a, b,c, d]. A
     * trailing comma adds an empty last field, and an empty line gives [""].
     */
    public static ArrayList parseLine(String line) {
        ArrayList result = new ArrayList();
        Pattern pattern = Pattern.compile(
            "\\s*(\"([^\"]*)\"|([^,]*))\\s*(,(.*)|$)");
        Matcher matcher = pattern.matcher(line);
        while(matcher.find()) {
            String value = matcher.group(2);
            if(value == null) {
                // Not enclosed token.
                // CAUTION: The 3rd group may return extra spaces.
                value = matcher.group(3);
            }
            String rest = matcher.group(5);
            result.add(value);

            if(rest == null) {
                break;
            }
            matcher.reset(rest);
        }

        return result;
    }
}
