package com.obvetec.pki.evapi.xml;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Socket;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Handles formatting, sending, and parsing of Everifier XML 
 * data over pooled socket connections. 
 */
public class ConnectionHandler {
	
	/**
	 * Set only after the pool has been built; doOperation refuses every request while this is
	 * false.
	 */
	private static boolean initialized = false;
	private static ConnectionPool pool = null;

	// scope of the status values read from the response
    public static final short X509_SCOPE = 1;
    public static final short OCSP_SCOPE = 2;
	public static final short VERIFY_SCOPE = 3;
    public static final short PKCS7_SCOPE = 4;
    public static final short TRANSACTION_SCOPE = 5;	
    
	/**
	 * Poll interval in ms and number of polls for readResponse. A reply is waited for about their
	 * product, e.g. 50 ms × 100 polls is roughly 5 s.
	 */
	private static int socketWaitTime = 0;
	private static int socketLoopCounter = 0;

    
    /**
     * Initializes the connection handler.
     */
    static boolean initialize() throws EVAPIException
	{
		try {
			socketWaitTime = EVAPISettings.getInstance().getInt("everifier_socket_wait_time");
			socketLoopCounter = EVAPISettings.getInstance().getInt("everifier_socket_loop_counter");
			// Cleared before building the pool, so a failure while creating it leaves doOperation
			// refusing requests.
			initialized = false;
			pool = new ConnectionPool(
				EVAPISettings.getInstance().getInt("everifier_pool_size"), 
				10, 50, EVAPISettings.getInstance().getStringArray("everifier_url"));
			initialized = true;
			EVAPILog.getInstance().info("eVerifier connection set up OK.");
		}
		catch (Throwable e)
		{
			throw new EVAPIException(
				"Failed to initialize connection to eVerifier. Check settings. " + e.getMessage(), 
				EVAPILog.PRIO_ERROR);
		}
		// Only reached on success, so this always returns true; every failure throws instead.
		return initialized;
	}


