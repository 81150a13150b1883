/*
 * Runs a repeated self-test against the shared API while the inherited run flag is set. Each pass
 * signs a timestamped string and checks the status in the reply. It then verifies a fixed signed
 * sample and reports each success through the inherited counters and output writer. A failure at
 * any step ends that pass early, counts one bad test, prints the message as an error, and the loop
 * goes on.
 */
package com.obvetec.pki.evapi.jni;

import com.obvetec.test.TestThread;
import com.obvetec.util.TimeAndDate;

public class APITestThread extends TestThread {

    @Override
    public void run() {
        // The flag is checked once per pass, so clearing it stops the thread after the current
        // pass finishes.
        while (run) {
            try {
                // The factory is asked on every pass; if the library never loaded, every pass
                // throws here and is counted as a bad test.
                API api = APIFactory.getAPI();
                
                // The current time makes the signed content differ on every pass.
                String content = "Test data @ " + TimeAndDate.currentTimeMillis();

                // sign the data
                String signature = api.sign(false, content);
                // false selects the form-encoded format, so the decoded reply holds
                // "pkcs7.status=" fields. That key is 13 characters long, so charAt reads only the
                // first character of the last status value. A reply without the key fails.
                int statusIdx = signature.lastIndexOf("pkcs7.status=");
                // If the key ends the reply with no character after it, charAt throws. That
                // exception lands in the catch below and counts as a failed pass, like a wrong
                // status.
                if (statusIdx < 0 || signature.charAt(statusIdx+13) != '0') {
                    throw new Exception("Invalid response returned from sign(): " + signature);
                }                
                // One success is counted for sign before verify is tried.
                tr.bumpOkTests();
                cmdOut("sign", "OK", false, outPW);
                
                // verify a fixed signed sample
                String verify = api.verify(false, "MIIQwwYJKoZIhvcNAQcCoIIQtDCCELACAQExCzAJBgUrDgMCGgUAMIILjwYJKoZIhvcNAQcBoIILgASCC3wKCjxodG1sPgogPGhlYWQ+CiAgPG1ldGEgSFRUUC1FUVVJVj0iUHJhZ21hIiBDT05URU5UPSJuby1jYWNoZSI+CiAgPG1ldGEgSFRUUC1FUVVJVj0iQ0FDSEUtQ09OVFJPTCIgQ09OVEVOVD0iTk8tQ0FDSEUiPgogIDx0aXRsZT5WZXJzYXRpbGUgU2VjdXJpdHkgOjogRGVtbyBBcmVhPC90aXRsZT4KIDwvaGVhZD4KCjxib2R5IGJnY29sb3I9IiNmZmZmZmYiIHRleHQ9IiMwMDAwMDAiIGxpbms9IiNmZjAwMDAiIGFsaW5rPSIjZmYwMDAwIiB2bGluaz0iI2ZmMDAwMCI+CiAKIAo8IS0tIENPTlRFTlQgLS0+CgogIAogIDxmb250IHNpemU9IjQiIGNvbG9yPSIjMDAwMDAwIj48Yj5Vc2VyIEFwcGxpY2F0aW9uIEZvcm08L2I+PC9mb250PgogIDxmb250IGNvbG9yPSIjNjY2NjY2Ij48YnI+UGxlYXNlIGNvbXBsZXRlIHRoZSBmb3JtIGJlbG93IGFuZCBkaWdpdGFsbHkgc2lnbiB0aGUgZGV0YWlscyB0byA8Yj5ub24tcmVwdWRpYXRlPC9iPiB0aGUgdHJhbnNhY3Rpb24uIEEgbm9ucmVwdWRpYXRlIAogICB0cmFuc2FjdGlvbiBpcyBhIHNlY3VyZSB0cmFuc2FjdGlvbiB0aGF0IGNhcnJpZXMgZnVsbCBsZWdhbCB3ZWlnaHQuIERpZ2l0YWwgc2lnbmF0dXJlcyB1c2UgUEtJIHRlY2hub2xvZ3kgdG8gY3JlYXRlIGxlZ2FsbHkgYmluZGluZyBwcm9vZiBvZiBzaWduYXR1cmUgZm9yIG9ubGluZSAKICAgdHJhbnNhY3Rpb25zIG9yIGNvbnRyYWN0cy4gQSBkaWdpdGFsIHNpZ25hdHVyZSBpcyBiYXNlZCBvbiBhIG1hdGhlbWF0aWNhbCB0cmFuc2Zvcm1hdGlvbiB0aGF0IGNvbWJpbmVzIHRoZSBwcml2YXRlIGtleSB3aXRoIHRoZSBkYXRhIHRvIGJlIHNpZ25lZCBpbiBzdWNoIGEgd2F5IHRoYXQ6CiAgIDxicj48Yj4xLjwvYj4gT25seSBzb21lb25lIHBvc3Nlc3NpbmcgdGhlIHByaXZhdGUga2V5IGNhbiBjcmVhdGUgdGhlIGRpZ2l0YWwgc2lnbmF0dXJlLCBwcm92aWRpbmcgYXV0aGVudGljYXRpb24gb2YgdGhlIHNpZ25pbmcgcGFydHkuCiAgIDxicj48Yj4yLjwvYj4gQW55b25lIHdpdGggYWNjZXNzIHRvIHRoZSBjb3JyZXNwb25kaW5nIHB1YmxpYyBrZXkgY2FuIHZlcmlmeSB0aGUgZGlnaXRhbCBzaWduYXR1cmUsIGVuYWJsaW5nIGEgbm9ucmVwdWRpYXRlIHRyYW5zYWN0aW9uLgogICA8YnI+PGI+My48L2I+IEFueSBtb2RpZmljYXRpb24gb2YgdGhlIHNpZ25lZCBkYXRhIGludmFsaWRhdGVzIHRoZSBkaWdpdGFsIHNpZ25hdHVyZSwgcHJvdmlkaW5nIGludGVncml0eSBwcm9vZiBmb3IgdGhlIHBhcnRpZXMgaW52b2x2ZWQuCiAgIDwvZm9udD4KICAKICA8dGFibGUgd2lkdGg9IjEwMCUiIGJvcmRlcj0iMSI+CgogICAgPHRyPgogICAgICA8dGQgd2lkdGg9IjUwJSI+PGZvbnQgc2l6ZT0iLTEiIGZhY2U9ImFyaWFsIiBhbGlnbj0idG9wIiBjb2xvcj0iI0FDMDAwMCI+PGI+VGl0bGU6PC9iPjwvZm9udD4KICAgICAgPC90ZD4KICAgICAgPHRkPjxzcGFuPk1yLjwvc3Bhbj48L3RkPgogICAgPC90cj4KCiAgICA8dHI+IAogICAgICA8dGQ+PGZvbnQgc2l6ZT0iLTEiIGZhY2U9ImFyaWFsIiBhbGlnbj0idG9wIiBjb2xvcj0iI0FDMDAwMCI+PGI+VXNlcm5hbWU6PC9iPjwvZm9udD48L3RkPgogICAgICA8dGQ+PHNwYW4+cGF1bC5mb2xleTwvc3Bhbj48L3RkPgogICAgPC90cj4KCiAgICA8dHI+CiAgICAgIDx0ZD48Zm9udCBzaXplPSItMSIgZmFjZT0iYXJpYWwiIGFsaWduPSJ0b3AiIGNvbG9yPSIjQUMwMDAwIj48Yj5Zb3VyIEVtYWlsOjwvYj48L2ZvbnQ+PC90ZD4KICAgICAgPHRkPjxzcGFuPnBhdWwuZm9sZXlAdmVyc2FzZWMuY29tPC9zcGFuPjwvdGQ+CiAgICA8L3RyPgoKICAgIDx0cj4gCiAgICAgIDx0ZD48Zm9udCBzaXplPSItMSIgZmFjZT0iYXJpYWwiIGFsaWduPSJ0b3AiIGNvbG9yPSIjQUMwMDAwIj48Yj5Zb3VyIEZ1bGwgTmFtZTo8L2I+PC9mb250PjwvdGQ+CiAgICAgIDx0ZD48c3Bhbj5wYXVsIGZvbGV5PC9zcGFuPjwvdGQ+CiAgICA8L3RyPgoKICAgIDx0cj4gCiAgICAgIDx0ZD48Zm9udCBzaXplPSItMSIgZmFjZT0iYXJpYWwiIGFsaWduPSJ0b3AiIGNvbG9yPSIjQUMwMDAwIj48Yj5Zb3VyIFBvc3Rjb2RlIENvZGU6PC9iPjwvZm9udD48L3RkPgogICAgICA8dGQ+PHNwYW4+TlMzIDVHVDwvc3Bhbj48L3RkPgogICAgPC90cj4KCiAgICA8dHI+IAogICAgICA8dGQ+PGZvbnQgc2l6ZT0iLTEiIGZhY2U9ImFyaWFsIiBhbGlnbj0idG9wIiBjb2xvcj0iI0FDMDAwMCI+PGI+WW91ciBDaXR5OjwvYj48L2ZvbnQ+PC90ZD4KICAgICAgPHRkPjxzcGFuPkNvcms8L3NwYW4+PC90ZD4KICAgIDwvdHI+CgogICAgPHRyPiAKICAgICAgPHRkPjxmb250IHNpemU9Ii0xIiBmYWNlPSJhcmlhbCIgYWxpZ249InRvcCIgY29sb3I9IiNBQzAwMDAiPjxiPlN0YXRlL1Byb3ZpbmNlOjwvYj48L2ZvbnQ+PC90ZD4KICAgICAgPHRkPjxzcGFuPkNvcms8L3NwYW4+PC90ZD4KICAgIDwvdHI+CgogICAgPHRyPiAKICAgICAgPHRkPjxmb250IHNpemU9Ii0xIiBmYWNlPSJhcmlhbCIgYWxpZ249InRvcCIgY29sb3I9IiNBQzAwMDAiPjxiPkNvdW50cnk6PC9iPjwvZm9udD48L3RkPgogICAgICA8dGQ+PHNwYW4+SXJlbGFuZDwvc3Bhbj48L3RkPgogICAgPC90cj4KCiAgICA8dHI+IAogICAgICA8dGQ+PGZvbnQgc2l6ZT0iLTEiIGZhY2U9ImFyaWFsIiBhbGlnbj0idG9wIiBjb2xvcj0iI0FDMDAwMCI+PGI+QWRkcmVzczo8L2I+PC9mb250PjwvdGQ+CiAgICAgIDx0ZD48c3Bhbj5OZXcgUm9hZCBTdHJlZXQ8L3NwYW4+PC90ZD4KICAgIDwvdHI+CgogICAgPHRyPiAKICAgICAgPHRkPjxmb250IHNpemU9Ii0xIiBmYWNlPSJhcmlhbCIgYWxpZ249InRvcCIgY29sb3I9IiNBQzAwMDAiPjxiPlBob25lOjwvYj48L2ZvbnQ+PC90ZD4KICAgICAgPHRkPjxzcGFuPjAxMjM0NTY3ODk8L3NwYW4+PC90ZD4KICAgIDwvdHI+CiAgPC90YWJsZT4KIDwvZGl2PgogPC9GT1JNPgo8L2JvZHk+CjwvaHRtbD4KCgCgggMvMIIDKzCCAhMCAgDzMA0GCSqGSIb3DQEBBQUAMEoxCzAJBgNVBAYTAklFMR8wHQYDVQQKDBZWZXJzYXRpbGUgU2VjdXJpdHkgTHRkMRowGAYDVQQDDBFWZXJzYXRpbGUgRGVtbyBDQTAeFw0wOTExMjMyMDE2MDFaFw0xOTExMjEyMDE2MDFaMGwxCzAJBgNVBAYTAklFMR8wHQYDVQQKExZWZXJzYXRpbGUgU2VjdXJpdHkgTHRkMRowGAYDVQQLExFWZXJzYXRpbGUgRGVtbyBDQTEgMB4GA1UEAxQXcGF1bC5mb2xleUB2ZXJzYXNlYy5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDHeyRV0Casy58N2XElu9p3SuezbDMjQjEYAOtZjF2sgoqs8Y9rZFUZ0bmIs1Mzc5CTmfl4u1LzUeJpv5tEwadosKMdUd4Slyb05zExDED60LYgohc3e/Y0B9YP5vegvEvnwPAtHfADrLNPj9EHVa0YtmuYklMCsEtdRr2i9Bdlf78oBMUt313qNSiNc3JArhAQTPbFq4cAv18zUsKysqv04z8IdUHOMJAIH779zHKtOYkUURAMs+3CwwYhDmWuhOLvdBG6XusiGSDIVQWx5sgF1AKsELPCEP0kO3tuCfJs+DwU/7hzBZUrxci7OtCCQN1mbLrSG8ujhKdnVuq11oq3AgMBAAEwDQYJKoZIhvcNAQEFBQADggEBADJk60JpC5sgRx5B/KGJtl4P0kLewCHDjwxQj7urE6AhO9zoJ1udny7pE0C7vf+v53pV1yg0Up59Xi+iF6zAIRudspoDPYFh3RYOmlMsMVnCWPaGJHUXy7648/1wd65Em+1ORpv3ZORLd9yuiO6jUD7Zue9kawAISEX+bjav5CzToSQm5siT4Cn5QSn1CCViuo3AZB2nwIqkRtyyvzplFkMfUAn/bgviT8EXFTuoyWetC4mQMChVQwwHsWnLpy/Xo88YxI0+e9crq6fsldY8MO3db90zZ4McB/E2TgD1y6R+Gi9I/yFz9tflLCk1T7kzT5BpmHOX6QaPlTa37VlWmwgxggHWMIIB0gIBATBQMEoxCzAJBgNVBAYTAklFMR8wHQYDVQQKDBZWZXJzYXRpbGUgU2VjdXJpdHkgTHRkMRowGAYDVQQDDBFWZXJzYXRpbGUgRGVtbyBDQQICAPMwCQYFKw4DAhoFAKBdMBgGCSqGSIb3DQEJAzELBgkqhkiG9w0BBwEwHAYJKoZIhvcNAQkFMQ8XDTA5MTEyMzIwMjIxN1owIwYJKoZIhvcNAQkEMRYEFMHzHV6C24CV0UMPlhxWPt9ROK9+MA0GCSqGSIb3DQEBAQUABIIBADl+nDHJA/Y+YbBEqHbRuihOl0nNP8Hxs+kK6rtqSFx0SeRb4u8laM/j3G1zbZJiHo09j33/IdRHD4TlB6DkquLLuuIJ6YqGyne24NShZAiXc2NBIWoLmz4FH8zggYv0hkr/EPPK1ilkNxN2HcuZGAS0qyAEbk29ytBcpjixWGcYqrz/h0V+YK37Or3I4/rI39f+RorCMDrsY+eMecZZ53I0xYnywRMVC7d8v25Y+Qg4el9Zg/qpaUHliPOkgsZWP17wGzbYfX50nDSzwSr5OvZxCLZA/Sde5RI9xgTgralBgQb1TJApNux/IE+ST+R4SKkAAQpA5Jybh+2eh9cx9ss=");
                // A success is counted as soon as verify returns, before its status is checked. A
                // passing verify therefore adds two successes, and a wrong status adds one success
                // plus one bad test.
                tr.bumpOkTests();
                // The same status test as for sign: the last "pkcs7.status=" key, then the single
                // character 13 places after its start, which must be '0'.
                statusIdx = verify.lastIndexOf("pkcs7.status=");
                // The condition is written the other way round from the sign check, but the rule
                // is the same: a missing key or any first status character other than '0' fails.
                if (statusIdx >= 0 && verify.charAt(statusIdx+13) == '0') {
                    tr.bumpOkTests();
                    cmdOut("verify", "OK", false, outPW);
                } else {
                    throw new Exception("Invalid response returned from verify(): " + verify);
                }                

                // Pauses before the next pass; a failed pass skips this pause and loops straight
                // back.
                sleep(17);
            } catch (Throwable x) {
                // Any Throwable, including errors from the native call, counts as one bad test and
                // does not end the loop.
                tr.bumpBadTests();
                // The exception message is passed as it is and may be null for exceptions built
                // without one.
                cmdOut("ERROR", x.getMessage(), true, outPW);
            }
        }
    }
}
