/*
 * Reads a text playlist with one entry per line, registered for the "txt", "playlist" and "m3u"
 * keys. It reads a local file when one exists at the path, otherwise the URL. Lines starting with
 * # are skipped; every other line is made absolute against the list's location, by patchUrl for
 * remote lists and by patchPath for local ones, and then appended. Errors are printed, and the
 * entries gathered so far are returned.
 */
package com.dallevel.rockplayer.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

public class HttpTextPlayListLoader extends PlayListLoader {
    
    static void ref(){
        PlayListLoader loader = new HttpTextPlayListLoader();
        PlayListLoader.register("txt", loader);
        PlayListLoader.register("playlist", loader);
        PlayListLoader.register("m3u", loader);
    }

    @Override
    public PlayList load(String url){
        PlayList pl = new PlayList();
        InputStream in = null;
        URI u = null;
        try {
            boolean isUrl = false;
            File f = new File(url);
            // Only the existence of a file picks the local source. Anything else is parsed as a
            // URI and opened through its URL connection, and both sources are read as UTF-8.
            if (f.exists()){
                in = new FileInputStream(f);
            }else{
                isUrl = true;
                u = new URI(url);
                in = u.toURL().openConnection().getInputStream();
            }
            
            BufferedReader data = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = null;
            while ((line=data.readLine())!=null) {
          	if(line.startsWith("#")) continue; 
		// A line of a remote list that is not a valid URI is appended unchanged.
		try {
                    if(isUrl){
                        URI uri = new URI(line);
                        line = HttpTextPlayListLoader.patchUrl(u, uri);
                    }else{
                        line = patchPath(f, line);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                
                    pl.append(line);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // a local path that is gone is no absolute URI: toURL refuses it
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	return pl;
    }

    public static final String patchUrl(URI base, URI uri){
        if (!uri.isAbsolute()){
            uri = base.resolve(uri);
        }
        return uri.toString();
    }
    
    /**
     * Keeps any absolute URI such as an http entry, and otherwise joins a relative path to the
     * base file's folder, e.g. base /sd/l.txt and item x.mp4 give /sd/x.mp4. When base is not a
     * file, it is used as the folder itself.
     */
    public static final String patchPath(File base, String item){
        try{
            URI url = new URI(item);
            if (url.isAbsolute()){
                return item;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        File ifile = new File(item);
        if (!ifile.isAbsolute()){
            File file = base.isFile() ? base.getParentFile(): base;
            item = new File(file, item).getAbsolutePath();
        }
        return item;
    }
}
