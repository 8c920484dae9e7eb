/*
 * File helpers that check whether a file exists and save a stream to disk, creating parent folders
 * as needed.
 */
package com.cocos.game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * With headerCheck, an empty file counts as missing.
     */
    public boolean isFileExist(String path, boolean headerCheck) {
        File file = new File(path);
        // isFile is false for a directory, so a folder at path never counts as existing.
        return file.isFile() && (!headerCheck || file.length() > 0);
    }

    /**
     * Writes the stream to dir + fileName, making the folders. Returns the written file's path, or
     * null when it fails.
     */
    public String write2SDFromInput(String dir, String fileName, InputStream input) {
        // dir and fileName are joined as plain text, so dir must end with a separator: "a/" +
        // "b.js" gives a/b.js. The input stream is not closed here.
        File file = new File(dir + fileName);
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int readSize;
            while ((readSize = input.read(buffer)) != -1) {
                output.write(buffer, 0, readSize);
            }
            // An IOException raised while try-with-resources closes the output also lands in the
            // catch, so null is returned in that case too.
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
