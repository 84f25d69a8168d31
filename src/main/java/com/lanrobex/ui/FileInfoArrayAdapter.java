/*
 * Shows FileInfo items as two-line rows: the name, with a trailing slash for directories, and for
 * files a second line with last-modified time and size. A row is highlighted when its item is
 * selected. The position helpers walk the same list to find selected items in order.
 */
package com.lanrobex.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsarex.gnss.AppColor;

import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

public class FileInfoArrayAdapter extends ArrayAdapter<FileInfo>
{
	private List<FileInfo> m_listFileInfo;
	/**
	 * Every field reads the single Calendar argument through %1$, so a format passed to
	 * setDateFormat is also given one Calendar.
	 */
	private String mDateFormat = "%1$tY/%1$tm/%1$td %1$TH:%1$TM:%1$TS";
	
	public FileInfoArrayAdapter(Context context, List<FileInfo> objects)
	{
		super(context, -1, objects);
		m_listFileInfo = objects;
	}
	
	public void setDateFormat(String format){
		mDateFormat = format;
	}
	
	public FileInfo getItem(int iPosition){
		return m_listFileInfo.get(iPosition);
	}
	
	public int getFirstSelectedItemPosition(){
		ListIterator<FileInfo> itr = m_listFileInfo.listIterator();
		// nextIndex() minus one is the index of the item that next() just returned; -1 means
		// nothing is selected.
		while(itr.hasNext()){
			FileInfo item = itr.next();
			if( item.isSelected() )
				return itr.nextIndex() - 1;
		}
		return -1;
	}
	
	public int getNextSelectedItemPosition(int iPosition){
		// Starting at iPosition and calling next() once skips that item, so the search begins
		// after it; with selections at 1 and 4, passing 1 returns 4.
		ListIterator<FileInfo> itr = m_listFileInfo.listIterator(iPosition);
		itr.next();
		while(itr.hasNext()){
			FileInfo item = itr.next();
			if( item.isSelected() )
				return itr.nextIndex() - 1;
		}
		return -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Rows are built once and recycled; the two TextViews are found later by their tags, so
		// these tags must match the findViewWithTag calls below.
		if (convertView == null)
		{
			Context context = getContext();
			convertView = new LinearLayout(context);
			
			LinearLayout layout = (LinearLayout)convertView;
			convertView.setPadding(10, 0, 10, 0);
			convertView.setBackgroundColor(Color.WHITE);
			
			layout.setOrientation(LinearLayout.VERTICAL);
			
			{
				TextView text = new TextView(context);
				text.setTag("text");
				text.setTextSize(16);
				text.setTextColor(Color.BLACK);
				text.setPadding(10, 10, 10, 5);
				layout.addView(text);
	
				TextView text2 = new TextView(context);
				text2.setTag("text2");
				text2.setTextColor(Color.GRAY);
				text2.setTextSize(12);
				text2.setPadding(10, 0, 10, 10);
				layout.addView(text2);
			}
		}

		FileInfo item = m_listFileInfo.get(position);
		
		// ファイル名
		TextView text = (TextView)convertView.findViewWithTag("text");
		TextView text2 = (TextView)convertView.findViewWithTag("text2");
		
		if (item.getFile().isDirectory())
		{
			text.setText(item.getName() + "/");
			text2.setVisibility(View.GONE);
		}
		else
		{
			// ファイル情報
			text.setText(item.getName());

         	Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			cal.setTimeInMillis(item.getFile().lastModified());
			String strLastModified = String.format(mDateFormat, cal);
			String strSize = toNumInUnits(item.getFile().length());						
			
			text2.setText(strLastModified + "    " + strSize);
			// Visibility is restored because a recycled row may come from a directory, whose
			// second line was hidden.
			text2.setVisibility(View.VISIBLE);
		}
		
		
		// Colors are set on every bind in both branches so a recycled row never keeps a previous
		// item's highlight.
		if( item.isSelected() ){
			convertView.setBackgroundColor(AppColor.LIGHT_PRIMARY_COLOR);
			text.setTextColor(Color.WHITE);
			text2.setTextColor(Color.WHITE);
		}
		else{
			convertView.setBackgroundColor(Color.WHITE);
			text.setTextColor(Color.BLACK);
			text2.setTextColor(Color.GRAY);
		}
		
		return convertView;
	}
	
    public static String toNumInUnits( long bytes )
    {
        int u = 0;
        // While above 1 MiB, the value is shifted down by 1024 and the unit is raised. One more
        // unit is added if it is still above 1024, because the value is shown divided by 1024. For
        // example, 3,000,000 bytes gives "2.86MB", and 500 bytes gives "0.49KB".
        for(;bytes > 1024*1024;bytes>>=10)
        {
            u++;
        }
        if( bytes > 1024 )
            u++;
        // Index 0 and 1 both give K, so values up to 1 MiB are shown in KB.
        return String.format("%.2f%cB",bytes / 1024f, "KKMGTPE".charAt(u));
    }
}
