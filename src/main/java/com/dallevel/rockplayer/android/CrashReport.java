/*
 * A lazily created singleton that installs itself as the default uncaught-exception handler. On a
 * crash it builds a text report with the time, platform info, cause and stack trace, writes it to
 * a fixed file on external storage, then passes the crash on to the handler it replaced. mail
 * separately opens an app chooser to send a given text as a crash report.
 */
package com.dallevel.rockplayer.android;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;

public class CrashReport implements UncaughtExceptionHandler
{
	private static CrashReport singleton = null;
	private UncaughtExceptionHandler prevHandler = null;
	
	private CrashReport()
	{		
	}
	
	public static CrashReport getInstance()
	{
		if (singleton == null)
		{
			singleton = new CrashReport();
		}
		return singleton;
	}
	
	public void init(Context context)
	{
		// The previous handler is kept so crashes still reach the normal handling after the report
		// is written. A later player start finds this handler installed and keeps the one it replaced.
		if (Thread.getDefaultUncaughtExceptionHandler() != this)
			prevHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	public void uncaughtException(Thread thread, Throwable exception)
	{
		StringBuffer report = new StringBuffer(512);

		report.append("crash report:\n").append(new Date());
		report.append("\n\n");
		report.append("platform info:\n");
		report.append("\n\n");
		report.append(PlatformInfo.getPlatformJString());
		report.append("\n\n");
		report.append("exception:\n");
		report.append("cause:").append(exception.getCause()).append("\n");
		// The stack trace is printed into a StringWriter so it can be appended as text.
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		report.append(sw.toString());
		pw.close();
		report.append("\n\n");
		
		// The file is written before the crash is handed on, so the report exists before control
		// leaves this handler.
		saveAsFile(report.toString());
		prevHandler.uncaughtException(thread, exception);
	}
	
	public static final void mail(Context ctx, String err)
	{		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    
	    // The subject carries the version string, so the sender's version arrives with the text.
	    String subject = "[Crash Report] RockPlayer " +  Version.getVersionString(ctx);
	    
	    String body = err + "\n\n";	    

	    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
	    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    // The message/rfc822 type narrows the chooser to apps that send mail.
	    sendIntent.setType("message/rfc822");
	    ctx.startActivity(Intent.createChooser(sendIntent, "Title:"));	    
	}
	
	private void saveAsFile(String err)
	{
		try
		{
			String fname = "rockplayer-crashreport.txt";
			File dir = new File("/sdcard/rockplayer");
			if ( !dir.exists() )
				dir.mkdirs();
			File reportFile = new File(dir, fname);
			if ( !reportFile.exists() )
				reportFile.createNewFile();
			// FileWriter without append overwrites, so the file holds only the most recent crash.
			FileWriter fw = new FileWriter(reportFile);
			fw.write(err);
			fw.close();
		}
		catch (Exception e)
		{
			// Write failures are printed and swallowed so the crash still reaches the previous
			// handler.
			e.printStackTrace();
		}
	}

}
