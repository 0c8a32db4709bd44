/*
 * Backs a file list view with FileData rows kept in insertion order. Callers fill it through
 * addItem and clearItems, and the list view pulls rows through getCount, getItem and getView. Each
 * row view, whether new or recycled, is refilled by _updateView, which picks the icon, name,
 * extension tag, size and saved playback position from the item's type and from PlaybackHistory.
 */
package com.dallevel.rockplayer.android;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevel.rockplayer.android.unified.lite.R;

import java.util.ArrayList;
import java.util.List;

class FileListViewAdapter extends BaseAdapter{
	
	private List<FileData>		mItems = null;
	private FileListActivity	_activity = null;
	
	public FileListViewAdapter(FileListActivity activity){
		_activity = activity;
		mItems = new ArrayList<FileData>();
	}

	@Override
	public FileData getItem(int position){
		return (position>mItems.size())?
				null: mItems.get(position);
	}

	@Override
	public int getCount(){
		return mItems.size();
	}

	@Override
	public long getItemId(int position ){
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// Reuses convertView when one is given, so only the first rows inflate fileitem. Every row
		// is refilled below because a recycled view still shows its previous item.
		View v = convertView;
		if (v == null){
			v = _activity.getLayoutInflater().inflate(R.layout.fileitem, null);
		}
		_updateView(v, getItem(position));
		return v;
	}
	
	/**
	 * Returns the same type code that _updateView branches on, 1 or 0.
	 */
	public int getItemType(int position){
		return getItem(position).type;
	}
	
	public void addItem(FileData t){
		mItems.add(t);
	}
	
	public void clearItems(){
		mItems.clear();
	}
	
	private void _updateView(View layout, FileData item){
		if (item!=null){
			TextView tvFileName = (TextView) layout.findViewById(R.id.tvFileName);
			TextView tvTime = (TextView) layout.findViewById(R.id.tvTime);
			TextView tvExt = (TextView) layout.findViewById(R.id.tvExt);
			ImageView ivImg = (ImageView) layout.findViewById(R.id.ivImage);
			LinearLayout llFileInfo = (LinearLayout) layout.findViewById(R.id.llFileInfo);
			TextView tvFileSize = (TextView) layout.findViewById(R.id.tvFileSize);
			
			// Type 1 rows show only the name and the generic file icon, and hide the extension tag
			// and the file-info block.
			if (item.type==1){
				ivImg.setImageResource(R.drawable.file);
				tvExt.setVisibility(View.GONE);
				llFileInfo.setVisibility(View.GONE);
				tvFileName.setText(item.name);
			} else if (item.type==0){
				llFileInfo.setVisibility(View.VISIBLE);
				String fileExt = item.getExtName();
				// Extensions the media checker does not know keep the full name and the plain
				// icon. Known ones get the movie icon, a lowercase extension tag, and a name with
				// or without the extension depending on the kShowFileExtension setting.
				if (!Util.MediaFileChecker.knownMediaExt(fileExt)){
					tvFileName.setText(item.name);
					tvExt.setVisibility(View.GONE);
					ivImg.setImageResource(R.drawable.file1png);
				} else {
					ivImg.setImageResource(R.drawable.movie_icon);
					tvExt.setVisibility(View.VISIBLE);
					tvExt.setText(fileExt.toLowerCase());
					if (Setting.get(Setting.kShowFileExtension, Setting.defaultShowFileExtension)){
						tvFileName.setText(item.name);
					}else{
						tvFileName.setText(item.getDisplayName());
					}
				}
				
				// A trailing B is appended to whatever Util.formatSize returns.
				tvFileSize.setText(Util.formatSize(item.fileSize)+"B");
	
				PlayFileInfo pfi = PlaybackHistory.get(item.fullPath);
				// The time label shows only when history exists and either time is above zero,
				// e.g. current 0 with duration 90000 shows "[current / duration]". It turns
				// magenta when the current time is 0 yet the file was watched at least once;
				// otherwise it copies the size label's colors.
				if (pfi==null)
					tvTime.setVisibility(View.GONE);
				else if (pfi.mCurrentTime>0 || pfi.mDurationTime>0){
					tvTime.setVisibility(View.VISIBLE);
					if (pfi.mCurrentTime==0 && pfi.mWatchedTimes>0)
						tvTime.setTextColor(Color.MAGENTA);
					else
						tvTime.setTextColor(tvFileSize.getTextColors());
					tvTime.setText(String.format(
							"  [%s / %s]",
							Util.formatTimeMilliseconds(pfi.mCurrentTime),
							Util.formatTimeMilliseconds(pfi.mDurationTime)
						));
				} else
					tvTime.setVisibility(View.GONE);
			}
		}
	}

	
}
