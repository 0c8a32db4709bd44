/*
 * Loads an M3U8 playlist, registered under "m3u", from a local file when one exists at the path
 * and otherwise from the URL, and parses it with the chilicat m3u8 parser. Each media element's
 * URI is appended after being made absolute against the list's location, and nested playlist
 * elements are skipped. A parse or I/O error is printed and the list comes back empty.
 */
package com.dallevel.rockplayer.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Iterator;

import net.chilicat.m3u8.Element;
import net.chilicat.m3u8.ParseException;

public class M3U8PlayListLoader extends PlayListLoader {
	
	static void ref(){
		PlayListLoader loader = new M3U8PlayListLoader();
		PlayListLoader.register("m3u", loader);
	}
	
	@Override
	public PlayList load(String url) {
		PlayList pl = new PlayList();
		InputStream ins = null;
		try {
			File f = new File(url);
			if (f.exists()){
				ins = new FileInputStream(f);
			} else {
				ins = new URL(url).openStream();
			}
			ReadableByteChannel rc = Channels.newChannel(ins);
			net.chilicat.m3u8.PlayList m3u8 = net.chilicat.m3u8.PlayList.parse(rc);
			rc.close();
			Iterator<Element> i = m3u8.getElements().iterator();
			while(i.hasNext()){
				Element e = i.next();
				if (e.isMedia()){
					URI uri = e.getURI();
					if (!uri.isAbsolute() && f.exists()){
						// a local list's path is no URI when it holds a space: resolve it as a path
						pl.append(HttpTextPlayListLoader.patchPath(f, uri.toString()));
						continue;
					}
					if (!uri.isAbsolute()){
						try {
							uri = new URI(url).resolve(uri);
						} catch (URISyntaxException e1) {
							e1.printStackTrace();
							continue;
						}
					}
					pl.append(uri.toString());
				} else if (e.isPlayList()){}
			}
		} catch(ParseException pe){
			pe.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ins != null)
					ins.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return pl;
	}

}
