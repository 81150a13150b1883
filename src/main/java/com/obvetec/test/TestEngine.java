package com.obvetec.test;

import com.obvetec.util.TimeAndDate;

import java.io.PrintWriter;

/**
 * Drives a load test: it creates the worker threads, starts them for warm-up, opens a fresh shared
 * TestResult, waits for the boundary, then stops counting and switches the workers off.
 */
public class TestEngine
{
	/* Run test routine. Returns with the test instances having finished and being shut down. */
	public static void runTest(	String test_thread_class, int test_threads, long test_boundary,
								int test_type, boolean show_debug, PrintWriter out) throws Exception
	{
		/* Print out test parameters */
		if(out != null)
		{
			out.println("-----------------------------");
			out.println("Parameters");
			out.println("-----------------------------");
			out.println("Class:       " + test_thread_class);
			out.println("Threads:     " + test_threads);
			out.println("Type:        " + TestResult.testTypeDescription(test_type));
			out.println("Boundary:    " + test_boundary);
			out.println("Debug:       " + show_debug);
			out.println("-----------------------------\n");
			out.flush();
		}

		/* Create and set up threads */
		TestThread [] test_thread_array = new TestThread[test_threads];
		for(int i = 0 ; i < test_thread_array.length ; i++)
		{
			// Fails the whole run if the class cannot be loaded or is not a TestThread.
			test_thread_array[i] = newTestThread(test_thread_class);
			test_thread_array[i].init("T#" + (i + 1), show_debug, out);
		}

		/* Wake the threads and let them initialize and prepare their testing toolkit (do some warm-up work) */
		if(out != null) out.print("\n* Starting up for warmup" + (show_debug ? "\n" : ""));
		for(int i = 0 ; i < test_thread_array.length ; i++)
		{
			/* Kick off the thread */
			test_thread_array[i].start();

			/* Let it kick off before continuing */
			if(show_debug && out != null) { out.print("."); }
			// Staggers the thread starts by 17 ms so they don't all begin warm-up at once.
			Thread.sleep(17);
		}

		/* Set up a new test result instance, replacing the old one if there is one */
		if(out != null) out.println("\n* Starting test @ " + TimeAndDate.getCurrentTimeDefaultFormat());
		// This comes after the warm-up starts. Workers still counting into the earlier,
		// never-started TestResult are ignored, because bumps only count while running.
		TestThread.startTestResults(test_threads, test_boundary, test_type, show_debug);

		/* Wait for the test boundaries*/
		if(TestResult.TEST_TYPE_TIME == test_type)
		{
			/* Test time is limited, so just go to sleep and let the others work until the end time hits */
			Thread.sleep(test_boundary);
		}
		else
		/* Number of tests performed is the boundary, so scan the number repetitively until we've hit the goal */
		if(TestResult.TEST_TYPE_NUMBER == test_type)
		{
			// Polls every 11 ms and the workers keep going meanwhile, so the final count can be
			// slightly above the boundary.
			while(test_boundary > TestThread.getTestResults().testsPerformed())
			{
				/* Poll often to observe the requested number of tests being performed */
				Thread.sleep(11);
			}
		}

		/* Stop the test */
		TestThread.stopTestResults();
		if(out != null)
		{
			out.println("\n* Test done @ " + TimeAndDate.getCurrentTimeDefaultFormat());
			out.println("* Starting cool down" + (show_debug ? "\n" : ""));
		}

		/* Shut down test threads */
		for(int i = 0 ; i < test_thread_array.length ; i++)
		{
			if(show_debug)
			{
				if(out != null) out.print("");
			}
			else
			if(out != null) out.print(".");

			/* Tell the threads they're allowed to lay down their burden of life, lolz */
			test_thread_array[i].off();

			/* Allow thread to shut down before telling the next one */
			Thread.sleep(47);
		}
	}


	/* Main method */
	public static void main(String [] args)
	{
		// Defaults are the APITestThread class, 25 threads, 1 minute and no debug. For example,
		// args "X 10 5 1" give 10 threads, 300000 ms and debug on.
		try
		{
			System.out.println("\n-----------------------------");
			System.out.println("Usage: TestEngine <TEST.THREAD.CLASS.NAME> <TEST.THREADS:1-?> <TEST.TIME.MINUTES:1-?> <OUTPUT:0|1>");

			/* Relay the test progress to SYSTEM.OUT */
			PrintWriter out = new PrintWriter(System.out);

			/* Main test run, time limited by the given number of minutes (default 1) */
			runTest((0 < args.length ? args[0] : "com.obvetec.pki.evapi.jni.APITestThread"), (1 < args.length ? Integer.parseInt(args[1]) : 25),
									(2 < args.length ? Integer.parseInt(args[2]) : 1) * 60 * 1000, TestResult.TEST_TYPE_TIME,
									(3 < args.length && args[3].equals("1")), out);

			/* Flush output buffers */
			out.flush();
			System.out.flush();

			/* Get and dump test results */
			System.out.println("\n\n-----------------------------");
			System.out.println("Test results");
			System.out.println("-----------------------------");
			System.out.println(TestThread.getTestResults());
			System.out.println("-----------------------------\n");
			System.out.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Always exits with status 0, even after an exception, and this also ends any worker
			// thread still alive.
			System.exit(0);
		}
	}


	/* Internal methods */
	private static TestThread newTestThread(String test_thread_class) throws Exception
	{
		TestThread test_thread = null;

		try
		{
			/* Use the string name to create a new instance */
			test_thread = (TestThread)Class.forName(test_thread_class).newInstance();
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to get test thread instance (" + test_thread_class + "): " + t.getMessage());
		}

		/* Here if success, so pass on instance */
		return test_thread;
	}
}
