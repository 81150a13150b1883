/*
 * Stand-in for the native signing-server library that com.obvetec.pki.evapi.jni.APIFactory loads
 * (libvSecIdSrvJni.so). The real library and its server can't be had; this one does the server's
 * work itself with OpenSSL. It implements the three natives the Java side declares:
 *   APIFactory.InitializeAPI(String)  makes the stand-in's own RSA key and self-signed certificate, 0 = ok
 *   APIFactory.getConfig1(String)     the instance handle (non-zero once initialised)
 *   API.processRequest(handle, command, request, response)
 * The command is the operation plus 256 (form-encoded request) or 512 (XML request):
 *   1 verify      pkcs7.data (base64)                 -> pkcs7.status, data.binary, x509.data (signer)
 *   2 sign        data.binary                         -> pkcs7.status, pkcs7.data (signed with its key)
 *   3 decrypt     pkcs7.data (base64)                 -> pkcs7.status, data.binary (decrypted with its key)
 *   4 encrypt     data.binary, x509.data (base64)     -> pkcs7.status, pkcs7.data (enveloped to the cert)
 *   5 verifyCert  x509.data (base64)                  -> x509.status (0 or OpenSSL's verify error)
 * In XML requests the fields are the elements Pkcs7.data, Pkcs7.content and X509.data. The reply
 * goes into the StringBuffer as URL-encoded fields joined by '&'; the return value is 200, or 400
 * for an unknown command. A status is 0 for good, non-zero for bad. verify checks the signature
 * only (PKCS7_NOVERIFY), not the signer's chain or dates.
 * Built by start.sh with gcc against the JDK's JNI headers and libssl-dev.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>
#include <openssl/evp.h>
#include <openssl/pkcs7.h>
#include <openssl/x509.h>
#include <openssl/err.h>

typedef struct {
	EVP_PKEY *key;
	X509 *cert;
	X509_STORE *store;
} Instance;

static Instance inst;

/*
 * The value of a field: form "name=urlencoded&..." or XML "<Tag ...>text</Tag>". XML text has its
 * five predefined entities decoded; a bare '<' or '&' in it is not well-formed XML and gives NULL,
 * as for a missing field. Caller frees.
 */
static char *field(const char *req, int xml, const char *name, const char *tag)
{
	static const char *ent[] = { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" };
	char open[64], close[64], *v;
	const char *p, *e;
	if (xml) {
		char *o;
		int k;
		snprintf(open, sizeof open, "<%s", tag);
		snprintf(close, sizeof close, "</%s>", tag);
		if (!(p = strstr(req, open)) || !(p = strchr(p, '>')) || !(e = strstr(++p, close)))
			return NULL;
		for (o = v = malloc(e - p + 1); p < e; p++) {
			if (*p == '&') {
				for (k = 0; k < 5 && strncmp(p, ent[k], strlen(ent[k])); k++)
					;
				if (k == 5)
					break;
				*o++ = "&<>\"'"[k];
				p += strlen(ent[k]) - 1;
			} else if (*p == '<')
				break;
			else
				*o++ = *p;
		}
		*o = 0;
		if (p < e) {
			free(v);
			return NULL;
		}
		return v;
	}
	size_t n = strlen(name);
	for (p = req; p; p = (p = strchr(p, '&')) ? p + 1 : NULL)
		if (!strncmp(p, name, n) && p[n] == '=')
			break;
	if (!p)
		return NULL;
	p += n + 1;
	e = strchr(p, '&');
	if (!e)
		e = p + strlen(p);
	char *o = v = malloc(e - p + 1);
	for (; p < e; p++) {
		if (*p == '+')
			*o++ = ' ';
		else if (*p == '%' && p + 2 < e) {
			char h[3] = { p[1], p[2], 0 };
			*o++ = (char) strtol(h, NULL, 16);
			p += 2;
		} else
			*o++ = *p;
	}
	*o = 0;
	return v;
}

/* Appends "&name=value" (URL-encoded value) to the reply. */
static void put(BIO *out, const char *name, const unsigned char *v, int len)
{
	BIO_printf(out, "%s%s=", BIO_ctrl_pending(out) ? "&" : "", name);
	for (int i = 0; i < len; i++) {
		unsigned char c = v[i];
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c && strchr("-_.*", c)))
			BIO_write(out, &c, 1);
		else
			BIO_printf(out, "%%%02X", c);
	}
}

