/*
 * Round-trips a label and a count through Java object serialization: toBytes writes this object,
 * and the byte-array constructor reads it back and copies both fields. Reading resolves only this
 * class by name, and any other class descriptor in the stream aborts the read.
 */
package com.lorvitro.phone.bt.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializedPair implements Serializable {

	public String label;
	public int count;

	public SerializedPair(String label, int count) {
		this.label = label;
		this.count = count;
	}

	/**
	 * bytes must hold a stream written by toBytes. A failed read throws ClassCastException
	 * carrying the read error as its cause.
	 */
	public SerializedPair(byte[] bytes) {
		SerializedPair deserializedPair = (SerializedPair) fromBytes(bytes);
		this.label = deserializedPair.label;
		this.count = deserializedPair.count;
	}

	private static Object fromBytes(byte[] buf) {
		Object pair = new Object();
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// The String and int fields are written without a class descriptor of their
					// own, so this class is the only name the stream should ask to resolve.
					if (!SerializedPair.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"unexpected class in stream");
					}
					return super.resolveClass(desc);
				}
			};
			pair = ois.readObject();
			bis.close();
			ois.close();
		} catch (Exception e) {
			System.out.println("translation" + e.getMessage());
			e.printStackTrace();
			ClassCastException cce = new ClassCastException("cannot read SerializedPair: " + e);
			cce.initCause(e);
			throw cce;
		}
		return pair;
	}

	public byte[] toBytes() {
		return serializeObject(this);
	}

	public byte[] serializeObject(Object object) {
		// If writing throws, the 1024 zero bytes allocated here are returned; they lack the stream
		// header, so the byte-array constructor rejects them.
		byte[] bytes = new byte[1024];
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			// Any Serializable object can be written here, not only this class, but fromBytes
			// reads back only SerializedPair streams.
			oo.writeObject(object);
			bytes = bo.toByteArray();
			bo.close();
			oo.close();
		} catch (Exception e) {
			System.out.println("translation" + e.getMessage());
			e.printStackTrace();
		}
		return bytes;
	}

}
