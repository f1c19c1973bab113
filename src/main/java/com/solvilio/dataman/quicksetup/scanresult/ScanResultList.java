/*
 * Holds parsed results in order, together with their images keyed by image id, so several items
 * can share one bitmap. The Parcelable form writes the items as Serializable objects and the
 * bitmaps as PNG bytes, and the Parcel constructor reads them back in the same order.
 * getRenderedBitmap draws an item's SVG graphics over a copy of its image.
 */
package com.solvilio.dataman.quicksetup.scanresult;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ScanResultList implements Parcelable, Iterable<ScanResultItem> {

    private ArrayList<ScanResultItem> items = new ArrayList<ScanResultItem>();
    /**
     * Bitmaps are kept here rather than in the items, because Bitmap is not Serializable.
     */
    private HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();

    public ScanResultList() {
    }

    public void addItem(ScanResultItem scanResultItem) {
        items.add(scanResultItem);
    }

    public Bitmap getBitmap(ScanResultItem scanResultItem) {
        // An item whose image id was never set looks up key 0. Returns null when no bitmap is
        // stored under the id.
        return bitmaps.get(scanResultItem.getImageId());
    }

    public ScanResultItem getItem(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
        return items.get(index);
    }

    @Override
    public Iterator<ScanResultItem> iterator() {
        return items.iterator();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int size() {
        return items.size();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (count, then each item, then the image map) must match
        // ScanResultList(Parcel).
        dest.writeInt(items.size());
        for (ScanResultItem item : items) {
            dest.writeSerializable(item);
        }
        HashMap<Integer, byte[]> images = new HashMap<Integer, byte[]>();
        for (Integer key : bitmaps.keySet()) {
            // Recycled bitmaps can no longer be compressed, so they are left out and are missing
            // after unparceling.
            if (!bitmaps.get(key).isRecycled()) {
                images.put(key, toPngBytes(bitmaps.get(key)));
            }
        }
        dest.writeSerializable(images);
    }

    public static final Creator<ScanResultList> CREATOR = new Creator<ScanResultList>() {
        @Override
        public ScanResultList createFromParcel(Parcel source) {
            return new ScanResultList(source);
        }

        @Override
        public ScanResultList[] newArray(int size) {
            return new ScanResultList[size];
        }
    };

    public void putBitmap(Integer key, Bitmap bitmap) {
        this.bitmaps.put(key, bitmap);
    }

    public Bitmap getRenderedBitmap(ScanResultItem resultItem) throws SVGParseException {
        Bitmap bitmap = getBitmap(resultItem);
        if (bitmap != null) {
            // Throws SVGParseException if the item's graphics are not valid SVG.
            SVG renderer = SVG.getFromString(resultItem.getGraphics());
            return renderInto(renderer, bitmap);
        }
        return null;
    }

    /**
     * Frees the pixel memory. After this, writeToParcel skips these bitmaps.
     */
    public void recycleBitmaps() {
            for (Bitmap bitmap:  this.bitmaps.values()) {
                if (!bitmap.isRecycled()) bitmap.recycle();
            }
    }

    public ScanResultList(Parcel in) {
        int numResults = in.readInt();
        for (int i = 0; i < numResults; i++) {
            ScanResultItem result = (ScanResultItem) in.readSerializable();
            addItem(result);
        }
        // Each entry is decoded from its PNG bytes into a new Bitmap.
        HashMap<Integer, byte[]> images = (HashMap<Integer, byte[]>) in.readSerializable();
        for (Integer key : images.keySet()) {
            putBitmap(key, BitmapFactory.decodeByteArray(images.get(key), 0, images.get(key).length));
        }
    }

    private static Bitmap renderInto(SVG bitmapRenderer, Bitmap image)  {
        // Sets the SVG document size to the image size before drawing; for example, a 640x480
        // image gives a 640x480 document.
        bitmapRenderer.setDocumentHeight(image.getHeight());
        bitmapRenderer.setDocumentWidth(image.getWidth());
        // Draws onto a mutable copy with the same config, so the stored bitmap is left unchanged.
        Bitmap result = image.copy(image.getConfig(), true);
        Canvas imageCanvas = new Canvas(result);
        bitmapRenderer.renderToCanvas(imageCanvas);
        return result;

    }

    private byte[] toPngBytes(Bitmap bitmap) {
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
