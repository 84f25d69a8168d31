package com.lanrobex.ui;

import java.io.File;

/**
 * One entry of a file list: the name shown, the file itself and whether it is selected. Sorts
 * folders before files, then by name ignoring case.
 */
public class FileInfo implements Comparable<FileInfo>
{
	private final String mName;
	private final File mFile;
	private boolean mSelected = false;

	public FileInfo( String name, File file ) {
		mName = name;
		mFile = file;
	}

	public String getName() {
		return mName;
	}

	public File getFile() {
		return mFile;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected( boolean selected ) {
		mSelected = selected;
	}

	@Override
	public int compareTo( FileInfo another ) {
		boolean dir = mFile.isDirectory();
		if( dir != another.mFile.isDirectory() ) {
			return dir ? -1 : 1;
		}
		return mName.compareToIgnoreCase( another.mName );
	}
}
