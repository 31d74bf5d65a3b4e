package com.zalvitro.androidreader.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes UTF-8 text files in the app's private files directory.
 */
public class FileStorage {

    private final Context context;

    public FileStorage(Context context) {
        this.context = context;
    }

    /** @throws FileNotFoundException when no file of that name has been written */
    public String read(String name) throws IOException {
        return readText(context.openFileInput(name));
    }

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        // try-with-resources closes the stream even when reading fails.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // The file is read 8192 characters at a time; a 20000-character file takes three reads
            // before -1.
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        }
        return text.toString();
    }

    /** Replaces the file's contents with data. */
    public void write(String data, String name) throws IOException {
        // MODE_PRIVATE truncates an existing file, so the write replaces its contents rather than
        // appending.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }
}
