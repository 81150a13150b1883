package com.obvetec.test;

import com.obvetec.util.TimeAndDate;

import java.util.Date;

/**
 * Tally and timing of one test session. Counting happens only between start() and stop().
 */
public class TestResult
{
	/* Static attributes */
	public static final int TEST_TYPE_TIME = 0;
	public static final int TEST_TYPE_NUMBER = 1;


	/* Attributes */
	private boolean started = false;
	private boolean running = false;
	private boolean done = false;

	private long okTests = 0;
	private long badTests = 0;

	private long startTime = 0;
	private long stopTime = 0;

	private int threads = 0;
	private int testType = 0;
	private boolean debug = false;
	

	/* Constructors */
	public TestResult()
	{
		this.started = false;
		this.running = false;
		this.done = false;

		this.okTests = 0;
		this.badTests = 0;
	}

	public void start(int testThreads, long testMillis, int testType, boolean testDebug)
	{
		/* Store parameters */
		this.threads = testThreads;
		this.debug = testDebug;

		/* Set up a boundary based on the time the test was initiated */
		this.startTime = TimeAndDate.currentTimeMillis();
		// In number mode the stop time equals the start time, so testTimeMillis() is 0 until
		// stop() records the real end.
		setStopTime(this.startTime + (TEST_TYPE_TIME == testType ? testMillis : 0));
		this.testType = testType;

		/* Ready for testing business */
		this.started = true;
		this.running = true;
		this.done = false;

		/* Blank clean testing tally, as we're transitioning over from NOT_STARTED to RUNNING */
		this.okTests = 0;
		this.badTests = 0;
	}

	public void setStopTime(long stopTime)
	{
		this.stopTime = stopTime;
	}

	public void stop()
	{
		this.running = false;
		this.done = true;

		// Overwrites the planned stop time with the actual one, so the elapsed time reflects the
		// real run in both modes.
		setStopTime(TimeAndDate.currentTimeMillis());
	}


	/* Test result methods */
	public int testThreads()
	{
		return this.threads;
	}

	public long testTimeMillis()
	{
		/* Get the difference between start and stop time */
		return this.stopTime-this.startTime;
	}

	public boolean testDebug()
	{
		return this.debug;
	}

	public boolean isStarted()
	{
		return this.started;
	}

	public boolean isRunning()
	{
		return this.running;
	}

	public boolean isDone()
	{
		return this.done;
	}

	public synchronized void bumpOkTests()
	{
		/* Don't allow high score counting to start prematurely, lolz */
		if(isRunning()) this.okTests+=1L;
	}

	public synchronized void bumpBadTests()
	{
		/* Don't allow high score counting to start prematurely, lolz */
		if(isRunning()) this.badTests+=1L;
	}

	public long okTestsPerformed()
	{
		return this.okTests;
	}

	public long okTestsPercentage()
	{
		try
		{
			/* Sample percentages using the total number of tests performed */
			return (100L*okTestsPerformed())/testsPerformed();
		}
		catch(Throwable t)
		{
			return 0L;
		}
	}

	public long badTestsPerformed()
	{
		return this.badTests;
	}

	public long badTestsPercentage()
	{
		try
		{
			/* Sample percentages using the total number of tests performed */
			return (100L*badTestsPerformed())/testsPerformed();
		}
		catch(Throwable t)
		{
			return 0L;
		}
	}

	public long testsPerformed()
	{
		return this.okTests+this.badTests;
	}

	public long testTimeLeft()
	{
		if(!this.started)
		{
			/* If we haven't yet even begun, then the time left to end is the whole test time */
			return testTimeMillis();
		}
		else
		if(this.running)
		{
			/* Calculate the time left, make sure we don't go negative */
			try
			{
				return Math.max(0L, this.stopTime-TimeAndDate.currentTimeMillis());
			}
			catch(Throwable t)
			{
				return 0L;
			}
		}

		/* Here if started but no longer running, so no time is left */
		return 0;
	}

	public long testTimeSoFar()
	{
		// While a timed run is going this is the full duration minus the time left. After stop()
		// it is stopTime - startTime.
		return testTimeMillis()-testTimeLeft();
	}

	public String getSpeedPerSec_ALL()
	{
		return speedPerSec(okTestsPerformed()+badTestsPerformed());
	}

	public String getSpeedPerSec_OK()
	{
		return speedPerSec(okTestsPerformed());
	}

	public String getSpeedPerSec_BAD()
	{
		return speedPerSec(badTestsPerformed());
	}

	private String speedPerSec(long ops)
	{
		try
		{
			long t = 0;

			if(!this.done)
			{
				/* Have not yet stopped, so rate is number of tests divided by time passed so far.
				 * For this to work properly, startTime must not be zero.
				 */
				t = TimeAndDate.currentTimeMillis()-this.startTime;
			}
			else
			{
				/* Have already stopped, so the elapsed time is from start to stop */
				t = this.stopTime-this.startTime;
			}

			/* Show number of tests per second */
			return "" + ((1000L*ops)/t);
		}
		catch(Throwable t)
		{
			return "0 (Error: " + t.getMessage() + ")";
		}
	}

	public long stopTimeMillis()
	{
		/* Return the timepoint when the test was stopped */
		return this.stopTime;
	}

	public int getTestType()
	{
		return this.testType;
	}

	public String testTypeDescription()
	{
		return testTypeDescription(this.testType);
	}

	/**
	 * Static so the engine can describe a type before any result exists.
	 */
	public static String testTypeDescription(int testType)
	{
		String str = null;

		switch(testType)
		{
			case TEST_TYPE_TIME:
				str = "Test session limited time (milli seconds) of tests";
				break;
			case TEST_TYPE_NUMBER:
				str = "Test session limited by number of tests";
				break;
			default:
				str = "Unknown test type";
				break;
		}

		/* Here if defined test type description */
		return str;
	}


	/* Object methods */
	@Override
	public String toString()
	{
		long tMS = 0;
		String tSs = null;
		String tMSs = null;

		if(!done)
		{
			// Passed so far
			tMS = TimeAndDate.currentTimeMillis()-this.startTime;
		}
		else
		{
			// Passed from start of test to stop of test
			tMS = this.stopTime-this.startTime;
		}

		/* Build a display string containing seconds and milliseconds separated by a dot */
		tSs = (1000 > tMS ? "0" : "" + (tMS/1000));
		tMSs = (1 > tMS ? "000" : "" + (tMS%1000));
		while(3 > tMSs.length()) tMSs = "0" + tMSs;
		tSs += "." + tMSs;

		/* Build result string */
		return
			"\n" +
			"Status:      " + (this.running ? "RUNNING" : (this.done ? "FINISHED" : (!this.started ? "NOT STARTED" : "UNKNOWN STATUS?!"))) + "\n" +
			"Threads:     " + this.threads + "\n" +
			"Test type:   " + testTypeDescription() + "\n" +
			"Total calls: " + testsPerformed() + "\n" +
			"BAD calls:   " + badTestsPerformed() + " (" + badTestsPercentage() + "%)\n" +
			"OK calls:    " + okTestsPerformed() + " (" + okTestsPercentage() + "%)\n" +
			"Time:        " + tSs + " seconds\n" +
			"Speed:       " + getSpeedPerSec_OK() + " successful calls/s\n" +
			"Started @:   " + new Date(this.startTime).toString() +  "\n" +
			"Ended @:     " + new Date(this.stopTime).toString();
	}
}