static void putStatus(BIO *out, const char *name, int status)
{
	BIO_printf(out, "%s%s=%d", BIO_ctrl_pending(out) ? "&" : "", name, status);
}

/* Base64 of DER bytes, as one line. */
static void putBase64(BIO *out, const char *name, const unsigned char *der, int len)
{
	unsigned char *b = malloc(4 * ((len + 2) / 3) + 1);
	int n = EVP_EncodeBlock(b, der, len);
	put(out, name, b, n);
	free(b);
}

static void putMem(BIO *out, const char *name, BIO *mem)
{
	char *p;
	long n = BIO_get_mem_data(mem, &p);
	put(out, name, (unsigned char *) p, (int) n);
}

static unsigned char *unbase64(const char *s, int *len)
{
	if (!s)
		return NULL;
	size_t n = strlen(s);
	unsigned char *d = malloc(n + 1);
	int l = EVP_DecodeBlock(d, (const unsigned char *) s, (int) n);
	if (l < 0) {
		free(d);
		return NULL;
	}
	while (n > 0 && (s[n - 1] == '=' || s[n - 1] == '\r' || s[n - 1] == '\n' || s[n - 1] == ' '))
		if (s[--n] == '=')
			l--;
	*len = l;
	return d;
}

static PKCS7 *readPkcs7(const char *b64)
{
	int n;
	unsigned char *der = unbase64(b64, &n);
	const unsigned char *p = der;
	PKCS7 *p7 = der ? d2i_PKCS7(NULL, &p, n) : NULL;
	free(der);
	return p7;
}

static X509 *readCert(const char *b64)
{
	int n;
	unsigned char *der = unbase64(b64, &n);
	const unsigned char *p = der;
	X509 *c = der ? d2i_X509(NULL, &p, n) : NULL;
	free(der);
	return c;
}

static void putPkcs7(BIO *out, PKCS7 *p7)
{
	unsigned char *der = NULL;
	int n = i2d_PKCS7(p7, &der);
	putStatus(out, "pkcs7.status", 0);
	putBase64(out, "pkcs7.data", der, n);
	OPENSSL_free(der);
}

static void verify(Instance *in, BIO *out, const char *pkcs7)
{
	PKCS7 *p7 = readPkcs7(pkcs7);
	BIO *content = BIO_new(BIO_s_mem());
	STACK_OF(X509) *signers;
	if (p7 && PKCS7_verify(p7, NULL, NULL, NULL, content, PKCS7_NOVERIFY) == 1
			&& (signers = PKCS7_get0_signers(p7, NULL, 0))) {
		unsigned char *der = NULL;
		int n = i2d_X509(sk_X509_value(signers, 0), &der);
		putStatus(out, "pkcs7.status", 0);
		putMem(out, "data.binary", content);
		putBase64(out, "x509.data", der, n);
		OPENSSL_free(der);
		sk_X509_free(signers);
	} else
		putStatus(out, "pkcs7.status", 1);
	BIO_free(content);
	PKCS7_free(p7);
}

static void sign(Instance *in, BIO *out, const char *content)
{
	BIO *data = BIO_new_mem_buf(content ? content : "", -1);
	PKCS7 *p7 = PKCS7_sign(in->cert, in->key, NULL, data, PKCS7_BINARY);
	if (p7)
		putPkcs7(out, p7);
	else
		putStatus(out, "pkcs7.status", 1);
	PKCS7_free(p7);
	BIO_free(data);
}

static void decrypt(Instance *in, BIO *out, const char *pkcs7)
{
	PKCS7 *p7 = readPkcs7(pkcs7);
	BIO *content = BIO_new(BIO_s_mem());
	if (p7 && PKCS7_decrypt(p7, in->key, in->cert, content, 0) == 1) {
		putStatus(out, "pkcs7.status", 0);
		putMem(out, "data.binary", content);
	} else
		putStatus(out, "pkcs7.status", 1);
	BIO_free(content);
	PKCS7_free(p7);
}

