/*
 * Keeps the last 50 read results in memory and in a private app file named "readhistory", stored
 * as a JSON array through Gson. The constructor loads the file once. After that, addEntry and
 * clearHistory change the in-memory list, rewrite or delete the file, and send a local
 * "history_changed" broadcast so listeners can read getHistory again. Newest entries sit at index
 * 0, so trimming removes from the end.
 */
package com.solvilio.dataman.quicksetup.history;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.model.history.model.CDMHistoryItem;
import com.solvilio.dataman.quicksetup.scanresult.ScanResultItem;
import com.solvilio.dataman.quicksetup.scanresult.ScanResultList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.threeten.bp.LocalDateTime;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryStore {

    /**
     * Collections.synchronizedList makes single calls from different threads run one at a time.
     * Callers that iterate the list returned by getHistory must hold its lock themselves.
     */
    private List<CDMHistoryItem> history =
            Collections.synchronizedList(new ArrayList<CDMHistoryItem>());

    private Context context;
    private Gson gson;
    private LocalBroadcastManager broadcastManager;

    public HistoryStore(Context context, Gson gson, LocalBroadcastManager broadcastManager) {
        // Keeps the application context, so the store does not hold on to the context that was
        // passed in.
        this.context = context.getApplicationContext();
        this.gson = gson;
        this.broadcastManager = broadcastManager;
        loadHistory();
    }

    /**
     * Reads the whole file into one string, decodes it as a list of CDMHistoryItem and keeps at
     * most the first 50 entries. A missing file is logged at info level and leaves the history
     * empty. Any other failure is logged as a warning, and the list keeps its previous contents.
     */
    private void loadHistory() {
        try(FileInputStream fs = context.openFileInput("readhistory")) {
            StringBuilder builder = new StringBuilder();
            try (InputStreamReader inputStreamReader = new InputStreamReader(fs);
                    BufferedReader reader = new BufferedReader(inputStreamReader)) {
                String s = "";
                while ((s = reader.readLine()) != null) builder.append(s);
                Type type = new TypeToken<List<CDMHistoryItem>>() {}.getType();
                List<CDMHistoryItem> items = gson.fromJson(builder.toString(), type);
                // subList returns only a view, but addAll below copies its elements into the
                // shared list.
                items = (items.size() > 50 ? items.subList(0, 50) : items);
                this.history.clear();
                this.history.addAll(items);
            }
        }
        catch (FileNotFoundException fnf) {
            Log.i(HistoryStore.class.getSimpleName(), "History file not found");
        }
        catch (Exception e2) {
            Log.w(HistoryStore.class.getSimpleName(), "Failed to load history", e2);
        }
    }

    private void saveHistory() {
        try (FileOutputStream fout = context.openFileOutput("readhistory", Context.MODE_PRIVATE);
                OutputStreamWriter osw = new OutputStreamWriter(fout)){
            // Serializes a copy, so Gson walks a plain ArrayList instead of the synchronized
            // wrapper. Write errors are logged and swallowed, so the in-memory list can be ahead
            // of the file.
            osw.write(gson.toJson(new ArrayList<>(history)));
        }
        catch (Exception e) {
            Log.w(HistoryStore.class.getSimpleName(), "Failed to save history", e);
        }
    }

    /**
     * Records item 0 of the results: its decoded data for a good read, otherwise its full string.
     * The results must hold at least one item, or getItem throws.
     */
    public void addEntry(ScanResultList results, String deviceName) {
        ScanResultItem mainResult = results.getItem(0);
        String decodeString = mainResult.isGood() ? mainResult.getData() : mainResult.getFullString();
        this.history.add(0,new CDMHistoryItem(mainResult.isGood(), decodeString, deviceName, LocalDateTime.now()));

        // Limit to last 50 entries
        if (this.history.size() > 50) {
            // With 51 entries this drops the oldest one at index 50, bringing the list back to 50.
            this.history.remove(this.history.get(this.history.size() - 1));
        }

        saveHistory();
        // Sent after the save, so receivers find the file and the list in step.
        broadcastManager.sendBroadcast(new Intent("history_changed"));
    }

    public void clearHistory() {
        this.history.clear();
        context.deleteFile("readhistory");
        broadcastManager.sendBroadcast(new Intent("history_changed"));
    }

    public List<CDMHistoryItem> getHistory() {
        return this.history;
    }
}
