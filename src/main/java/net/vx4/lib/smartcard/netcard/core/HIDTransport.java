/*
 * Exchanges APDUs with a device file in 64-byte little-endian packets through one reused buffer.
 * writePDU splits a command into packets, readPDU reassembles the response, and counter links the
 * two: the response sets it, and the next command sends it and then increments it. transmitPDU is
 * synchronized so that write/read pairs never interleave on the shared buffer or counter.
 */
package net.vx4.lib.smartcard.netcard.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * USB HID transport provider
 * 
 */
public class HIDTransport extends TransportProvider {

	private static final int PACKET_SIZE = 64;

	private FileChannel channel;
	private ByteBuffer buffer;
	private int counter;

	public HIDTransport(String path) throws IOException {
		File dev = new File(path);
		if (dev.exists()) {
			RandomAccessFile rdev = new RandomAccessFile(dev, "rwd");
			if (rdev.getFD().valid()) {
				FileChannel fch = rdev.getChannel();
				if (fch.isOpen()) {
					this.channel = fch;
					this.buffer = ByteBuffer.allocate(PACKET_SIZE);
					this.buffer.order(ByteOrder.LITTLE_ENDIAN);
					return;
				}
			}
		}
		throw new IllegalArgumentException("Invalid device path: " + path);
	}

	private void read(ByteBuffer buffer) throws IOException {
		buffer.rewind();
		channel.read(buffer);
		buffer.rewind();
	}

	private byte[] readPDU() throws IOException {

		ByteArrayOutputStream rx = null;
		int length = 0;
		int start, size;

		// The loop repeats until length payload bytes have arrived. A first packet not starting
		// with 1, 1, -128 ends reading and yields null.
		for (start = 0; rx == null || length - start > 0; start += size) {
			read(buffer);
			if (rx == null) {
				if (buffer.get() != 1)
					break;
				if (buffer.get() != 1)
					break;
				if (buffer.get() != -128)
					break;
				length = buffer.getInt();
				if (length < 0)
					throw new IOException("Invalid response length: " + length);
				rx = new ByteArrayOutputStream(Math.min(length, PACKET_SIZE));
				counter = buffer.getInt();
				buffer.get(); // skip one header byte
			} else {
				// skip two header bytes of a continuation packet
				buffer.get();
				buffer.get();
			}
			size = length - start;
			// The last two bytes of each packet are never taken as payload. A first packet carries
			// 50 bytes after its 12-byte header and a continuation carries 60, so a 120-byte
			// response takes 50+60+10.
			if (size > buffer.remaining() - 2)
				size = buffer.remaining() - 2;
			byte[] chunk = new byte[size];
			buffer.get(chunk);
			rx.write(chunk, 0, size);
		}
		return rx == null ? null : rx.toByteArray();
	}

	private void write(ByteBuffer buffer) throws IOException {
		buffer.rewind();
		channel.write(buffer);
	}

	private void writePDU(byte tx[]) throws IOException {
		int start, size;

		// The start==0 test makes even an empty command send one packet. The first packet has a
		// 12-byte header and 52 payload bytes, a continuation has 2 and 62, so a 100-byte command
		// goes out as 52+48; the limit stays 64, so each write sends the whole buffer.
		for (start = 0; start == 0 || tx.length - start > 0; start += size) {
			buffer.rewind();
			buffer.put((byte) 1).put((byte) 0);
			if (start == 0) {
				buffer.put((byte) 111).putShort((short) tx.length)
						.putInt(counter++).put((byte) 0).put((byte) 0)
						.put((byte) 0);
			}
			size = tx.length - start;
			if (size > buffer.remaining())
				size = buffer.remaining();
			buffer.put(tx, start, size);
			write(buffer);
		}
	}

	@Override
	public synchronized ResponseAPDU transmitPDU(CommandAPDU tpdu)
			throws IOException {
		writePDU(tpdu.getBytes());
		byte[] rpdu = readPDU();
		return new ResponseAPDU(rpdu);
	}
}
