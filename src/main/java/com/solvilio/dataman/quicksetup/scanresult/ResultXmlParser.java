/*
 * Turns a reader's ResultList into a ScanResultList. parse takes the first item flagged READ_XML
 * and walks its XML with a pull parser, making one ScanResultItem per result element. When there
 * is no such item, it falls back to the first READ_STRING item as a single plain result. During
 * the walk, image_id attributes are matched against IMAGE and IMAGE_GRAPHICS items of the same
 * input: bitmaps go into the output list and SVG overlays go onto the items. The input and output
 * live in fields for the length of a call, and the helper methods read them there.
 */
package com.solvilio.dataman.quicksetup.scanresult;

import android.graphics.Bitmap;
import android.util.Log;

import app.scanner.reader.decoding.core.SymbologyType;
import app.scanner.reader.decoding.core.results.ResultItem;
import app.scanner.reader.decoding.core.results.ResultList;

import com.solvilio.dataman.sdk.ResultFlags;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ResultXmlParser {

    /**
     * Set at the start of each parse call and read by getItemsOfType and findImageItem. Every call
     * replaces both fields.
     */
    private ResultList input;
    private ScanResultList results;

    /**
     * A name that matches no value's getLabel() gives UNKNOWN rather than an error.
     */
    private SymbologyType toSymbology(String symbologyName) {
        for (SymbologyType symbol : SymbologyType.values()) {
            if (symbol.getLabel().equals(symbologyName)) {
                return symbol;
            }
        }
        return SymbologyType.UNKNOWN;
    }

    /**
     * An input with neither kind of item gives an empty list. Only the first matching item of each
     * kind is used.
     */
    public ScanResultList parse(ResultList inputValue) throws IOException, XmlPullParserException {
        input = inputValue;
        results = new ScanResultList();
        List<ResultItem> haystack  = getItemsOfType(ResultFlags.READ_XML);

        if (haystack.isEmpty()) {
            haystack = getItemsOfType(ResultFlags.READ_STRING);

            if (!haystack.isEmpty()) {
                ScanResultItem item = new ScanResultItem();
                item.setData(haystack.get(0).getDataString());
                results.addItem(item);
            }
        }
        else {
            String resultXml = haystack.get(0).getDataString();
            parseResultXml(resultXml);
        }
        return results;
    }

    /**
     * Keeps input order and returns an empty list, not null, when nothing matches.
     */
    private List<ResultItem> getItemsOfType(ResultFlags type) {
        List<ResultItem> items = new ArrayList<ResultItem>();
        for (ResultItem i : input.getItems()) {
            if (i.getKey().getFlags().equals(type)) {
                items.add(i);
            }
        }
        return items;
    }

    /**
     * Returns the first item whose flags and id both match, or null if none does.
     */
    private ResultItem findImageItem(ResultFlags type, int imageId) {
        for (ResultItem i : input.getItems()) {
            if (i.getKey().getFlags().equals(type) && i.getKey().getId() == imageId) {
                return i;
            }
        }
        return null;
    }

    /**
     * Walks the pull events once. The first result element becomes the root and is given the whole
     * XML. Every later result element is a sub-result: its tags, attributes and text are rebuilt
     * into subResultXml until its end tag, and then the current item falls back to the root.
     * Example: root result with image_id="0", then a nested result with id="2", gives two items in
     * that order, and text after the nested end tag updates the root again.
     */
    private void parseResultXml(String resultXml) throws IOException, XmlPullParserException {
       XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
       XmlPullParser resultParser = parserFactory.newPullParser();
       resultParser.setInput(new StringReader(resultXml));

       int eventType = resultParser.getEventType();
       String resultTag = null;
       String currentTag =null;
       String encoding = null;
       boolean inGeneral = false;
       boolean inValidation = false;
       boolean appendTagValue = false;
       StringBuilder subResultXml = new StringBuilder();
       ScanResultItem rootResultItem = null;
       ScanResultItem resultItem = null;
       while(eventType != XmlPullParser.END_DOCUMENT) {
           if (eventType == XmlPullParser.START_DOCUMENT) {}
           else if(eventType == XmlPullParser.START_TAG) {
               currentTag = resultParser.getName();
               // Read at every start tag, so when full_string text arrives it holds that element's
               // own encoding attribute.
               encoding = resultParser.getAttributeValue(null, "encoding");
               if ("general".equals(currentTag)) {
                   inGeneral = true;
               }
               else if ("validation".equals(currentTag)) {
                   inValidation = true;
               }
               else if ("result".equals(currentTag)) {
                   resultItem = new ScanResultItem();
                   if (rootResultItem == null) {
                       resultItem.setIgnored(resultXml);
                       rootResultItem = resultItem;
                   }
                   else {
                       // Reset so each sub-result captures only its own XML.
                       subResultXml.setLength(0);
                       appendTagValue = true;
                   }
                   try {
                       // A missing or non-numeric image_id throws here. The item is still added
                       // below, just without image or graphics.
                       int imageId = Integer.valueOf(resultParser.getAttributeValue(null, "image_id"));
                       String resultId = resultParser.getAttributeValue(null, "id");
                       ResultItem imageItem = findImageItem(ResultFlags.IMAGE, imageId);
                       if (imageItem != null) {
                           try {
                               // If the item's data is not a Bitmap, the cast throws and the
                               // Throwable catch logs it. The item then keeps image id 0, because
                               // setImageId runs only after the bitmap is stored.
                               results.putBitmap(imageId, (Bitmap) imageItem.getData());
                               resultItem.setImageId(imageId);
                           } catch (Throwable e) {
                               Log.d(getClass().getSimpleName(), "Failed to get image bitmap", e);
                           }
                       }
                       ResultItem graphicsItem = findImageItem(ResultFlags.IMAGE_GRAPHICS, imageId);
                       // Graphics need both an IMAGE_GRAPHICS item with the same image id and an
                       // id attribute, which selects the shapes for this result.
                       if (graphicsItem != null && resultId != null) {
                           String graphicsXml = graphicsItem.getDataString();
                           resultItem.setGraphics(GraphicsExtractor.extract(graphicsXml, resultId));
                       }
                   }catch (Exception e) {
                       Log.d(ResultXmlParser.class.getSimpleName(), "Failed to get image_id from result xml", e);
                   }
                   // Each item is added at its start tag, so items appear in document order: root
                   // first, then the sub-results.
                   results.addItem(resultItem);
               }
               if (appendTagValue) {
                   // Rebuilds the start tag from its name and attributes, each written as
                   // name="value" followed by a space, for example <result id="2" image_id="1" >.
                   // A sub-result's own start tag is included because appendTagValue was set just
                   // above.
                   subResultXml.append("<" + resultParser.getName() + " ");
                   for (int i = 0; i < resultParser.getAttributeCount(); i++) {
                       subResultXml.append(resultParser.getAttributeName(i) + "=\"" + resultParser.getAttributeValue(i)+ "\" ");
                   }
                   subResultXml.append(">");
               }
           }
           else if ((eventType == XmlPullParser.END_TAG)) {
               resultTag = resultParser.getName();
               if (appendTagValue) {
                   subResultXml.append("</" + resultParser.getName() + ">");
               }
               if ("general".equals(resultTag)) {
                   inGeneral = false;
               }
               else if ("validation".equals(resultTag)) {
                   inValidation = false;
               }
               else if ("result".equals(resultTag)) {
                   // Ends the capture and makes the root current again, so later text updates the
                   // root item.
                   if(appendTagValue) {
                      resultItem.setIgnored(subResultXml.toString());
                      appendTagValue = false;
                   }
                   resultItem = rootResultItem;
               }
               // Cleared so that whitespace between elements is not read as a value of the element
               // just closed.
               currentTag = null;
           }
          else if (eventType == XmlPullParser.TEXT) {
              if (appendTagValue) {
                   subResultXml.append(resultParser.getText());
              }
              // An exception while handling one text value is logged, and the walk continues with
              // the next event.
              try {
                   if (inGeneral) {
                       if ("status".equals(currentTag)) {
                           // Only the exact text "GOOD READ" marks a good read; any other status
                           // text sets false.
                           if ("GOOD READ".equals(resultParser.getText())) {
                               resultItem.setGood(true);
                           } else {
                               resultItem.setGood(false);
                           }
                       }
                       else if ("symbology".equals(currentTag)) {
                           resultItem.setSymbologyType(toSymbology(resultParser.getText()));
                       }
                       else if ("full_string".equals(currentTag)) {
                           String fullString = resultParser.getText();
                           // Data is set only for base64 content; a full_string without that
                           // encoding leaves data unset. The decoded bytes become a String in the
                           // platform default charset.
                           if (encoding != null && "base64".equals(encoding)) {
                               byte[] binData = fullString.getBytes();
                               resultItem.setData(new String(android.util.Base64.decode(binData, android.util.Base64.DEFAULT)));
                           }
                       }
                   }
                   else if (inValidation) {
                       if ("status".equals(currentTag)) {
                           if ("valid".equals(resultParser.getText())) {
                           }else if ("error".equals(resultParser.getText())) {
                           }
                       }
                       else if ("error".equals(currentTag)) {
                           // The validation error text is stored as the full string, which
                           // HistoryStore records when a read is not good.
                           resultItem.setFullString(resultParser.getText());
                       }
                   }
              }catch (Exception e) {
                   Log.w(ScanResultItem.class.getSimpleName(),
                           "Failed to parse xml result value " + currentTag + ":" + resultParser.getText(), e);
              }
          }
          eventType = resultParser.next();
       }
    }
}
