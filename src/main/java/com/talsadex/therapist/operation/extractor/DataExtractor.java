/*
 * Base for the cursor extractors, with a helper that splits comma-separated text into an array.
 */
package com.talsadex.therapist.operation.extractor;

/**
 * Basic functionality class for data extraction operation.
 */
public class DataExtractor {
    protected String[] buildArray(String commaSeperatedString) {
        String[] parsedObjectParam = null;
        // Null or empty input yields null rather than an empty array.
        if (commaSeperatedString != null && !commaSeperatedString.equals("")) {
            parsedObjectParam = commaSeperatedString.split(",");
        }

        return parsedObjectParam;
    }
}
