/*
 * Writes plain lines to the console, with no levels or files; fail with a cause also prints its
 * stack trace to standard error.
 */
package com.adventnet.tools.sum.log;

/**
 * The client's log: messages go to standard output, failures to standard error.
 */
public class SUMLogManager
{
	public static void log(String message)
	{
		System.out.println(message);
	}

	public static void fail(String message)
	{
		System.err.println(message);
	}

	public static void fail(String message, Throwable t)
	{
		System.err.println(message);
		t.printStackTrace();
	}
}
