package com.eltenix.nativedata;

import com.eltenix.UnityTestBase;
import com.eltenix.core.logic.f;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The data an earlier version stored. */
public class NativeDataLoaderTest extends UnityTestBase {

    private void write(String path, Object stored) throws Exception {
        File file = new File(activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(stored);
        }
    }

    @Test
    public void gameObjectDataFirstThenTheSharedFile() throws Exception {
        write("Player/UsersStorages1", new f(Collections.singletonMap("coins", 5)));
        write("UsersStorages1", new f(Collections.singletonMap("coins", 1)));
        assertEquals("{\"coins\":5}", NativeDataLoader.GetNativeData("Player"));
        assertEquals("{\"coins\":1}", NativeDataLoader.GetNativeData("Enemy"));

        NativeDataLoader.RemoveNativeData("Player");
        assertEquals("{}", NativeDataLoader.GetNativeData("Player"));
    }

    @Test
    public void emptyOrForeignFilesGiveEmptyJson() throws Exception {
        new File(activity.getFilesDir(), "UsersStorages1").createNewFile();
        assertEquals("{}", NativeDataLoader.GetNativeData("Player"));
        write("UsersStorages1", "not an f");
        assertEquals("{}", NativeDataLoader.GetNativeData("Player"));
    }
}