	/**
	 * Format and send everifier request over HTTP and parse incoming response. 
	 */
	public static Response doOperation(Request request) throws EVAPIException
	{
		Socket socket = null;
		long startTime;
		int objectId;
		boolean success = false;
		
		// not initialized?
		if (!initialized)
			throw new EVAPIException(
				"Can not do operations with the eVerifier as no valid connection is established.", 
				EVAPILog.PRIO_ERROR);
		
		// make XML request ready
		String httpReq = formatRequest(request);
		
		// get a connection from the pool
		try {
			objectId = pool.getObjectId();
		}
		catch (Throwable e) {
			throw new EVAPIException(
				"eVerifier conn pool: Possible GAS overload! " + e.getMessage(), 
				EVAPILog.PRIO_WARNING);
		}
		
		try {
			socket = pool.getConnection(objectId);
		}
		catch (Throwable e) {
			// Release the id without a socket and as a failure, so the pool slot is not lost and
			// the endpoint last recorded for this id is penalized.
			pool.returnObject(objectId, null, false, 0);
			throw new EVAPIException(
				"eVerifier conn pool: Possible eVerifier overload! " + e.getMessage(), 
				EVAPILog.PRIO_WARNING);
		}
		
		startTime = System.currentTimeMillis();
		String responseStr;
		// The socket is returned and closed in every case, and before parsing, so a malformed
		// reply does not count against the endpoint.
		try {
			// send request
			socket.getOutputStream().write(httpReq.getBytes("UTF-8"));
			// bounds readResponse's wait for the end of a reply without a length to its polling time
			socket.setSoTimeout(socketWaitTime * socketLoopCounter);
			
			// block and wait for response
			responseStr = readResponse(socket.getInputStream());
			
			success = true;
			// From here startTime is the elapsed time. On failure it stays a clock reading, which
			// returnObject ignores because success is false.
			startTime = System.currentTimeMillis() - startTime;
			
		} catch (Throwable e) {
			throw new EVAPIException(
				"Failed to perform operation with eVerifier.", 
				EVAPILog.PRIO_WARNING);
		} finally {
			
			// return the connection to the pool
			pool.returnObject(objectId, socket, success, startTime);
		}

		// parse incoming XML and build response object
		return parseResponse(responseStr);
	}
	
	
	/**
	 * Read XML response contained in HTTP response or throw 
	 * exception if it can't.
	 */
	private static String readResponse(InputStream in) throws EVAPIException 
	{
		try {
			int i = 0;
			int responseLength = -1;
			int bytesLeft = 100000;	// bytes to read before giving up when no Content-Length is known
			int len = 0;
			StringBuffer input = new StringBuffer();
			boolean contentLengthDetected = false;
			
			// poll a limited number of times instead of blocking forever
			while (i < socketLoopCounter) {
				// Every pass counts, whether or not data arrived, so the loop ends after
				// socketLoopCounter polls.
				i++;
				if (( len = in.available()) > 0) {
					int counter = 0;
					int numRead = 0;
					byte[] b = new byte[len];
					
					// read all bytes that were reported as available
					while (len > counter)
					{
						numRead = in.read(b, counter, b.length - counter);
						counter += numRead;
					}
					
					// One char per byte (ISO-8859-1), so lengths below count bytes and a character
					// split between reads is decoded whole on return.
					if (counter>0)
						input = input.append(new String(b, "ISO-8859-1"));
					
					if (contentLengthDetected == false)
					{
						// Retried on each chunk until the headers and a positive Content-Length
						// have arrived.
						responseLength = getResponseLength(input);
						contentLengthDetected =  (responseLength > 0) ? true : false;
					}
					
					// With a known length, finish once the whole message is buffered; otherwise
					// stop once the byte budget is used up.
					if (contentLengthDetected == true)
						bytesLeft = responseLength - input.length();
					else
						bytesLeft = bytesLeft - len;
					if (bytesLeft <= 0)
						return new String(input.toString().getBytes("ISO-8859-1"), "UTF-8");
				}
				// With the headers in and no length, the body ends when the server closes the
				// connection, which available() does not show; read() waits for a byte or the end.
				else if (contentLengthDetected == false && input.indexOf("\r\n\r\n") > 0)
				{
					int c = in.read();
					if (c == -1)
						return new String(input.toString().getBytes("ISO-8859-1"), "UTF-8");
					input.append((char) c);
				}
				Thread.sleep(socketWaitTime);
			}
			// Caught just below and rethrown with code 3, with this message appended.
			throw new EVAPIException("Connection to eVerifier timed out.", EVAPILog.PRIO_ERROR);
		} 
		catch (Throwable e)
		{
			throw new EVAPIException(
				"Failed to receive XML response from eVerifier. " + e.getMessage(), 
				EVAPILog.PRIO_WARNING);
		}
	}
	
	
	/**
	 * Parses the everifier XML response and returns a more easily accessible response 
	 * object.
	 */
	private static Response parseResponse(String httpResponse) throws EVAPIException
	{
		Response response = null;
		DOMParser parser = null;
		Document document = null;
		boolean bGotX509 = false;
		short status_scope = 0;
		NodeIterator iterator = null;
		X509 x509 = null;
        String xmlContent = "";
		
        try {
			if (null == httpResponse)
				throw new Exception("No eVerifier response XML available.");
			
			parser = new DOMParser();
			// no external entities or DTDs are loaded from the response
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			try { 
				// Skips the HTTP headers up to the root element. Without that tag indexOf gives
				// -1, substring throws, and the outer catch reports a parse failure.
				int xmlSectionIndex = httpResponse.indexOf("<eVerifier.response");
                xmlContent = new String(httpResponse.substring(xmlSectionIndex));
                
				InputSource inputSource = new InputSource(new StringReader(xmlContent));
				EVAPILog.getInstance().complete("Everifer Response: \n-----------------------------------------\n" + 
                    xmlContent + "\n");
				parser.parse(inputSource);
				EVAPILog.getInstance().complete("XML is well-formed.");
			}
			catch (SAXException sxe1) {
				/* 
				 * Missing XML header or some other problem with the XML formatting 
				 */
				EVAPILog.getInstance().complete("Could NOT parse XML. It is not well-formed."); 
				/* ok, will still just try to read the information */
			}
			catch (IOException ioe) {
				// I/O error
				EVAPILog.getInstance().complete("IOException. Could not parse XML. " + ioe.getMessage());
			}
			
			// Parse errors above are only logged, so this may be a partial document or none; with
			// no document the next line throws into the outer catch.
			document = parser.getDocument();
			document.getDocumentElement();
			
			NodeList nl = document.getElementsByTagName("eVerifier.response");
			Element responseElement = (Element)nl.item(0);
			// Walks every node under the root in document order; a text node is read only when its
			// parent is the last element reached, so whitespace after a closing tag is skipped.
			iterator = ((DocumentTraversal)document).createNodeIterator(responseElement, NodeFilter.SHOW_ALL, null, true);
			
			// traverse all nodes
			Node thisNode;
			String currentXMLTag = "";
			response = new Response();
			
			while ((thisNode = iterator.nextNode()) != null)
			{
				if (thisNode.getNodeType() == Node.ELEMENT_NODE)
				{
					EVAPILog.getInstance().complete("XML Element: '" + thisNode.getNodeName() + "'");
					
					// The first X509 element becomes the signer certificate and each later one a
					// chain certificate; X509 field text below goes to the latest.
					if (thisNode.getNodeName().equalsIgnoreCase("X509"))
                    {
						x509 = new X509();
                        status_scope = X509_SCOPE;
						if (bGotX509 == false) // if 1'st certificate
						{
							response.setSignerCert(x509);
							bGotX509 = true;
						}
						else
							response.setChainCert(x509);
					}
					else if (currentXMLTag.equalsIgnoreCase("OCSP"))
                    {						
                        // Taken for the element directly after an OCSP element, because
                        // currentXMLTag still names the previous element here.
                        status_scope = OCSP_SCOPE;
                    }
					else if (thisNode.getNodeName().equalsIgnoreCase("VERIFYSTATUS"))
                        status_scope = VERIFY_SCOPE;
                    else if (thisNode.getNodeName().equalsIgnoreCase("TRANSACTION"))
                        status_scope = TRANSACTION_SCOPE;
                    else if (!currentXMLTag.equalsIgnoreCase("OCSP") && 
							 thisNode.getNodeName().equalsIgnoreCase("STATUS"))
                        status_scope = PKCS7_SCOPE;

					// Updated only after the checks above, which is what lets them look at the
					// previous element.
					currentXMLTag = thisNode.getNodeName();
				}
				if (thisNode.getNodeType() == Node.TEXT_NODE
						&& thisNode.getParentNode().getNodeName().equals(currentXMLTag))
				{
					// Names are matched case-insensitively. X509 and certificate status fields
					// write to x509, which is null until an X509 element is seen; such text
					// earlier throws and fails the whole parse.
					if (currentXMLTag.equalsIgnoreCase("PKCS7.DATA"))
                        response.setPkcs7Data(thisNode.getNodeValue());
                    else if (currentXMLTag.equalsIgnoreCase("PKCS7.CONTENT"))
                        response.setPkcs7Content(thisNode.getNodeValue());
					else if (currentXMLTag.equalsIgnoreCase("X509.DATA"))
                        x509.setPemFormat(thisNode.getNodeValue());
					else if (currentXMLTag.equalsIgnoreCase("X509.subjectName"))
                        x509.setCertSubject(thisNode.getNodeValue());
					else if (currentXMLTag.equalsIgnoreCase("X509.ISSUERName"))
                        x509.setCertIssuer(thisNode.getNodeValue());
					else if (currentXMLTag.equalsIgnoreCase("X509.SERIAL"))
                        x509.setCertSerial(thisNode.getNodeValue());
					else if (currentXMLTag.equalsIgnoreCase("X509.VALIDFROM") ||
							 currentXMLTag.equalsIgnoreCase("VALIDFROM"))
                        x509.setCertValidFrom(thisNode.getNodeValue());
					else if (currentXMLTag.equalsIgnoreCase("X509.VALIDTO") ||
							 currentXMLTag.equalsIgnoreCase("VALIDTO"))
                        x509.setCertValidTo(thisNode.getNodeValue());
					else if (currentXMLTag.equalsIgnoreCase("X509.extensions"))
                        x509.setCertExtensions(thisNode.getNodeValue());
					else if (currentXMLTag.equalsIgnoreCase("X509.KEYTYPE"))
                        x509.setCertKeyType(thisNode.getNodeValue());
					
					else if (currentXMLTag.equalsIgnoreCase("Status.value"))
					{
						// Routed by the last scope seen; while the scope is still 0 the value is
						// dropped.
						switch (status_scope)
						{
						case X509_SCOPE:
							x509.setCertX509StatusValue(thisNode.getNodeValue());
                            break;
                        case OCSP_SCOPE:
                            x509.setCertOCSPStatusValue(thisNode.getNodeValue());
                            break;
                        case VERIFY_SCOPE:
							x509.setCertVerifyStatusValue(thisNode.getNodeValue());
                            break;
                        case PKCS7_SCOPE:
                            // A non-numeric value throws and fails the whole response.
                            response.setPkcs7StatusValue(Integer.parseInt(thisNode.getNodeValue()));
                            break;
                        case TRANSACTION_SCOPE:
                            response.setTransactionStatusValue(Integer.parseInt(thisNode.getNodeValue()));
                            break;
						}
					}
					else if (currentXMLTag.equalsIgnoreCase("Status.string"))
					{
						switch (status_scope)
						{
						case X509_SCOPE:
							x509.setCertX509StatusString(thisNode.getNodeValue());
                            break;
                        case OCSP_SCOPE:
                            x509.setCertOCSPStatusString(thisNode.getNodeValue());
                            break;
                        case VERIFY_SCOPE:
							x509.setCertVerifyStatusString(thisNode.getNodeValue());
                            break;
                        case PKCS7_SCOPE:
                            response.setPkcs7StatusString(thisNode.getNodeValue());
                            break;
                        case TRANSACTION_SCOPE:
                            response.setTransactionStatusString(thisNode.getNodeValue());
                            break;
                        }
					}
                    else if (currentXMLTag.equalsIgnoreCase("STATUS.SOURCE"))
                        x509.setCertX509StatusSource(thisNode.getNodeValue());
                    else if (currentXMLTag.equalsIgnoreCase("SignerInfo.signature"))
                        response.setPkcs1Content(thisNode.getNodeValue());
                    else if (currentXMLTag.equalsIgnoreCase("Transaction.id"))
                        response.setTransactionIDValue(thisNode.getNodeValue());
                    else if (currentXMLTag.equalsIgnoreCase("Transaction.type"))
                        response.setTransactionType(thisNode.getNodeValue());
                    else if (currentXMLTag.equalsIgnoreCase("Transaction.configNumber"))
                        response.setTransactionConfig(thisNode.getNodeValue());
					
					// Logs every text node read, including whitespace before an element's first child.
					EVAPILog.getInstance().complete("XML Element Value: '" + thisNode.getNodeValue() + "'");
				} 
			}  
		} 
		catch (Exception e) {
			throw new EVAPIException(
				"Could not parse XML response from eVerifier. " + e.getMessage(), 
				EVAPILog.PRIO_WARNING);
        }

		return response;
	}
	

