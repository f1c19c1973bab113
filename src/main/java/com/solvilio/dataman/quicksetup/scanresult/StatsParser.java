/*
 * Parses a reader statistics XML document into a CDMStatData and hands the result to a callback.
 * The constructor keeps the XML as bytes. run parses them on whatever thread runs it and calls the
 * listener only when parsing completes. The text of each known element is read as an int into the
 * matching field.
 */
package com.solvilio.dataman.quicksetup.scanresult;

import android.util.Log;

import com.solvilio.dataman.quicksetup.model.parser.model.CDMStatData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class StatsParser implements Runnable {

    private StatsCallback listener;
    private byte[] xmlBytes;

    public StatsParser(String xmlString, StatsCallback listener) {
        this.listener = listener;
        // Encoded with the platform default charset, and InputStreamReader in parseStats decodes
        // with that same default.
        xmlBytes = xmlString.getBytes();
    }

    public interface StatsCallback {
        void onStatsParsed(CDMStatData cdmStatData);
    }

    private CDMStatData parseStats(InputStream inputStream)
            throws IOException, XmlPullParserException {

        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        // With namespace awareness on, getName returns local names without a prefix, which is what
        // the tag checks below compare against.
        xmlPullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = xmlPullParserFactory.newPullParser();
        CDMStatData cdmStatData = new CDMStatData();

        parser.setInput(new InputStreamReader(inputStream));
        int eventType = parser.getEventType();
        // Holds the most recent start tag and is not cleared at end tags, so whitespace text after
        // a closing tag is checked against it too.
        String tag = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) { tag = parser.getName(); }
            else if (eventType == XmlPullParser.TEXT) {
                // A failure on one value, such as non-numeric text, is logged and skipped, and the
                // other values are still read. Example: <good_reads>12</good_reads> sets total
                // reads to 12, while the whitespace after it fails parseInt and only logs a
                // warning.
                try {
                    if ("good_reads".equals(tag)) {
                        cdmStatData.setTotalReads(Integer.parseInt(parser.getText()));
                    }
                    else if ("bad_reads".equals(tag)) {
                        cdmStatData.setTotalNoReads(Integer.parseInt(parser.getText()));
                    }
                    else if ("buffer_overflows".equals(tag)) {
                        cdmStatData.setBufferOverflow(Integer.parseInt(parser.getText()));
                    }
                    else if ("trigger_overruns".equals(tag)) {
                        cdmStatData.setTriggerOverrun(Integer.parseInt(parser.getText()));
                    }
                    else if ("passed_validations".equals(tag)) {
                        cdmStatData.setPassedValidations(Integer.parseInt(parser.getText()));
                    }
                    else if ("failed_validations".equals(tag)) {
                        cdmStatData.setFailedValidations(Integer.parseInt(parser.getText()));
                    }
                    else if ("triggers_missed".equals(tag)) {
                        cdmStatData.setMissedTriggers(Integer.parseInt(parser.getText()));
                    }
                } catch (Exception e) {
                    Log.w(StatsParser.class.getSimpleName(),
                            "Failed to parse stat value "+ tag + ":" + parser.getText());
                }
            }
            eventType = parser.next();
        }
        return cdmStatData;
    }

    @Override
    public void run() {
        try {
            CDMStatData stats = parseStats(new ByteArrayInputStream(xmlBytes));
            // With a null listener the result is dropped. A parse error skips the listener and is
            // only logged.
            if (listener != null) {
                listener.onStatsParsed(stats);
            }
        }
        catch (Exception e) {
            Log.w(StatsParser.class.getSimpleName(), "Error parsing XML", e);
        }
    }
}
