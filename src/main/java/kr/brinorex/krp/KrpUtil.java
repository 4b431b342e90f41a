/*
 * Decodes little-endian ints from byte arrays and streams, and computes a string hash that main
 * prints in hex for each argument.
 */
package kr.brinorex.krp;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

public class KrpUtil {

	public static int bytesToIntLE(byte[] bytes) {
		// Byte 0 is least significant: {01,02,03,04} gives 0x04030201.
		return unsignedByteToInt(bytes[0]) << 0 | unsignedByteToInt(bytes[1]) << 8 | unsignedByteToInt(bytes[2]) << 16 | unsignedByteToInt(bytes[3]) << 24;
	}
	
	public static int unsignedByteToInt(byte b) {
		return b & 0xff;
	}

	public static int krpHash(String str) {
		int retval=0;
		byte[] bytes = str.getBytes();
		for(int i=0,len=bytes.length;i<len;i++) {
			// Hash of "ab": 97, then (127*97+98)%20278 = 12417.
			retval=(127*retval+bytes[i])%20278;
		}
		return retval;
	}
	public static void main(String[] args) {
		for(String arg : args) {
			System.out.println(String.format("%x %s", krpHash(arg), arg));
		}
	}
	
	public static int readIntLE(InputStream r) throws IOException {
		byte[] bytes=new byte[4];
		r.read(bytes);
		return bytesToIntLE(bytes);
	}
	public static int readIntLE(DataInput r) throws IOException {
		byte[] bytes=new byte[4];
		// readFully throws EOFException when fewer than four bytes remain, which ends the record
		// loop in getFileLocations.
		r.readFully(bytes);
		return bytesToIntLE(bytes);
	}
}
