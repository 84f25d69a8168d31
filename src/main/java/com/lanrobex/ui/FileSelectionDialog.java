package com.lanrobex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List dialog for picking a file. It shows one folder at a time, folders first; tapping a folder
 * (or "..") shows that folder, tapping a file hands it to the listener.
 */
public class FileSelectionDialog
{
	/** Receives the picked file, or null when a folder could not be read. */
	public interface OnFileSelectListener {
		void onFileSelect( File file );
	}

	private final Context mContext;
	private final OnFileSelectListener mListener;

	public FileSelectionDialog( Context context, OnFileSelectListener listener ) {
		mContext = context;
		mListener = listener;
	}

	/**
	 * Shows the entries of folder. If it cannot be listed, no dialog is shown and the listener
	 * gets null.
	 */
	public void show( File folder ) {
		File[] files = folder.listFiles();
		if( files == null ) {
			mListener.onFileSelect( null );
			return;
		}

		final List<FileInfo> entries = new ArrayList<FileInfo>();
		for( File file : files ) {
			entries.add( new FileInfo( file.getName(), file ) );
		}
		Collections.sort( entries );
		if( folder.getParent() != null ) {
			entries.add( 0, new FileInfo( "..", new File( folder.getParent() ) ) );
		}

		String[] names = new String[entries.size()];
		for( int i = 0; i < names.length; i++ ) {
			FileInfo info = entries.get( i );
			names[i] = info.getFile().isDirectory() ? info.getName() + "/" : info.getName();
		}

		new AlertDialog.Builder( new ContextThemeWrapper( mContext,
				com.obsarex.gnss.R.style.Theme_AppCompat_Light_DialogWhenLarge ) )
			.setTitle( folder.getPath() )
			.setItems( names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					File file = entries.get( which ).getFile();
					if( file.isDirectory() ) {
						show( file );
					} else {
						mListener.onFileSelect( file );
					}
				}
			} )
			.show();
	}
}
