/*
 * Serializes an object with Java serialization into an in-memory byte array and encodes the bytes
 * as one line of Base64 text; fromString reverses both steps, decoding the Base64 and reading the
 * object back.
 */
package com.motorola.ptt.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable into a string that fits in a preference, and back.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toString(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(object);
        } finally {
            // Closing flushes the object stream's buffered bytes into the array. It must come
            // before toByteArray below, or the encoded text would be cut short.
            out.close();
        }
        // NO_WRAP keeps the Base64 on one line, without the line breaks that DEFAULT inserts.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Object fromString(String text) throws IOException, ClassNotFoundException {
        byte[] data;
        try {
            data = Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Bad Base64 is reported as an IOException, the same checked failure as a corrupt
            // stream, so callers handle a single exception type.
            throw new IOException("not a serialized object", e);
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
