/*
 * Holds fifteen String fields, each paired with one getter and one setter, with no checks,
 * conversions or links between fields. Callers fill an instance through the setters and read it
 * back through the getters.
 */
package com.obvetec.pki.evapi.xml;

public class X509
{
	/**
	 * Every field starts as null and stays null until its setter runs, so readers must handle null
	 * for any value never stored.
	 */
	private String pemFormat = null;
	private String certSubject = null;
	private String certIssuer = null;
	private String certSerial = null;
	private String certValidFrom = null;
	private String certValidTo = null;
	private String certExtensions = null;
	private String certKeyType = null;
	/**
	 * The X509 status has a source field besides its value and string, while the OCSP and verify
	 * statuses have only a value and a string.
	 */
	private String certX509StatusValue = null;
	private String certX509StatusString = null;
	private String certX509StatusSource = null;
	private String certOCSPStatusValue = null;
	private String certOCSPStatusString = null;
	private String certVerifyStatusValue = null;
	private String certVerifyStatusString = null;


	/* Constructors */
	public X509()
	{
	}


	/* Fetch methods */
	public String getCertExtensions()
	{
		// Returns the stored reference as it is, or null if setCertExtensions was never called.
		return this.certExtensions;
	}

	public String getCertIssuer()
	{
		return this.certIssuer;
	}

	public String getCertKeyType()
	{
		return this.certKeyType;
	}

	public String getCertSerial()
	{
		return this.certSerial;
	}

	public String getCertSubject()
	{
		return this.certSubject;
	}

	public String getCertValidFrom()
	{
		return this.certValidFrom;
	}

	public String getCertValidTo()
	{
		return this.certValidTo;
	}

	public String getCertVerifyStatusString()
	{
		return this.certVerifyStatusString;
	}

	/**
	 * Value and string are kept in separate fields, and nothing here keeps them consistent with
	 * each other.
	 */
	public String getCertVerifyStatusValue()
	{
		return this.certVerifyStatusValue;
	}

	public String getCertX509StatusSource()
	{
		return this.certX509StatusSource;
	}

	public String getCertX509StatusString()
	{
		return this.certX509StatusString;
	}

	public String getCertX509StatusValue()
	{
		return this.certX509StatusValue;
	}

	public String getCertOCSPStatusString()
	{
		return this.certOCSPStatusString;
	}

	public String getCertOCSPStatusValue()
	{
		return this.certOCSPStatusValue;
	}

	public String getPemFormat()
	{
		return this.pemFormat;
	}


	/* Store methods */
	public void setCertExtensions(String str)
	{
		// Stores the argument without checking it, so a null or empty string replaces any earlier
		// value, and each later call overwrites the last.
		this.certExtensions = str;
	}

	public void setCertIssuer(String str)
	{
		this.certIssuer = str;
	}

	public void setCertKeyType(String str)
	{
		this.certKeyType = str;
	}

	public void setCertSerial(String str)
	{
		this.certSerial = str;
	}

	public void setCertSubject(String str)
	{
		this.certSubject = str;
	}

	public void setCertValidFrom(String str)
	{
		this.certValidFrom = str;
	}

	public void setCertValidTo(String str)
	{
		this.certValidTo = str;
	}

	public void setCertVerifyStatusString(String str)
	{
		this.certVerifyStatusString = str;
	}

	public void setCertVerifyStatusValue(String str)
	{
		this.certVerifyStatusValue = str;
	}

	public void setCertX509StatusSource(String str)
	{
		this.certX509StatusSource = str;
	}

	public void setCertX509StatusString(String str)
	{
		this.certX509StatusString = str;
	}

	public void setCertOCSPStatusValue(String str)
	{
		this.certOCSPStatusValue = str;
	}

	public void setCertOCSPStatusString(String str)
	{
		this.certOCSPStatusString = str;
	}

	public void setCertX509StatusValue(String str)
	{
		this.certX509StatusValue = str;
	}

	public void setPemFormat(String str)
	{
		// Like every other setter, keeps the reference it is given.
		this.pemFormat = str;
	}
}
