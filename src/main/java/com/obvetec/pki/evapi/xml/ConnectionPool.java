/*
 * Hands out pooled ids and opens one socket per id to a scored eVerifier endpoint. Callers call
 * getObjectId, then getConnection with that id, then returnObject with the same id. getObjectId
 * adjusts the base pool's idle time after each take. usedUrl records which endpoint each id was
 * given. returnObject scores that endpoint against a running average of response times.
 */
package com.obvetec.pki.evapi.xml;

import com.obvetec.util.Pool;

import java.net.Socket;
import java.util.Random;

public class ConnectionPool extends Pool {
	
	private int urlCount;
	private UrlEndpoint[] endpoints;
	private int[] usedUrl;
	private Random random;
	
	// Weighted connection selection based on response times
	private int sampleSize = 10;
    private long[] msStamp = new long[sampleSize];
	private boolean ready = false;
	// Slot of the latest sample; -1 so the first sample goes to slot 0.
	private int latestSample = -1;
	private long responseTime = 0;

	// Connection pool back-off
	private long timeToSleepMS = 0;
	private long timeStepMS = 0;


	ConnectionPool(int anObjects, int aMin, int aStep, String[] urls) throws Exception
	{
		super(anObjects, 10, 50L);
		
		timeToSleepMS = 50L;
		timeStepMS = 50L;

		urlCount = urls.length;
		endpoints = new UrlEndpoint[urlCount];
		// One slot per pooled id, holding the index of the endpoint last chosen for that id.
		usedUrl = new int[anObjects];
		for (int i=0; i<urlCount; i++)
		{
			endpoints[i] = new UrlEndpoint(urls[i]);
			if (i < usedUrl.length)
				usedUrl[i] = 0;
		}
		random = new Random(System.currentTimeMillis());
	}

	
	@Override
	public int getObjectId() throws Exception 
	{
		int oId;
		
		try {
			oId = super.getObjectId();
			synchronized (this) {
				// The post-decrement passes the old value and then lowers it by 1 ms per success
				// until it reaches the step; for example, 150 is passed and 149 is kept.
				if (timeToSleepMS > timeStepMS)
					setWalkThroughIdleTime(timeToSleepMS--);
			}
		}
		catch (Throwable e) {
			synchronized (this) {
				// A failed take grows the wait by one step (50, 100, 150 ms). The retry below may
				// still throw to the caller.
				timeToSleepMS = timeToSleepMS + timeStepMS;
				setWalkThroughIdleTime(timeToSleepMS);
			}
			oId = super.getObjectId();
		}
		return oId;
	}
    
	
	public Socket getConnection(int aObjectId) throws Exception
	{
		Socket s = null;
		String urlStr = null;
		int url = 0;
		
		for (int j=0; j<3; j++)
		{
			try {
				if (urlCount == 1)
					url = 0;
				else
				{
					// The scan starts at a random endpoint and takes the first whose score beats a
					// random threshold from 0 to 249. Otherwise it takes the highest scorer. With
					// scores {300, 100}, threshold 200 and start 1, endpoint 0 wins. If no score
					// is above 0, endpoint 0 is used.
					int threshold = random.nextInt(250);
					int startUrl = random.nextInt(urlCount); // prevent problems with always starting at the same URL
					int highestScore = 0;
					url = 0;
					for (int j2=0; j2<urlCount; j2++)
					{
						int candidate = (startUrl + j2) % urlCount;
						int score = endpoints[candidate].currentScore();
						if (score > threshold)
						{
							url = candidate;
							break;
						}
						if (score > highestScore) 
						{
							highestScore = score;
							url = candidate;
						}
					}
				}
				usedUrl[aObjectId] = url;
				urlStr = "[" + endpoints[url] + "]";

				try {
					s = new Socket(endpoints[url].getHost(), endpoints[url].getPort());
					s.setKeepAlive(false);
					s.setReuseAddress(true);
					return s;
				} catch (Throwable u) {
					// A refused connection lowers the endpoint's score, so the next of the three
					// tries reselects.
					endpoints[url].penalize();
				}

			} catch (Throwable t) {}
		}
		
		throw new Exception("Failed to open new eVerifier connection. " + urlStr + " (Pool size too large, URL incorrect?)");
    }


    public void returnObject(int aObjectId, Socket aConn, boolean aGoodConn, long aTimeUsedMS) 
	{
        if (aConn != null) {
			try {
				aConn.shutdownInput();
				aConn.shutdownOutput();
			} catch (Throwable p) {}
			try { aConn.close(); } catch (Throwable p) {}
        }
		// Read before the id is freed, as another thread may take it and overwrite its endpoint.
		int url = usedUrl[aObjectId];
        super.returnObject(aObjectId, aConn, aGoodConn);
		if (aGoodConn)
		{
			// A response at or below the average raises the score. A slower one lowers it only
			// once the average exists.
			if (recordResponseTime(aTimeUsedMS))
				endpoints[url].increaseScore();
			else
				if (ready) endpoints[url].decrementScore(); // penalize slower connections, one point per slow
		} else {
			endpoints[url].penalize();
		}
    }

	
	private synchronized boolean recordResponseTime(long aTimeUsedMS)
	{
		boolean timeToIncrease = false;
		try {
			// is new time less or equal to old average?
			if (ready)
			{
				timeToIncrease = (aTimeUsedMS <= this.responseTime);
				// Weighted average, for example (210 + 10 × 100) / 11 = 110 in integer division.
				this.responseTime = (aTimeUsedMS + sampleSize*this.responseTime) / (sampleSize + 1); 
			}
			// Ring index over the samples. Until ready, the method returns false.
			latestSample = (latestSample + 1) % sampleSize;
			msStamp[latestSample] = aTimeUsedMS;
			// first full set of samples gives the initial average
			if (!ready && (latestSample + 1) == sampleSize)
			{
				// responseTime is still 0 here, so after the tenth sample this yields the plain
				// mean of the ten samples.
				for (int i=0; i<sampleSize; i++)
					responseTime += msStamp[i];
				responseTime = responseTime / sampleSize;
				ready = true;
			}
		} catch (Throwable t) {
			return false;
		}
		return timeToIncrease;
	}


}
