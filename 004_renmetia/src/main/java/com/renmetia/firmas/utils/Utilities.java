/*
 * Static java.io file helpers: whole-file reads and writes through RandomAccessFile, recursive
 * directory deletion, and moves by renaming into a directory.
 */
package com.renmetia.firmas.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Utilities {

	public static void main(String[] args) {
		readFile("test.txt");
	}

	/**
	 * Permite leer bytes desde un archivo.
	 */
	public static byte[] readFile(String filePath) {
		File f = new File(filePath);
		if (f.exists()) {
			try {
				RandomAccessFile r = new RandomAccessFile(f, "r");
				byte[] arr = new byte[(int) r.length()];
				r.read(arr);
				r.close();
				return arr;
			} catch (Exception e) {
				return null;
			}

		}
		return null;
	}
	
	

	/**
	 * With erase false, an existing file makes createNewFile return false, so nothing is written;
	 * the method returns true only after the write completes.
	 */
	public static boolean writeFile(String filePath, byte[] content,boolean erase) throws IOException {
		File f = new File(filePath);
		if(erase && f.exists()){
			f.delete();
		}
		if (f.createNewFile()) {
			try {
				RandomAccessFile r = new RandomAccessFile(f, "rw");
				r.write(content);
				r.close();
				return true;
			} catch (Exception e) {
				return false;
			}

		}
		return false;
	}

	/**
	 * Empties subdirectories depth-first before deleting, since File.delete removes only empty
	 * directories; the result is that of the final delete.
	 */
	public static boolean deleteDir(File fdir) {
		File[] lf = fdir.listFiles();
		for (int i = 0; i < lf.length; i++) {
			if (lf[i].isDirectory()) {
				deleteDir(lf[i]);
			} else {
				lf[i].delete();
			}
		}

		return fdir.delete();

	}

	/**
	 * Renames each direct child of src into dest under the same name, ignoring each rename's
	 * result.
	 */
	public static void moveDirContentToDir(File src, File dest) {
		File[] lf = src.listFiles();
		for (int i = 0; i < lf.length; i++) {
			lf[i].renameTo(new File(dest.getAbsolutePath() + File.separator
					+ lf[i].getName()));
		}
	}
	
	public static void moveFilesToDir(File[] files, File dest) {
		for (File file : files) {
			file.renameTo(new File(dest.getAbsolutePath() + File.separator
					+ file.getName()));
		}
	}
	

}
