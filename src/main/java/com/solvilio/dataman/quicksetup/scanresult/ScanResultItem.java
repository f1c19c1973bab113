/*
 * Holds one decoded result: its data, full string, good-read flag, image id and SVG graphics. The
 * setters are package-private, so only this package, for example ResultXmlParser, fills an item.
 * Serializable lets ScanResultList write items to a Parcel.
 */
package com.solvilio.dataman.quicksetup.scanresult;

import app.scanner.reader.decoding.core.SymbologyType;

import java.io.Serializable;

public class ScanResultItem implements Serializable {

    /**
     * Key into the owning ScanResultList's bitmap map. It stays 0 when no image was attached.
     */
    private int imageId;
    private String data;
    private String graphics;
    private boolean good;
    private String fullString;

    ScanResultItem() {

    }

    public String getGraphics() {
        return graphics;
    }

    public int getImageId() {
        return imageId;
    }

    public String getData() {
        return data;
    }

    public String getFullString() {
        return fullString;
    }

    public boolean isGood() {
        return good;
    }

    void setImageId(int imageId) {
        this.imageId = imageId;
    }

    void setData(String data) {
        this.data = data;
    }

    void setFullString(String fullString) {
        this.fullString = fullString;
    }

    void setGraphics(String graphics) {
        this.graphics = graphics;
    }

    void setSymbologyType(SymbologyType symbologyType) {
    }

    void setGood(boolean good) {
        this.good = good;
    }

    void setIgnored(String ignore) {
    }
}
