/*
 * Stores Java-serialized objects and strings as files in the app's private files directory. The
 * storage methods (isStorageExist, saveStorage, loadStorage, deleteStorage) add VERSION_STORAGE to
 * the name they are given. The string methods use the name exactly as passed, so the two groups
 * never read each other's files. loadStorage always tries to give the caller a usable object: when
 * the file is missing, empty, unreadable or holds another type, it builds a fresh instance with
 * the class's no-argument constructor. Small helpers turn bytes into lowercase hex text.
 */
package com.eltenix.core.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Class for work with files
 */

public class IOUtils {

    /**
     * Suffix added to every storage name, so a storage named "session" lives in the file
     * "session1".
     */
    public static final String  VERSION_STORAGE = "1";

    public static boolean isStorageExist(Context context, String name) {
        name += VERSION_STORAGE;
        // Builds the same path that openFileOutput and openFileInput use under getFilesDir, so
        // this check sees the files the storage methods write.
        File f = new File(context.getFilesDir().getAbsolutePath() + File.separator + name);
        return f.exists();
    }

    /**
     * Returns false for a null object or when serialization throws IOException; MODE_PRIVATE
     * replaces any earlier contents of the file.
     */
    public static boolean saveStorage(Context context, Object storageObject, String name) {
        if(storageObject == null)
            return false;

        name += VERSION_STORAGE;
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(name, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {

        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(fos);
            out.writeObject(storageObject);
            out.reset();
            return true;
        } catch (IOException ex) {
            return false;
        } finally {
            try {
                if(fos != null) fos.close();
            } catch (IOException e) {
            }
            try {
                if(out != null) out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The result comes from one of two paths: the stored object cast to cls, or getNew(cls) when
     * the file is missing, empty, unreadable or of another class.
     */
    public static <T> T loadStorage(Context context, Class<T> cls, String name) {
        name += VERSION_STORAGE;

        FileInputStream input = null;
        try {
            File storage = new File(context.getFilesDir().getAbsolutePath() + File.separator + name);
            if (!storage.exists()) {
                // Creating an empty file here means isStorageExist returns true afterwards even
                // though nothing was saved; the next load reaches the available() check below and
                // again returns a new instance.
                storage.createNewFile();
                return getNew(cls);
            }
            input = context.openFileInput(name);
        } catch (FileNotFoundException e) {
            return getNew(cls);
        } catch (Exception e) {
            return getNew(cls);
        }

        ObjectInputStream objectInput = null;
        Object returnObj = null;
        try {
            // An empty file has no serialization header, so it is skipped rather than handed to
            // ObjectInputStream; returnObj stays null and the fallback below applies.
            if(input.available() > 0) {
                objectInput = new ObjectInputStream(input);
                returnObj = objectInput.readObject();
            }
        } catch (Exception e) {
            // Read and deserialization errors are only logged, and control falls through to
            // getNew.
            Logger.d("Error loading file: " + name);
        } finally {
            try {
                if(objectInput != null) objectInput.close();
                if(input != null) input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if(returnObj != null) {
                // A stored object of another class makes cast throw ClassCastException, which is
                // swallowed so the caller gets a new instance instead.
                return cls.cast(returnObj);
            }
        } catch (ClassCastException e) {
        }

        return getNew(cls);
    }

    /**
     * Uses the public no-argument constructor, so getNew(String.class) gives "". It returns null
     * when no such constructor exists or it throws, which is why callers such as loadSessionData
     * check for null.
     */
    private static <T> T getNew(Class<T> cls) {
        Logger.d("Create new " + cls.getName());
        try {
            return cls.getConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes under the raw name without VERSION_STORAGE. An IOException is only logged, so the
     * caller cannot tell whether the write succeeded.
     */
    public static void saveString(Context context, String name, String string) {
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(string);

        } catch (IOException ex) {
            Logger.d("Error saving file");
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static String loadString(Context context, String name) {
        // getFileStreamPath resolves the name in the same private directory openFileOutput writes
        // to, so this reads what saveString wrote.
        return loadString(context.getFileStreamPath(name));
    }

    public static boolean deleteString(Context context, String name) {
        // Returns false when the file is absent or could not be removed.
        return context.getFileStreamPath(name).delete();
    }

    /**
     * Returns "" for a missing file, an unreadable stream, a null object or a non-String object,
     * so a failure cannot be told apart from a stored empty string.
     */
    public static String loadString(File file) {
        FileInputStream input = null;
        ObjectInputStream objectInput = null;
        try {
            input = new FileInputStream(file);
            objectInput = new ObjectInputStream(input);
            Object obj = objectInput.readObject();
            if (obj != null) {
                if(obj instanceof String) {
                    return (String)obj;
                }
            }
        } catch (Exception e) {
            Logger.d("Error loading file: " + file.getName());
        } finally {
            try {
                if(objectInput != null) objectInput.close();
                if(input != null) input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static boolean deleteStorage(Context context, String name) {
        name += VERSION_STORAGE;
        // Adds the same suffix the other storage methods add; deleteFile returns false when no
        // such file exists.
        return context.deleteFile(name);
    }

    /**
     * Index i holds the lowercase hex digit for the value i, so any 4-bit value from the masks
     * below is a valid index.
     */
    private static final String[] hexSymbols = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b",
            "c", "d", "e", "f" };

    private static final int BITS_PER_HEX_DIGIT = 4;

    @SuppressWarnings("unused")
    private static String toHexFromBytes(byte[] bytes) {

        if (bytes == null || bytes.length == 0) {
            return "";
        }

        // Each byte becomes exactly two characters.
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (byte hashByte : bytes) {

            sb.append(toHexFromByte(hashByte));

        }

        return sb.toString();

    }

    @SuppressWarnings("unused")
    private static int stringHexToInt(String value) {
        return Integer.parseInt(value.toUpperCase(), 16);
    }

    private static String toHexFromByte(byte b) {
        // The byte is widened to int with its sign before the shift, so the mask is what limits
        // the index to 0..15. For example, (byte)0xAB is -85, which is 0xFFFFFFAB; shifting gives
        // 0x0FFFFFFA, masking gives 0xA, the low nibble is 0xB, and the result is "ab".
        byte leftSymbol = (byte) ((b >>> BITS_PER_HEX_DIGIT) & 0x0f);
        byte rightSymbol = (byte) (b & 0x0f);
        return (hexSymbols[leftSymbol] + hexSymbols[rightSymbol]);
    }


}
