package com.obvetec.pki.evapi.xml;

import java.net.URL;

/**
 * The raw score stays within 0..245, so currentScore() ranges over 5..250.
 */
final class UrlEndpoint
{
	private URL url = null;
	private int score = 0;
	

	/* Constructors */
	UrlEndpoint(String url_string) throws Exception
	{
		try
		{
			/* Parse the input string as a URL */
			this.url = new URL(url_string);

			/* Initialize score at about half of the scale */
			this.score = 127;
		}
		catch(Throwable t)
		{
			// Any parse failure, including a null string, becomes this generic exception, and the
			// cause is dropped.
			throw new Exception("Invalid input URL string.");
		}
	}


	/* Score methods */
	final int currentScore()
	{
		/* We sum a 'score bias' into the raw score to make sure even low-score endpoints have some relevance when
		 * counted against the other endpoints, and selected accordingly. */
		return 5+this.score;
	}

	final void increaseScore()
	{
		/* Up the score for this endpoint */
		this.score = Math.min(245, this.score+1);
	}

	final void penalize()
	{
		/* Cut down the score on this endpoint somewhat */
		this.score = Math.max(0, this.score-50);
	}

	final void decrementScore()
	{
		/* Lower the score on this endpoint very slightly */
		this.score = Math.max(0, this.score-1);
	}


	/* URL methods */
	final String getHost()
	{
		return this.url.getHost();
	}

	final int getPort()
	{
		// java.net.URL returns -1 here when the URL names no explicit port.
		return this.url.getPort();
	}


	/* Object methods */
	@Override
	public final String toString()
	{
		return this.url.toString();
	}
}
