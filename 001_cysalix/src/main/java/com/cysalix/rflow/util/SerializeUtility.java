/*
 * Reads and writes one object with Java serialization; an instance binds a file so load and save
 * need no path, and each call opens a fresh stream through the static methods.
 */
package com.cysalix.rflow.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializeUtility<T extends Serializable> {
    File file;

    public SerializeUtility(File file) {
        this.file = file;
    }

    public T load() throws IOException, ClassNotFoundException {
        return load(file);
    }

    public void save(T obj) throws IOException {
        save(obj, file);
    }

    public static <T extends Serializable> T load(File file)
            throws IOException, ClassNotFoundException {
        FileInputStream inFile = new FileInputStream(file);
        ObjectInputStream s = new ObjectInputStream(inFile);
        // The cast is unchecked, so a file holding another type fails only where the caller uses
        // the result as T.
        @SuppressWarnings("unchecked")
        T ret = (T) s.readObject();
        s.close();
        inFile.close();
        return ret;
    }

    /**
     * Any Object is accepted; writeObject throws NotSerializableException if the object graph
     * holds a non-serializable object.
     */
    public static void save(Object obj, File file) throws IOException {
        FileOutputStream outFile = new FileOutputStream(file);
        ObjectOutput s = new ObjectOutputStream(outFile);
        s.writeObject(obj);
        s.flush();

        s.close();
        outFile.close();
    }
}
