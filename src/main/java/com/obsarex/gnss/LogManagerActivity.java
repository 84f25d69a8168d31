/*
 * Lists the entries of one folder and lets the user step into subfolders, including a ".." entry
 * for the parent, or toggle the selection of files. Buttons then act on the selection: open the
 * text viewer, open the map viewer, delete or rename. onCreate reads the optional "initialdir" and
 * "ext" extras and calls updateView(), which has fill() build a new adapter for currentFolder and
 * updateUI() enable the buttons for the current selection count. After a delete, or a successful
 * rename, updateView() runs again, so the list is rebuilt from disk.
 */
package com.obsarex.gnss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrobex.maps._Log;
import com.lanrobex.ui.FileInfo;
import com.lanrobex.ui.FileInfoArrayAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class LogManagerActivity
	extends Activity
	implements AdapterView.OnItemClickListener, View.OnClickListener
{

	static final String	TAG	= "LogManagerActivity";

	private FileInfoArrayAdapter mAdapter;
	private ListView mListview;
	private TextView mFolderTextView;

	private Button mNMEAButton;
	private Button mMapButton;
	private Button mDeleteButton;
	private Button mRenameButton;

	/**
	 * Static, so it outlives this activity. fill() overwrites it with an absolute path, so the
	 * next launch reopens the last folder visited, unless it names a folder in "initialdir".
	 */
	static String currentFolder = "sdcard/gnss/nmea/";
	/**
	 * Extensions taken from the "ext" extra, stored without a dot; null means every file is
	 * listed.
	 */
	private String[] mExt;

	/////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_Log.i(TAG, "onCreate");

		setContentView(R.layout.activity_logmanager);

		///////////////////////////////////////////////////////////////////////
		//
		// get handles

		mFolderTextView = findViewById(R.id.log_folder_text);

		///////////////////////////////////////////////////////////////////////
		//
		// 一覧（リスト）
		//

		mListview = findViewById(R.id.file_listview);
		mListview.setScrollingCacheEnabled(false);
		// Row clicks go to onItemClick; each button below has its own listener, so the class's
		// onClick stays empty.
		mListview.setOnItemClickListener(this);

		////////////////////////////////////////////////////////////////////////
		//
		// ボタン
		//

		// NMEA
		mNMEAButton = findViewById(R.id.log_nmea_button);
		mNMEAButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onShowNMEA();
			}
		});

		// Map
		mMapButton = findViewById(R.id.log_map_button);
		mMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onShowMap();
			}
		});

		// Delete
		mDeleteButton = findViewById(R.id.log_delete_button);
		mDeleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDeleteFiles();
			}
		});

		// Rename
		mRenameButton = findViewById(R.id.log_rename_button);
		mRenameButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onRenameFile();
			}
		});

		///////////////////////////////////////////////////////////////////////
		//
		// プログラムパラメータ
		//

		String strInitialDir = null;
		String strExt = null;

		// Both extras are optional: without "initialdir" the folder held in currentFolder is
		// reopened, and without "ext" nothing is filtered.
		Bundle extras = getIntent().getExtras();
		if ( extras != null )
		{
			strInitialDir = extras.getString("initialdir");
			strExt = extras.getString("ext");
		}

		// 初期化
		if ( strInitialDir != null )
		{
			File f = new File(strInitialDir);
			// A path that is not an existing directory leaves currentFolder unchanged.
			if ( !f.isDirectory() )
			{
				// TODO:	不正なディレクトリを指定された場合
			}
			else
			{
				currentFolder = strInitialDir;
			}
		}

		// 拡張子フィルタ
		if ( strExt != null )
		{
			// 拡張子をいったんカウントする
			StringTokenizer tokenizer = new StringTokenizer(strExt, "; ");
			// The delimiter string "; " makes both semicolons and spaces separators, so "nmea;
			// txt" yields "nmea" and "txt"; this first pass only counts tokens to size the array.
			int iCountToken = 0;
			while ( tokenizer.hasMoreTokens() )
			{
				tokenizer.nextToken();
				iCountToken++;
			}
			// 拡張子を配列にセットする
			if ( iCountToken != 0 )
			{
				// A string made only of separators gives no tokens and leaves mExt null, so no
				// filter applies; a fresh tokenizer is needed below because a StringTokenizer
				// cannot be rewound.
				mExt = new String[iCountToken];
				tokenizer = new StringTokenizer(strExt, "; ");
				iCountToken = 0;
				while ( tokenizer.hasMoreTokens() )
				{
					mExt[iCountToken] = tokenizer.nextToken();
					iCountToken++;
				}
			}
		}

		///////////////////////////////////////////////////////////////////////
		//
		// アクションバーのホームボタン

		if ( Build.VERSION.SDK_INT >= 14 )
		{
			// onOptionsItemSelected finishes the activity for any item, so this up arrow closes
			// the screen.
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}

		///////////////////////////////////////////////////////////////////////
		//
		// update

		// view update
		updateView();
	}

	////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v)
	{
	}

	/**
	 * A directory row, ".." included, is entered through fill(), which replaces the adapter. A
	 * file row flips its FileInfo selection and asks the adapter for the clicked row again,
	 * passing the existing view, so the change shows without relisting. updateUI() then recounts
	 * the selection.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		FileInfo fileinfo = mAdapter.getItem(position);
		if ( fileinfo.getFile().isDirectory() )
		{
			// ディレクトリの場合は移動
			fill(fileinfo.getFile());
		}
		else
		{
			// そのほかは選択トグル
			fileinfo.setSelected(!fileinfo.isSelected());
			parent.getAdapter().getView(position, view, parent);
		}

		// UI
		updateUI();
	}

	////////////////////////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		_Log.i(TAG, "#" + "onOptionsItemSelected");

		finish();
		return true;
	}

	////////////////////////////////////////////////////////////////////

	void updateView()
	{
		fill(new File(currentFolder));

		// UI
		updateUI();
	}

	/**
	 * All four buttons start disabled. Exactly one selected file enables all of them, and two or
	 * more enable only Delete, because the view, map and rename handlers use just the first
	 * selected file; with none selected all stay off.
	 */
	void updateUI()
	{
		List<File> selectionFiles = getSelectionFiles();

		// 	def
		mNMEAButton.setEnabled(false);
		mMapButton.setEnabled(false);
		mRenameButton.setEnabled(false);
		mDeleteButton.setEnabled(false);

		// enable
		if ( selectionFiles.size() == 1 )
		{
			// 1つ選択されている
			mNMEAButton.setEnabled(true);
			mMapButton.setEnabled(true);
			mRenameButton.setEnabled(true);
			mDeleteButton.setEnabled(true);
		}
		else if ( selectionFiles.size() > 1 )
		{
			// 複数選択されている
			mDeleteButton.setEnabled(true);
		}
	}

	/**
	 * Stores the absolute path back into currentFolder, lists entries through the extension filter
	 * and sorts them, then inserts ".." at index 0 after sorting so it stays on top. If listFiles
	 * returns null, as for an unreadable folder, the list holds only ".."; at the root getParent()
	 * is null, so no ".." is added.
	 */
	private void fill(File fileDirectory)
	{
		// set folder
		currentFolder = fileDirectory.getAbsolutePath();
		mFolderTextView.setText(currentFolder);

		// files in folder
		File[] aFile = fileDirectory.listFiles(getFileFilter());
		List<FileInfo> listFileInfo = new ArrayList<FileInfo>();
		if ( aFile != null )
		{
			for ( File fileTemp : aFile )
				listFileInfo.add(new FileInfo(fileTemp.getName(), fileTemp));
			// sort
			Collections.sort(listFileInfo);
		}

		// 親ディレクトリを追加
		if ( fileDirectory.getParent() != null )
			listFileInfo.add(0, new FileInfo("..", new File(fileDirectory
				.getParent())));

		// create arrayadapter
		mAdapter = new FileInfoArrayAdapter(this, listFileInfo);
		mAdapter.setDateFormat(getString(R.string.DATE_FORMAT));

		mListview.setAdapter(mAdapter);
	}

	/**
	 * Directories always pass so they can still be browsed. With mExt set, a file passes only when
	 * its lowercased name ends with "." plus an entry, so entries must be lower case to match: for
	 * mExt {"nmea"}, "TRACK.NMEA" passes and "track.txt" does not.
	 */
	private FileFilter getFileFilter()
	{
		// return filter
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File file)
			{
				boolean bAccept = true;

				if ( mExt != null && !file.isDirectory() )
				{
					bAccept = false;
					for ( String strTemp : mExt )
					{
						if ( file.getName().toLowerCase().endsWith("." + strTemp) )
						{
							bAccept = true;
							break;
						}
					}
				}

				return bAccept;
			}
		};
		return filter;
	}

	////////////////////////////////////////////////////////////////////

	void onShowNMEA()
	{
		// Only the first selected file is opened; it is handed to TextViewerActivity as a file URI
		// with a text MIME type.
		List<File> files = getSelectionFiles();
		if ( files.size() == 0 )
			return;

		File file = files.get(0);

		Intent intent = new Intent(this, TextViewerActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "text/*");
		startActivity(intent);
	}

	/**
	 * Same hand-off as onShowNMEA, with MapViewerActivity as the target.
	 */
	void onShowMap()
	{
		List<File> files = getSelectionFiles();
		if ( files.size() == 0 )
			return;

		File file = files.get(0);

		// MapViewerActivity opens the file through this URI.
		Intent intent = new Intent(this, MapViewerActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "text/*");
		startActivity(intent);
	}

	void onDeleteFiles()
	{
		// The list is final so the YES callback, which runs later, deletes exactly the files
		// selected when the dialog opened.
		final List<File> files = getSelectionFiles();
		if ( files.size() == 0 )
			return;

		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_DialogWhenLarge));
		alert.setTitle(R.string.DLG_FILE_DELETE_TITLE);

		alert.setMessage(R.string.DLG_FILE_DELETE_MESSAGE);

		alert.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
		{
			// After deleting, updateView() relists the folder, so only files still on disk are
			// shown.
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// delete
				for ( File file : files )
					file.delete();

				// view update
				updateView();
			}
		});

		alert.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Canceled.
			}
		});

		alert.show();
	}

	void onRenameFile()
	{
		List<File> files = getSelectionFiles();
		if ( files.size() == 0 )
			return;

		final File file = files.get(0);

		// The edit box starts with the current name so it can be edited in place.
		final EditText editView = new EditText(this);
		editView.setText(file.getName());

		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_DialogWhenLarge));

		alert.setTitle(R.string.DLG_FILE_RENAME_TITLE);

		alert.setView(editView);

		alert.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// get name
				String newFileName = editView.getText().toString();
				// An empty name closes the dialog without renaming.
				if ( newFileName.equals("") )
					return;

				// rename
				File newFile = new File(file.getParent() + "/" + newFileName);
				// A name that already exists is refused before renameTo is tried, so another file
				// is never overwritten; both this and a failed rename show the error toast and
				// leave the list as it was.
				if ( newFile.exists() || !file.renameTo(newFile) )
				{
					// error
					Toast toast = Toast.makeText(LogManagerActivity.this, R.string.DLG_FILE_RENAME_ERROR_MESSAGE, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
				else
				{
					// view update
					updateView();
				}
			}
		});

		alert.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Canceled.
			}
		});

		alert.show();
	}

	////////////////////////////////////////////

	List<File> getSelectionFiles()
	{
		// Walks selected positions from getFirstSelectedItemPosition through
		// getNextSelectedItemPosition until -1. The first loop only counts them; the second adds
		// each position's File in order. With positions 2 and 5 selected the count reaches 2 and
		// the list gets those two files; with none the first position is -1, both loops are
		// skipped and the list is empty.
		List<File> list = new ArrayList<File>();

		int iPositionFirst = mAdapter.getFirstSelectedItemPosition();
		int iPosition = iPositionFirst;
		int iCount = 0;
		while ( -1 != iPosition )
		{
			iPosition = mAdapter.getNextSelectedItemPosition(iPosition);
			iCount++;
		}
		if ( iCount > 0 )
		{
			// data
			iPosition = iPositionFirst;
			iCount = 0;
			while ( -1 != iPosition )
			{
				list.add( mAdapter.getItem(iPosition).getFile() );

				iPosition = mAdapter.getNextSelectedItemPosition(iPosition);
				iCount++;
			}
		}

		return list;
	}

}
