/*
 * Reads a whole file into memory as a list with one entry per line, and can delete that file
 * afterwards. The constructor opens the stream, and readLines reads it to the end and closes it,
 * so getLines is complete as soon as construction returns.
 */
package com.solvilio.dataman.quicksetup.device2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LineFileReader {

    private File file;
    private ArrayList<String> lines = new ArrayList<>();

    public LineFileReader(File fileToRead) throws IOException {
        this.file = fileToRead;
        readLines(new FileInputStream(fileToRead));
    }

    private void readLines(InputStream inputStream) throws IOException {
        // The reader uses the platform default charset, and readLine strips the line terminators.
        // The finally block closes the reader, and with it the file stream, even when a read
        // fails.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String line = null;
            while((line = reader.readLine()) != null){
                lines.add(line);
            }
        } finally {
            reader.close();
        }
    }

    public List<String> getLines() {
        // Returns the internal list itself, so changes made by a caller alter this reader's lines.
        return lines;
    }

    public void deleteFile(){
        if (file != null){
            file.delete();
        }
    }
}
