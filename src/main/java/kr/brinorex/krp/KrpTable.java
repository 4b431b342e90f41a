/*
 * Builds a 256-entry table from an integer key with a linear congruential generator. Each byte is
 * XORed with a value that also overwrites the table, so bytes must be passed in stream order,
 * starting from a fresh table for each key. main decrypts a file whose first four little-endian
 * bytes hold the key.
 */
package kr.brinorex.krp;

import java.io.FileInputStream;

//The .dtb table encryption
public class KrpTable {
	
	private int[] table;
	private int in, out;
	private int key;
	
	/**
	 * Each entry takes two generator steps: bits 16-31 of the first seed fill the lower half, and
	 * bits 16-30 of the second fill the upper half.
	 */
	public KrpTable(int key) {
		this.key=key;
		table=new int[256];
		in=103;
		out=0;
		int seed=key;
		for(int i=0;i<table.length;i++) {
			seed=1103515245*seed+12345;
			int high=seed>>16&0xffff;
			seed=1103515245*seed+12345;
			int low=seed>>16&0x7fff;
			table[i]=low<<16 | high;
		}
	}
	
	public byte decrypt(byte b) {
		//Only the first 249 table entries are used.
		int value=table[out]^table[in];
		table[out]=value;
		in=(in+1)%249;
		out=(out+1)%249;
		return (byte) (b^value);
	}
	public void decrypt(byte[] buffer, int offset, int length) {
		for(int i=offset;i<offset+length;i++) {
			buffer[i]=decrypt(buffer[i]);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Reads the key from the first four bytes, then writes every following decrypted byte to
		// standard output.
		FileInputStream in=new FileInputStream(args[0]);
		byte[] keyBytes=new byte[4];
		in.read(keyBytes);
		int key=KrpUtil.bytesToIntLE(keyBytes);
		KrpTable table=new KrpTable(key);
		while(true) {
			int b=in.read();
			if(b==-1)
				break;
			System.out.write(table.decrypt((byte) b));
		}
		System.out.flush();
	}
	
	private void printData() {
		System.out.println(String.format("key is %x", key));
		for(int i=0;i<table.length;i+=4) {
			System.out.println(String.format("%02x: %08x %08x %08x %08x", i, table[i], table[i+1], table[i+2], table[i+3]));
		}
	}
}
