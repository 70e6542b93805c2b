/*
 * Pairs a file path with a selected flag, both public and set by the constructor.
 */
package com.raltania;

public class FileInfo {
	public String filePath;
	public boolean Selected;
	
	public FileInfo(String path,boolean select) {
		filePath=path;
		Selected=select;
	}

}
