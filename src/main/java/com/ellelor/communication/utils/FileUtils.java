package com.ellelor.communication.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * File helpers for the local data directories.
 */
public class FileUtils {

    private FileUtils() {

    }

    /**
     * Returns whether the directory at {@code path} exists; a missing one is created (with its
     * parents) and false is returned.
     */
    public static boolean isFileExist(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        // The result of mkdirs is not checked: false means only that the directory was missing,
        // not that it was created.
        file.mkdirs();
        return false;
    }

    /**
     * Deletes everything inside {@code dir}, sub-directories included. The directory itself is
     * kept so that it can be written to again. Returns true when every entry was removed.
     */
    public static boolean deleteDirWihtFile(File dir) {
        boolean result = true;
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be listed; that counts as
        // success.
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A directory is emptied first because File.delete fails on a non-empty one.
                result &= deleteDirWihtFile(file);
            }
            // &= rather than && keeps deleting the remaining entries after a failure.
            result &= file.delete();
        }
        return result;
    }

    /**
     * Reads the whole file. A file that cannot be read gives an empty array.
     */
    public static byte[] getByteArrayFromFile(File file) {
        // A missing file has length 0. The stream then throws FileNotFoundException, and the catch
        // returns an empty array.
        byte[] buffer = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            int offset = 0;
            int read;
            // read may return fewer bytes than asked, so the loop runs until the buffer is full or
            // the stream ends. If the file shrank, the tail stays zero.
            while (offset < buffer.length && (read = fis.read(buffer, offset, buffer.length - offset)) > 0) {
                offset += read;
            }
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
