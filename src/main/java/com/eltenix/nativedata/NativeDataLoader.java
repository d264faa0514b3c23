/*
 * Reads and deletes a serialized storage file under the app's files directory. The file is looked
 * for first at filesDir/gameObjectName/FILE_NAME and then at filesDir/FILE_NAME. GetNativeData
 * opens whichever of these exists and deserializes one object through DecompressibleInputStream.
 * If that object is an f, it returns its GetJson() text; in every other case it returns "{}".
 */
package com.eltenix.nativedata;

import com.eltenix.core.logic.f;
import com.eltenix.core.utils.DecompressibleInputStream;
import com.eltenix.core.utils.IOUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class NativeDataLoader {

    /**
     * The storage version is part of the name, so a file written under a different VERSION_STORAGE
     * is not found.
     */
    private static final String FILE_NAME = "UsersStorages" + IOUtils.VERSION_STORAGE;

    public static void RemoveNativeData(String gameObjectName){
        try {

            // Both the root-level file and the per-name file are deleted, so a later GetNativeData
            // cannot fall back to the root copy.
            File removeFileOld = new File(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + File.separator + FILE_NAME);
            if(removeFileOld.exists()) removeFileOld.delete();

            File removeFile = new File(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + File.separator + gameObjectName + File.separator + FILE_NAME);
            if(removeFile.exists()) removeFile.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String GetNativeData(String gameObjectName) {

        FileInputStream fis = null;
        DecompressibleInputStream input = null;
        try {

            // The per-name path wins when both files exist. With neither file present, fis stays
            // null and the method returns "{}" below.
            if (new File(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + File.separator + gameObjectName + File.separator + FILE_NAME).exists()) {
                fis = new FileInputStream(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + File.separator + gameObjectName + File.separator + FILE_NAME);
            } else if (new File(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + File.separator + FILE_NAME).exists()) {
                fis = new FileInputStream(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + File.separator + FILE_NAME);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "{}";
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }

        Object cont = null;
        try {
            // An empty file gives 0 here, so nothing is deserialized and the result is "{}".
            if ((fis != null ? fis.available() : 0) > 0) {
                input = new DecompressibleInputStream(fis);
                cont = input.readObject();
            }
        } catch (Exception c) {
            c.printStackTrace();
        } finally {
            try {
                if (input != null) input.close();
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A return inside finally replaces the normal result, so a failed close gives "{}"
                // even after a successful read.
                return "{}";
            }
        }
        if (cont != null && cont instanceof f) {
            return ((f) cont).GetJson().toString();
        } else {
            return "{}";
        }
    }
}
