/*
 * Builds a PlayList from a local directory tree and is registered under the "folder" key. load
 * checks that the path is an existing directory, then loadOneFolder walks it depth first and
 * appends the absolute path of each media file whose name does not start with a dot.
 */
package com.dallevel.rockplayer.android;

import android.util.Log;

import java.io.File;

public class FolderPlayListLoader extends PlayListLoader{
	
	static void ref(){
		PlayListLoader.register("folder", new FolderPlayListLoader());
	}

	@Override
	public PlayList load(final String url) {
		PlayList pl = null;
		if (url==null){
			Log.d("FolderPlayListLoader", "try to load null url");
			return pl;
		}
		File folder = new File(url);
		if (folder.exists() && folder.isDirectory()){
			pl = new PlayList();
			loadOneFolder(pl, folder);
		}
		return pl;
	}
	
	private static void loadOneFolder(PlayList pl, File folder){
		File[] files = folder.listFiles();
		// unreadable folders yield no listing
		if (files == null)
			return;
		// Directories are sorted to the end, so each folder's own files are appended before those
		// of its subfolders.
		Util.sortFiles(
				files,
				Util.FileSortDirPosition.LAST,
				Util.FileSortOrder.NAME,
				true,
				false
				);
		for (File f: files){
			if (!f.isDirectory()){
				String fap = f.getAbsolutePath();
				if (!f.getName().startsWith(".") 
						&& Util.MediaFileChecker.isMediaFile(fap))
					pl.append(fap);
			} else{
				loadOneFolder(pl, f);
			}
		}
	}

}
