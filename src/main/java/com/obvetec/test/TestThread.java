package com.obvetec.test;

import com.obvetec.util.TimeAndDate;

import java.io.PrintWriter;

public abstract class TestThread extends Thread
{
	/* Attributes */
	public boolean debug = false;
	public PrintWriter outPW = null;
	/**
	 * Cleared by off(). A run() implementation stops only if it reads this flag.
	 */
	public volatile boolean run = true;

	/* Keep a static register of the test result so it can be tallied in ALL running threads */
	public static TestResult tr = new TestResult();


	/* Initialization */
	public void init(String worker_id, boolean debug_mode, PrintWriter out)
	{
		/* Set our thread name to the ID of the worker thread */
		this.setName(worker_id);

		/* Allow worker threads to run right away */
		this.run = true;

		/* Debug messaging requested */
		this.debug = debug_mode;

		/* Use this output for debug and status messaging */
		this.outPW = out;
	}


	/* Test result methods available */
	public static TestResult getTestResults()
	{
		return tr;
	}

	public static void startTestResults(int threads, long milliSeconds, int testType, boolean debug)
	{
		tr = new TestResult();
		tr.start(threads, milliSeconds, testType, debug);
	}

	public static void stopTestResults()
	{
		tr.stop();
	}

	public void off()
	{
		this.run = false;
	}


	/* Methods to be handled by sub-classes */
	@Override
	public abstract void run();


	/* Internal methods */
	public void cmdOut(String dept, String message, boolean always_show, PrintWriter out_pw)
	{
		// Prints only when a writer is given and the message is either forced or debug is on.
		if(null != out_pw && (always_show || this.debug))
		{
			out_pw.println("[" + TimeAndDate.getCurrentTimeDefaultFormat() + " " + this.getName() + ":" + dept + "] " + message);
		}
	}
}
