/*
 * Reads, writes and deletes whole files in a subdirectory of the app's internal files directory.
 * Reading and writing first create the subdirectory, and problems are reported by returning null
 * or false instead of throwing.
 */
package com.evroren.schoolbus.local;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Storage{
    /**
     * Returns the full subdirectory path, or null if it did not exist and could not be created.
     */
    private static String mkdirs(Context context, String pathName) {
        String pathFileString = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + pathName;
        File pathFile = new File(pathFileString);
        if (!pathFile.exists()) {
            if (!pathFile.mkdirs()) {
                pathFileString = null;
            }
        }

        return pathFileString;
    }

    public static boolean writeBytes(Context context, String pathName, String fileName, byte[] bytes) {
        String pathFileString = mkdirs(context, pathName);
        boolean result = false;
        if (pathFileString != null) {
            // Opening the stream replaces any existing file, and result becomes true only after
            // the whole array is written.
            try (FileOutputStream fout = new FileOutputStream(pathFileString + File.separator + fileName)) {
                fout.write(bytes);
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static boolean delete(Context context, String pathName, String fileName) {
        // No directory is created here, and the result is false when the file or its directory is
        // missing.
        File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + pathName + File.separator + fileName);
        return file.delete();
    }

    public static byte[] readBytes(Context context, String pathName, String fileName) {
        byte[] bytes = null;

        String pathFileName = mkdirs(context, pathName);
        if (pathFileName != null) {
            String s = pathFileName + File.separator + fileName;

            File file = new File(s);
            if (file.exists()) {
                try (FileInputStream fin = new FileInputStream(s)) {
                    int length = fin.available();
                    // Returns null for a missing or empty file, for a read that yields fewer bytes
                    // than available reported, or for an I/O error.
                    if (length > 0) {
                        bytes = new byte[length];
                        if (fin.read(bytes) != length) {
                            bytes = null;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }
}
