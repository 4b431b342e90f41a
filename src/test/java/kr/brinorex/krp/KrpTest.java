/*
 * Tests for the archive unpacker, table decryption and name hashing. A main.hdr and main_N.ark
 * files are built in a temporary folder, the tools are run on them, and their files or captured
 * standard output are compared. The TemporaryFolder rule gives each test a fresh root for inputs
 * and outputs.
 */
package kr.brinorex.krp;

import static org.junit.Assert.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KrpTest {

	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	//Writes main.hdr with the given names and {start, name, dir, length} records, then main_N.ark files.
	private File archive(String[] names, int[][] records, byte[]... arks) throws Exception {
		File dir=tmp.newFolder();
		// The buffer is zero-filled, so each name copied at 96 plus its offset is followed by a
		// zero terminator. The name count sits at 231329, the name offset table at 231333, and
		// 20-byte records start at 312449.
		ByteBuffer hdr=ByteBuffer.allocate(312449+20*records.length).order(ByteOrder.LITTLE_ENDIAN);
		hdr.putInt(231329, names.length);
		for(int i=0, position=0;i<names.length;i++) {
			hdr.putInt(231333+4*i, position);
			byte[] name=names[i].getBytes();
			System.arraycopy(name, 0, hdr.array(), 96+position, name.length);
			position+=name.length+1;
		}
		hdr.position(312449);
		for(int[] r : records) {
			hdr.putInt(r[0]).putInt(r[1]).putInt(r[2]).putInt(r[3]).putInt(0);
		}
		Files.write(new File(dir, "main.hdr").toPath(), hdr.array());
		for(int i=0;i<arks.length;i++) {
			Files.write(new File(dir, "main_"+i+".ark").toPath(), arks[i]);
		}
		return dir;
	}

	/**
	 * Encrypts plain in place by calling decrypt, which only round-trips if decrypt is its own
	 * inverse, as decryptsStoredTable checks. It then prefixes the little-endian key.
	 */
	private byte[] dtb(int key, byte[] plain) {
		ByteBuffer stored=ByteBuffer.allocate(4+plain.length).order(ByteOrder.LITTLE_ENDIAN).putInt(key);
		new KrpTable(key).decrypt(plain, 0, plain.length);
		return stored.put(plain).array();
	}

	private interface Job {
		void run() throws Exception;
	}

	private byte[] stdout(Job job) throws Exception {
		PrintStream old=System.out;
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		//Buffered and flushed at newlines, as System.out is.
		System.setOut(new PrintStream(new BufferedOutputStream(bytes), true));
		// The finally restores System.out even when the job throws, so later tests print normally.
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toByteArray();
	}

	private byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void unpacksEveryEntry() throws Exception {
		// Record starts span the arks as one stream: start 14 is past the 14-byte main_0.ark, so
		// it reads "xyz" from main_1.ark. The .dtb entry at 5..13 is expected decrypted, and
		// "../up" stays inside out.
		File in=archive(new String[] {"a.txt", "d", "t.dtb", "../up", "b.bin"},
				new int[][] {{14, 4, 3, 3}, {0, 0, 1, 5}, {5, 2, 1, 9}},
				ByteBuffer.allocate(14).put("hello".getBytes()).put(dtb(7, "plain".getBytes())).array(), "xyz".getBytes());
		File out=new File(tmp.getRoot(), "out");
		KrpUnpacker.main(new String[] {in.getPath(), out.getPath()});
		assertArrayEquals("hello".getBytes(), read(new File(out, "d/a.txt")));
		assertArrayEquals("plain".getBytes(), read(new File(out, "d/t.dtb")));
		assertArrayEquals("xyz".getBytes(), read(new File(out, "up/b.bin")));
		assertFalse(new File(tmp.getRoot(), "up").exists());
	}

	private File assertRefused(String message, String[] names, int[][] records, byte[] ark) throws Exception {
		File in=archive(names, records, ark);
		try {
			// Output goes inside the archive folder, so the caller can check that nothing was
			// written.
			new KrpUnpacker().unpack(in.getPath(), new File(in, "out").getPath());
			fail(message);
		} catch(IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
		return in;
	}

	@Test
	public void refusesBadArchives() throws Exception {
		String[] names={"x", "d", "....//"};
		// The second record starts at 3, though the first ends at 2.
		assertRefused("bad start!", names, new int[][] {{0, 0, 1, 2}, {3, 0, 1, 2}}, new byte[5]);
		assertRefused("Short read", names, new int[][] {{0, 0, 1, 5}}, new byte[3]);
		File in=assertRefused("lies outside", names, new int[][] {{0, 0, 2, 2}}, new byte[2]);
		assertFalse(new File(in, "x").exists());
	}

	@Test
	public void decryptsStoredTable() throws Exception {
		File f=tmp.newFile("t.dtb");
		Files.write(f.toPath(), dtb(0x12345678, "no newline at the end".getBytes()));
		assertArrayEquals("no newline at the end".getBytes(), stdout(() -> KrpTable.main(new String[] {f.getPath()})));
		byte[] zeros=new byte[300];
		new KrpTable(0x12345678).decrypt(zeros, 0, zeros.length);
		// Pins the transform's output on a zero buffer for this key.
		assertEquals((byte) 0xad, zeros[0]);
		assertEquals((byte) 0x84, zeros[299]);
	}

	@Test
	public void printsHashes() throws Exception {
		assertEquals(97, KrpUtil.krpHash("a"));
		assertEquals(12417, KrpUtil.krpHash("ab"));
		String nl=System.lineSeparator();
		// Output is the hash in hex, then the name: 97 is 61 and 12417 is 3081.
		assertEquals("61 a"+nl+"3081 ab"+nl, new String(stdout(() -> KrpUtil.main(new String[] {"a", "ab"}))));
	}
}
