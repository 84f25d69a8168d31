package com.obsarex.gnss;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obsarex.gnss.util.BulkText;
import com.obsarex.gnss.util.TextCache;
import com.lanrobex.maps._Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the lines of the text file named by the intent's data (a file Uri) in a list. The title is
 * the file name.
 */
public class TextViewerActivity extends Activity implements TextCache {

	static final String TAG = "TextViewerActivity";

	private final List<String> mLines = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_Log.i(TAG, "onCreate");

		File file = new File(getIntent().getData().getPath());
		setTitle(file.getName());

		// If reading fails, the lines read so far are still shown.
		try {
			BulkText.load(file, this);
		} catch (IOException e) {
			_Log.e(TAG, "" + e);
		}

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mLines));
		setContentView(listView);
	}

	@Override
	public void loadLine(BulkText.Line line, int line_idx) {
		// Lines arrive in file order, so line_idx equals the current list size.
		mLines.add(line.text);
	}
}
