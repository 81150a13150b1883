/*
 * Declares indexed access to a card's key sets, each reporting its private key, certificate, PIN
 * need and RSA encryption.
 */
package com.obvetec.cards;

public interface IKeySets {

    int getKeySetCnt();

    IKeySet get(int iKeyNo) throws Exception;

    interface IKeySet {
        boolean hasPrivateKey();

        boolean hasCert();

        boolean isPinRequired();

        byte[] rsaEncrypt(byte[] cipherData) throws Exception;

        byte[] getCert();
    }

}
