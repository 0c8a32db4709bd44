/*
 * Builds a playlist from an HTML page read from a local file or a URL, taking the href of each
 * anchor tag and resolving it against the page's location. If reading fails, the error is printed
 * and whatever text was read is still scanned. ref registers one shared instance under three keys.
 */
package com.dallevel.rockplayer.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebFolderPlayListLoader extends PlayListLoader {

	static void ref() {
		PlayListLoader loader = new WebFolderPlayListLoader();
		PlayListLoader.register("webfolder", loader);
		PlayListLoader.register("html", loader);
		PlayListLoader.register("htm", loader);
	}
	
	@Override
	public PlayList load(String url) {
		PlayList pl = new PlayList();
		
		StringBuffer buffer = new StringBuffer(1024);
		File file = new File(url);
		URL mysite;
		BufferedReader data = null;
		try {
			// An existing local path is read as a file; any other string is parsed as a URL.
			mysite = file.exists() ? file.toURI().toURL() : new URL(url);
			URLConnection conn = mysite.openConnection();			
			data = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = data.readLine()) != null) {
				// Lines are joined without separators, so a tag split over lines is still matched,
				// with the break removed.
				buffer.append(line);				
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (data != null)
					data.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// collect anchor links from the page, each resolved against the page's folder or url
		Pattern p = Pattern.compile("<[ \\t]*a[^>]*href=['\"]([^'\"]*)['\"]");
		Matcher m = p.matcher(buffer);
		
		// After a failed find the matcher has hit the end, so the loop stops; an empty buffer
		// stops it at the first pass.
		while (! m.hitEnd()) {
			if (m.find()) {
				String item = m.group(1);
				// On a URISyntaxException, item keeps the raw href and is still appended.
				try {
					item = file.exists() ? HttpTextPlayListLoader.patchPath(file, item)
							: HttpTextPlayListLoader.patchUrl(new URI(url), new URI(item));
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				// A null from the path or URL resolution is skipped.
				if (item != null)
					pl.append(item);
			}
		}
		
		return pl;
	}

}