static void encrypt(Instance *in, BIO *out, const char *content, const char *cert)
{
	X509 *to = readCert(cert);
	STACK_OF(X509) *certs = sk_X509_new_null();
	BIO *data = BIO_new_mem_buf(content ? content : "", -1);
	PKCS7 *p7 = NULL;
	if (to && sk_X509_push(certs, to))
		p7 = PKCS7_encrypt(certs, data, EVP_aes_256_cbc(), PKCS7_BINARY);
	if (p7)
		putPkcs7(out, p7);
	else
		putStatus(out, "pkcs7.status", 1);
	PKCS7_free(p7);
	BIO_free(data);
	sk_X509_pop_free(certs, X509_free);
}

/* Verifies the certificate against the stand-in's own certificate as the only trust anchor. */
static void verifyCert(Instance *in, BIO *out, const char *cert)
{
	X509 *c = readCert(cert);
	X509_STORE_CTX *ctx = X509_STORE_CTX_new();
	int status = X509_V_ERR_UNSPECIFIED;
	if (c && X509_STORE_CTX_init(ctx, in->store, c, NULL))
		status = X509_verify_cert(ctx) == 1 ? 0 : X509_STORE_CTX_get_error(ctx);
	putStatus(out, "x509.status", status);
	X509_STORE_CTX_free(ctx);
	X509_free(c);
}

JNIEXPORT jlong JNICALL Java_com_obvetec_pki_evapi_jni_APIFactory_InitializeAPI(JNIEnv *env, jclass cls, jstring config)
{
	if (inst.key)
		return 0;
	EVP_PKEY *key = EVP_RSA_gen(2048);
	X509 *cert = X509_new();
	X509_NAME *name = X509_NAME_new();
	int ok = key && cert && name
		&& X509_set_version(cert, 2)
		&& ASN1_INTEGER_set(X509_get_serialNumber(cert), 1)
		&& X509_gmtime_adj(X509_getm_notBefore(cert), -3600)
		&& X509_gmtime_adj(X509_getm_notAfter(cert), 10L * 365 * 24 * 3600)
		&& X509_NAME_add_entry_by_txt(name, "CN", MBSTRING_ASC, (const unsigned char *) "Key Tool signing stand-in", -1, -1, 0)
		&& X509_set_subject_name(cert, name) && X509_set_issuer_name(cert, name)
		&& X509_set_pubkey(cert, key) && X509_sign(cert, key, EVP_sha256());
	X509_NAME_free(name);
	if (!ok) {
		EVP_PKEY_free(key);
		X509_free(cert);
		return 1;
	}
	inst.store = X509_STORE_new();
	X509_STORE_add_cert(inst.store, cert);
	inst.cert = cert;
	inst.key = key;
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_obvetec_pki_evapi_jni_APIFactory_getConfig1(JNIEnv *env, jclass cls, jstring config)
{
	return inst.key ? (jlong) (intptr_t) &inst : 0;
}

JNIEXPORT jlong JNICALL Java_com_obvetec_pki_evapi_jni_API_processRequest(JNIEnv *env, jobject api, jlong handle,
		jlong command, jstring request, jobject response)
{
	Instance *in = (Instance *) (intptr_t) handle;
	const char *req = (*env)->GetStringUTFChars(env, request, NULL);
	int xml = command >= 512;
	long rc = 200;
	char *a = NULL, *b = NULL;
	BIO *out = BIO_new(BIO_s_mem());
	switch (xml ? command - 512 : command - 256) {
	case 1:
		verify(in, out, a = field(req, xml, "pkcs7.data", "Pkcs7.data"));
		break;
	case 2:
		sign(in, out, a = field(req, xml, "data.binary", "Pkcs7.content"));
		break;
	case 3:
		decrypt(in, out, a = field(req, xml, "pkcs7.data", "Pkcs7.data"));
		break;
	case 4:
		encrypt(in, out, a = field(req, xml, "data.binary", "Pkcs7.content"), b = field(req, xml, "x509.data", "X509.data"));
		break;
	case 5:
		verifyCert(in, out, a = field(req, xml, "x509.data", "X509.data"));
		break;
	default:
		rc = 400;
	}
	ERR_clear_error();
	BIO_write(out, "", 1);
	char *text;
	BIO_get_mem_data(out, &text);
	jclass sb = (*env)->GetObjectClass(env, response);
	jmethodID append = (*env)->GetMethodID(env, sb, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
	(*env)->CallObjectMethod(env, response, append, (*env)->NewStringUTF(env, text));
	BIO_free(out);
	free(a);
	free(b);
	(*env)->ReleaseStringUTFChars(env, request, req);
	return rc;
}
