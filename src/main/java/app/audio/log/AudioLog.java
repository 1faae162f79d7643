/*
 * Writes messages to the Android log with a tag built from the call stack. The tag is "[EDU]"
 * followed by the file name and line number of stack frame 6. info and error both go through
 * println, at debug and error priority.
 */
package app.audio.log;

import android.util.Log;

public class AudioLog
{
	public interface LogListener
	{
		
	}
	static public LogListener listener = new LogListener()
	{
		
	};

	static public void println(int priority, String tag, String msg, Throwable tr)
	{
		// A null message becomes "call At name()" using the method name of frame 6, or "" when the
		// stack is too short.
		if (msg == null)
		{
			final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			try
			{
			if (stackTraceElements.length > 6)
				msg = "call At " + stackTraceElements[6].getMethodName() + "()";
				else
					msg = "";
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				msg = "";
			}
			catch (NullPointerException e)
			{
				msg = "";
			}
		}
		String logTag;

		final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		try
		{
			if (stackTraceElements.length > 6)
				logTag = "[EDU]" + stackTraceElements[6].getFileName() + "" + "#" + stackTraceElements[6].getLineNumber() + " ";
		else
			logTag = "[EDU]";
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			logTag = "[EDU]";
		}
		catch (NullPointerException e)
		{
			logTag = "[EDU]";
		}

		if (logTag == null)
		{
			System.out.print(msg);
		}
		else
		{
			Log.println(priority, logTag, msg);
		}
	}
	
	static public void info(String msg)
	{
		println(Log.DEBUG, null, msg, null);
	}
	static public void error(String msg)
	{
		println(Log.ERROR, null, msg, null);
	}
}
