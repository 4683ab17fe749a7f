/*
 * Inflates a gzip byte array fully into memory in 512-byte chunks; data that isn't valid gzip
 * surfaces as an IOException.
 */
package com.lanrerix.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * gzip 解压
 */
public class MyZIP {

	public static byte[] readCompressObject_java(byte[] data) throws IOException {
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		// read returns -1 at the end of the stream, and each chunk may be shorter than the buffer.
		for (int len = gzip.read(buffer); len != -1; len = gzip.read(buffer)) {
			bos.write(buffer, 0, len);
		}
		gzip.close();
		return bos.toByteArray();
	}
}
