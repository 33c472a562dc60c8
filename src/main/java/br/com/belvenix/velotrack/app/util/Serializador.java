/*
 * Converts Serializable objects and lists to byte arrays through Java object streams, and back
 * again. All four public methods go through the same two private helpers. The read side casts
 * whatever the stream holds to the caller's type without checking it. When a stream fails, the
 * helpers print the stack trace and return null instead of throwing.
 */
package br.com.belvenix.velotrack.app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Java serialization of objects and lists to and from byte arrays (Bundle and Intent extras).
 */
public class Serializador<T extends Serializable> {

    public byte[] serializarLista(List<T> lista) {
        return serializar(lista);
    }

    @SuppressWarnings("unchecked")
    public List<T> deserializarLista(byte[] bytes) {
        // The cast is unchecked. Bytes that hold another type fail only later, with a
        // ClassCastException where the list's elements are used.
        return (List<T>) deserializar(bytes);
    }

    public byte[] serializarObjeto(T objeto) {
        return serializar(objeto);
    }

    @SuppressWarnings("unchecked")
    public T deserializarObjeto(byte[] bytes) {
        return (T) deserializar(bytes);
    }

    private byte[] serializar(Object objeto) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(objeto);
            // Closing the object stream flushes its buffer into the byte array, so the bytes must
            // be read after this line.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Object deserializar(byte[] bytes) {
        try {
            // Bytes that do not begin with a valid serialization header throw here and end in the
            // null return. A null array is not caught this way, because ByteArrayInputStream
            // throws a NullPointerException for it.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object objeto = in.readObject();
            in.close();
            return objeto;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
