/*
 * Loads and initializes the native library once in the static initializer, obtains an instance
 * handle, and wraps it in one shared API object. Failures there are logged, not thrown, so the
 * class still loads and the problem shows up later as an APIException from getAPI. Every caller of
 * getAPI receives the same instance.
 */
package com.obvetec.pki.evapi.jni;

/**
 *
 * APIFactory singleton class providing access to the API
 */

public class APIFactory {

    public static final String version = "vSEC:ID Server API v1.0.0 build 2009-01-31";
    public static final String LIBRARY_NAME = "vSecIdSrvJni";
    public static final int TCK_API_SUCCESS = 0;

    private static boolean libraryLoaded = false;
    private static boolean apiInitialized = false;       

    private static API api = null;

    static {
        API.log("Loading APIFactory: " + version);
        if (!libraryLoaded) {
            try {
                System.loadLibrary(LIBRARY_NAME);
                // The library counts as loaded only if this initialization returns 0; a non-zero
                // result is routed to the same catch as a load failure.
                if (TCK_API_SUCCESS != InitializeAPI("")) {
                    throw new Exception("Failed to initialize API.");
                }
                libraryLoaded = true;
            } catch (Throwable x) {
                API.log("Failed to load library: " + LIBRARY_NAME + "java.library.path=" + System.getProperty("java.library.path")
                    + " " + (null != x.getMessage() ? x.getMessage() : ""));
                API.logException(x);
            }
        }
        // A handle is requested only from a loaded library; otherwise hInst stays 0 and the check
        // below rejects it.
        long hInst = libraryLoaded ? getConfig1("vsec_id_server_java_api") : 0;
        if (!apiInitialized) {
            try {
                API.log("hInst=0x" + Long.toHexString(hInst));        
                if (0 == hInst) {
                    throw new Exception("Invalid instance handle");
                }
                api = new API(hInst);
                apiInitialized = true;
            } catch (Throwable x) {
                API.log("Failed to initialize vSEC:ID Server instance. " + (null != x.getMessage() ? x.getMessage() : ""));
                API.logException(x); 
            }
        }
    }    

    public static API getAPI() throws APIException {
        if (!libraryLoaded || !apiInitialized) {
            // The message tells the two failures apart: "not loaded." when the library failed,
            // "not initialized." when only the handle step failed.
            throw new APIException("vSEC:ID Server API is not " + (libraryLoaded ? "initialized." : "loaded.")); 
        }
        return api;
    }

    private static native long InitializeAPI(String config);

    private static native long getConfig1(String config);

}
