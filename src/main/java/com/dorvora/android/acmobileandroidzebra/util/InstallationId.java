/*
 * Gives the app an identifier that survives restarts. The first call creates a file in the app's
 * files directory holding a random UUID, and every call then returns the text read from that file,
 * cached in a static field for the rest of the process. The method is synchronized, so two threads
 * cannot both create the file.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    private static String installationId = null;

    public synchronized static String getInstallationId(Context context) {
        if (installationId == null) {
            File installationFile = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installationFile.exists()) {
                    writeNewIdFile(installationFile);
                }
                installationId = readIdFile(installationFile);
            } catch (Exception e) {
                // Any I/O failure is rethrown unchecked, so a caller never receives null.
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }

    private static String readIdFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The whole file is read; a 36-character UUID string occupies 36 bytes.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decoded with the platform default charset, the same one used to encode the UUID when it
        // was written.
        return new String(bytes);
    }

    private static void writeNewIdFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
