/*
 * Holds a byte array, stored as the caller's reference without copying, and serializes it as a
 * one-element argument array for remote calls.
 */
package net.vx4.lib.smartcard.netcard.core.System.IO;

import net.vx4.lib.smartcard.netcard.core.BaseNetType;

public class MemoryStream implements BaseNetType {

    private byte[] stream;

    public MemoryStream(byte[] stream){
        this.stream = stream;
    }

    @Override
    public Object[] serialize() {
        return new Object[]{this.stream};
    }
}