	/**
	 * Format eVerifier XML over HTTP
	 */
	private static String formatRequest(Request theQuery) throws EVAPIException
	{
		String httpReq = null;
		
		try {
			httpReq  = "POST ";
			httpReq += theQuery.getRequestType();
			// HTTP/1.0 with the request type as the path and no Host header.
			httpReq += " HTTP/1.0\r\n";
			String requestType = theQuery.getRequestType();
			
			// Any type other than /verify or /verifycert is sent as a sign request.
			if (requestType.equalsIgnoreCase("/verify"))
				httpReq += "Content-type: application/x-everifier-verify-xml-request\r\n";
			else if (requestType.equalsIgnoreCase("/verifycert"))
				httpReq += "Content-type: application/x-everifier-verifycert-xml-request\r\n";
			else
				httpReq += "Content-type: application/x-everifier-sign-xml-request\r\n";
			
			String xml = theQuery.getXML();
			
			// store xml and its length in bytes, as UTF-8 like its declaration says and doOperation
			// sends it
			httpReq += "Content-Length: " + xml.getBytes("UTF-8").length + "\r\n\r\n"; 
			httpReq += xml;
			
			EVAPILog.getInstance().complete("Everifer HTTP reqeust (" + 
				httpReq.length() + "):\n" + httpReq);
		} catch (Throwable e) {
			throw new EVAPIException(
				"Failed to format eVerifier XML over HTTP. " + e.getMessage(), 
				EVAPILog.PRIO_SERIOUS);
		}
		
		return httpReq;
	}
	
	
	/**
	 * Utility that gets the length of the incoming HTTP message. Three possibilities: (1) we don't 
	 * know the length because we have not yet detected it. (2) For a slow transfer, this method 
	 * says the full response length but actually not all is read yet. And (3) we return the 
	 * correct message length.
	 */
	private static int getResponseLength(StringBuffer input)
	{
		int beginContentLengthIndex, contentLength;
		int headerEnd;
        int toIndex;
		
		try {
			String httpHeaderEnd = "\r\n\r\n";
			String contentLengthStr = "Content-Length: ";
			headerEnd = input.indexOf(httpHeaderEnd);
			
			// No blank line yet means the headers are incomplete, so the length is not known.
			if (headerEnd <= 0)
				return (-1);
			else
			{
				// The header name is matched case-sensitively with one space; any failure to find
				// or parse it returns -1 from the catch below.
				beginContentLengthIndex = input.indexOf(contentLengthStr);
                toIndex = input.indexOf("\r\n", beginContentLengthIndex);
                String lengthText = input.substring(beginContentLengthIndex + contentLengthStr.length(), toIndex);
                // Total size is header end + 4 + body, e.g. headers ending at index 120 with
                // Content-Length: 500 give 624. Zero or negative counts as unknown, so an empty
                // body falls back to the byte budget.
                contentLength = Integer.parseInt(lengthText);
                if (contentLength <= 0)
                    return (-1);
                else
                    return (headerEnd + httpHeaderEnd.length() + contentLength);
            }
		}
		catch (Throwable e) {
			return (-1);
		}
	}
}
