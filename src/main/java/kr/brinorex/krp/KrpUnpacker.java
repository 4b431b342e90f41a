/*
 * Extracts every entry listed in main.hdr from the main_N.ark files in inDir into outDir.
 * getFileLocations reads the header into entries sorted by start and checked to tile the data with
 * no gaps. unpack then reads the arks front to back without seeking, copying each entry's length
 * in turn. It moves to the next ark when the running position reaches that ark's size from
 * getArkSizes. Entries ending in .dtb begin with a four-byte key whose KrpTable decrypts the rest.
 */
package kr.brinorex.krp;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KrpUnpacker {

	public void unpack(String inDir, String outDir) throws FileNotFoundException, IOException {
		RandomAccessFile header=new RandomAccessFile(inDir+File.separator+"main.hdr", "r");
		List<FileStruct> data;
		try {
			data=getFileLocations(header);
		} finally {
			header.close();
		}
		// Sizes indexed by ark number decide where one ark ends and the next begins.
		long[] arkSizes=getArkSizes(inDir);
		int arkNum=0;
		int arkPosition=0;
		File currentArk = null;
		InputStream in = null;
		File baseDir=new File(outDir+File.separator).getCanonicalFile();
		try {
			for(FileStruct f : data) {
				if(currentArk==null) {
					currentArk=new File(inDir+File.separator+"main_"+arkNum+".ark");
					System.out.println("Reading ark "+currentArk);
					in=new FileInputStream(currentArk);
				}
				String entryPath = f.dirName+"/"+f.fileName;
				// Deleting every "../" keeps entries inside outDir, e.g. "a/../b" becomes "a/b".
				String relativePath = entryPath.replace("../", "");
				if(relativePath.equals(entryPath)) {
					System.out.println("Writing "+entryPath);
				} else {
					System.out.println("Writing "+entryPath+" as "+relativePath);
				}
				relativePath.replace("/", File.separator);
				File outFile=new File(outDir+File.separator+relativePath);
				// Canonical paths resolve links and dot segments, so this rejects any entry that
				// still escapes baseDir.
				if(!outFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
					throw new IllegalStateException("Entry "+entryPath+" lies outside of "+baseDir);
				}
				if(!outFile.getParentFile().exists() && !outFile.getParentFile().mkdirs()) {
					throw new IllegalStateException("Cannot create directories for "+outFile);
				}
				FileOutputStream out=new FileOutputStream(outFile);
				int pos=0;
				// f.length counts the key too: a 100-byte .dtb entry yields a 4-byte key and 96
				// decrypted bytes.
				boolean isDtb=f.fileName.endsWith(".dtb");
				KrpTable table = null;
				if(isDtb) {
					//read key
					int key=KrpUtil.readIntLE(in);
					table=new KrpTable(key);
					System.out.println("Decrypting... Table key is "+key);
					pos+=4;
				}
				byte[] buffer=new byte[65536];
				try {
					while(pos<f.length) {
						// Reads at most what the entry still needs, so the stream is left at the
						// first byte of the next entry.
						int len=in.read(buffer, 0, Math.min(f.length-pos, buffer.length));
						if(len<0) {
							//The ark ended before the file did.
							throw new IllegalStateException("Short read at "+(arkPosition+pos)+", f.fileStart is "+f.start+" f.length is "+f.length+" left to read is "+(f.length-pos));
						}
						if(isDtb) {
							// The table keeps state across chunks, so one table decrypts the whole
							// entry in order.
							table.decrypt(buffer, 0, len);
						}
						out.write(buffer, 0, len);
						pos+=len;
					}
				} finally {
					out.close();
				}
				arkPosition+=pos;
				// Checked only when assertions are enabled.
				assert arkPosition <= arkSizes[arkNum];
				// An ark is left only when an entry ends exactly at its size; the next entry then
				// starts at offset 0 of the next numbered ark.
				if(arkPosition == arkSizes[arkNum]) {
					//advance to next ark
					arkPosition=0;
					arkNum++;
					in.close();
					in=null;
					currentArk=null;
				} else {
					//can continue reading from the current ark
				}
			}
		} finally {
			// Closes the ark that is left open when the loop ends or throws partway through an
			// ark.
			if(in!=null) {
				in.close();
			}
		}
	}
	
	/**
	 * Maps each main_N.ark in inDir to its length by its number N, which must be below the 128
	 * slots. Missing numbers below the highest keep size 0, and with no arks the result holds a
	 * single zero.
	 */
	private long[] getArkSizes(String inDir) {
		File indir=new File(inDir);
		long[] arkSize=new long[128];
		int maxArk=0;
		for(File f : indir.listFiles()) {
			if(f.getName().matches("main_[0-9]+\\.ark")) {
				int arkNum=Integer.parseInt(f.getName().replaceFirst("main_([0-9]+)\\.ark", "$1"));
				arkSize[arkNum]=f.length();
				maxArk=Math.max(maxArk, arkNum);
			}
		}
		long[] retval=new long[maxArk+1];
		System.arraycopy(arkSize, 0, retval, 0, retval.length);
		return retval;
	}

	/**
	 * Names come from a pool of NUL-terminated strings at a fixed offset, looked up through a
	 * table of pool offsets; entry records then refer to names by index into that table.
	 */
	private List<FileStruct> getFileLocations(RandomAccessFile file) throws IOException {
		byte[] strings=new byte[231232];
		file.seek(96);
		file.readFully(strings);
		file.seek(231329);
		int hashCount = KrpUtil.readIntLE(file);
		System.out.println("Hash count: "+hashCount);
		String[] names = new String[hashCount];
		for(int i=0;i<hashCount;i++) {
			int position = KrpUtil.readIntLE(file);
			int endzero = position;
			// A name stops at its NUL byte or at the end of the pool.
			while(endzero<strings.length && strings[endzero]!=0) {
				endzero++;
			}
			names[i]=new String(strings, position, endzero-position);
		}
		// Each record is five little-endian ints, read until readFully reaches end of file; a
		// partial last record is dropped.
		file.seek(312449);
		List<FileStruct> retval=new ArrayList<FileStruct>();
		try {
			while(true) {
				int start=KrpUtil.readIntLE(file);
				int nameHash=KrpUtil.readIntLE(file);
				int dirHash=KrpUtil.readIntLE(file);
				int length=KrpUtil.readIntLE(file);
				int unknown=KrpUtil.readIntLE(file);
				// nameHash and dirHash are indexes into names.
				retval.add(new FileStruct(start, names[nameHash], names[dirHash], length, unknown));
			}
		} catch(EOFException e) {
			//end of the entry list
		}
		Collections.sort(retval, new Comparator<FileStruct>() {
			@Override
			public int compare(FileStruct o1, FileStruct o2) {
				return o1.start - o2.start;
			}
		});
		// Sorted entries must tile the data from offset 0: lengths 10 then 20 need starts 0 and
		// 10, otherwise the header is rejected.
		int position=0;
		for(FileStruct f : retval) {
			if(f.start!=position) {
				throw new IllegalStateException("bad start!");
			}
			position+=f.length;
		}
		return retval;
	}
	
	public static void main(String[] args) throws Exception {
		// Both the header directory and the output directory are required.
		if(args.length<2) {
			System.out.println("Usage: "+KrpUnpacker.class+" <krp gen dir(contains main.hdr, main_0.ark, etc..> <output dir>");
			System.exit(1);
		}
		new KrpUnpacker().unpack(args[0], args[1]);
	}
}
