package com.obvetec.pki.evapi.xml;

/**
 * Configuration keys. Each string equals its constant's name, and changing one changes the key
 * that settings files must use. EVAPI.reload reads everifier_url as a string array, and the
 * array's length sets the number of certificate fetch attempts. The sign_token_pw and
 * ldap_vfy_bindpw constants are only key names; the values they name live in the configuration.
 */
public class EVAPIConstants {

	/**
	 * Constant key for the eVerifiers address and port. This can be a list
	 * of several eVerifiers
	 */
	public static final String everifier_url = "everifier_url";
	/**
	 * Constant key for the eVerifier connection pool size
	 */
	public static final String everifier_pool_size = "everifier_pool_size";
	/**
	 * Constant key for the illegal eVerifier socket state loop counter
	 */
	public static final String everifier_socket_loop_counter = "everifier_socket_loop_counter";
	/**
	 * Constant key for wait time when socket state is illegal
	 */
	public static final String everifier_socket_wait_time = "everifier_socket_wait_time";
	/**
	 * Boolean. Constant key for enabling automatic reload.
	 */
	public static final String reload_enable = "reload_enable";
	/**
	 * Configuration paramter in minutes for the next autoreload.
	 */
	public static final String reload_interval_minutes = "reload_interval_minutes";
	/** Number of retries when no successful reload. */
	public static final String on_fail_retries = "on_fail_retries";
	/**
	 * Constant key for the signature type.
	 */
	public static final String sign_sign_type = "sign_sign_type";
	/** Constant key for the name of the token that will be used for signing. */
	public static final String sign_token_name = "sign_token_name";
	/**
	 * Constant key for the PIN of the token used for signing.
	 */
	public static final String sign_token_pw = "sign_token_pw";
	/**
	 * Constant key for the path of the token used for signing.
	 */
	public static final String sign_token_path = "sign_token_path";
	/**
	 * Constant key for the type of the token used for signing.
	 */
	public static final String sign_token_type = "sign_token_type";
	/**
	 * Constant key for the arguments used when initializing the token used for
	 * signing.
	 */
	public static final String sign_token_args = "sign_token_args";
	/**
	 * Constant key for the flags used when initializing, and thus using, the
	 * token used for signing.
	 */
	public static final String sign_token_flags = "sign_token_flags";
	public static final String luna_admin_enable = "luna_admin_enable";
	/**
	 * Constant key for the path to the PKCS#11 library.
	 */
	public static final String p11_library_path = "p11_library_path";
	/** Constant key for the PKCS#11 slot number. */
	public static final String p11_slot_number = "p11_slot_number";
	/**
	 * Boolean. Whether to perform PKCS#11 verification.
	 */
	public static final String p11_verify_enable = "p11_verify_enable";
	/**
	 * Boolean. Constant key for deciding whether eVerifier shall perform
	 * certificate verification.
	 */
	public static final String cert_vfy_enable = "cert_vfy_enable";
	/**
	 * Constant key for the path to a directory with certificates to be used
	 * when verifying certificate chains.
	 */
	public static final String cert_vfy_dir = "cert_vfy_dir";
	/** Boolean. Whether the PKCS#7 package can be without chain. */
	public static final String cert_vfy_pkcs7_nochain = "cert_vfy_pkcs7_nochain";
	/**
	 * Boolean. Whether to skip the X.509 purpose check during certificate
	 * verification
	 */
	public static final String cert_vfy_x509_nopurpose = "cert_vfy_x509_nopurpose";
	/**
	 * Boolean. Whether to disable data verification.
	 */
	public static final String data_vfy_disable = "data_vfy_disable";
	/**
	 * Constant key for a key usage check during certificate verification.
	 */
	public static final String cert_vfy_ku_mbs = "cert_vfy_ku_mbs";
	/**
	 * Constant key for a key usage check during certificate verification.
	 */
	public static final String cert_vfy_ku_mnbs = "cert_vfy_ku_mnbs";
	/**
	 * Boolean. Constant key for deciding whether CRL checking shall be
	 * performed.
	 */
	public static final String crl_check_enable = "crl_check_enable";
	/**
	 * Constant key for the path to a directory with CRLs to be used when
	 * performing CRL based revocation checking.
	 */
	public static final String crl_dir = "crl_dir";
	/**
	 * Constant key for the policy when a CRL is not found.
	 */
	public static final String crl_policy_crlnotfound = "crl_policy_crlnotfound";
	/**
	 * Constant key for the policy when a CRL has expired.
	 */
	public static final String crl_policy_crlexpired = "crl_policy_crlexpired";
	/**
	 * Boolean. Constant key for deciding whether LDAP verification shall be
	 * performed.
	 */
	public static final String ldap_vfy_enable = "ldap_vfy_enable";
	/**
	 * Constant key for the LDAP certificate user DN.
	 */
	public static final String ldap_vfy_certuserdn = "ldap_vfy_certuserdn";
	/**
	 * Host name of the LDAP server to be contacted.
	 */
	public static final String ldap_vfy_host = "ldap_vfy_host";
	/**
	 * Port number to be used when connecting to the LDAP server.
	 */
	public static final String ldap_vfy_port = "ldap_vfy_port";
	/**
	 * Distinguished Name of the user used when binding to the LDAP server.
	 */
	public static final String ldap_vfy_binddn = "ldap_vfy_binddn";
	/** Password of the user used when binding to the LDAP server. */
	public static final String ldap_vfy_bindpw = "ldap_vfy_bindpw";
	public static final String valicert_toolkit_enable = "valicert_toolkit_enable";
	/** Constant key for the local revocation server URL. */
	public static final String revoc_local_server_url = "revoc_local_server_url";
	/**
	 * Constant key for the proxy host used for revocation checking.
	 */
	public static final String revoc_local_proxy_host = "revoc_local_proxy_host";
	/**
	 * Constant key for the proxy port used for revocation checking.
	 */
	public static final String revoc_local_proxy_port = "revoc_local_proxy_port";
	/** Constant key for the path to the registration issuer file. */
	public static final String revoc_reg_issuer_file = "revoc_reg_issuer_file";
	/** Constant key for the path to the validation issuer file. */
	public static final String revoc_val_issuer_file = "revoc_val_issuer_file";
	/** Constant key for the revocation flags. */
	public static final String revoc_flags = "revoc_flags";
	/**
	 * Boolean. Constant key determining whether debug printouts shall be
	 * enabled or not.
	 */
	public static final String debug_enable = "debug_enable";
	/** Constant key for the path to the file where debug printout is written. */
	public static final String debug_file = "debug_file";

}
