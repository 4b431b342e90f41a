/*
 * Holds one header entry: its archive offset, its byte length, its resolved file and directory
 * names, and an uninterpreted field.
 */
package kr.brinorex.krp;

public class FileStruct {
	public int start, length, unknown;
	public String fileName, dirName;
	
	public FileStruct(int start, String fileName, String dirName, int length, int unknown) {
		this.start=start;
		this.fileName=fileName;
		this.dirName=dirName;
		this.length=length;
		this.unknown=unknown;
	}
}
