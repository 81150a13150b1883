package cardstandin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a smart card (a device, not rebuilt): it plugs one simulated card into a virtual
 * reader of vsmartcard-vpcd (running inside pcscd) by connecting to its TCP port. Framing both
 * ways: a 2-byte big-endian length, then the bytes. A 1-byte message from the reader is a control
 * (0 power off, 1 power on, 2 reset, 4 send the ATR); a longer one is a command APDU. The card is
 * present while the connection is open.
 *
 * Usage: CardStandIn --card raak|net [--host 127.0.0.1] [--port N] [--option value ...]
 */
public class CardStandIn {
	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (!args[i].startsWith("--"))
				throw new IllegalArgumentException("expected --option value, got " + args[i]);
			opts.put(args[i].substring(2), args[i + 1]);
		}
		String kind = opts.getOrDefault("card", "raak");
		VirtualCard card;
		if (kind.equals("raak"))
			card = new RaakCardSim(opts);
		else if (kind.equals("net"))
			card = new NetCardSim(opts);
		else
			throw new IllegalArgumentException("unknown card: " + kind);
		String host = opts.getOrDefault("host", "127.0.0.1");
		int port = Integer.parseInt(opts.getOrDefault("port", kind.equals("net") ? "35964" : "35963"));
		System.out.println("card stand-in: " + kind + " card for " + host + ":" + port);
		while (true) {
			try (Socket s = new Socket(host, port)) {
				s.setTcpNoDelay(true);
				System.out.println("card stand-in: inserted");
				serve(s, card, new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
			} catch (IOException e) {
				// the reader is not up yet, or it went away: try again
			}
			Thread.sleep(1000);
		}
	}

	private static void serve(Socket s, VirtualCard card, DataInputStream in, DataOutputStream out) throws IOException {
		while (true) {
			s.setOption(jdk.net.ExtendedSocketOptions.TCP_QUICKACK, true);
			int len = in.readUnsignedShort();
			s.setOption(jdk.net.ExtendedSocketOptions.TCP_QUICKACK, true);
			byte[] msg = new byte[len];
			in.readFully(msg);
			byte[] reply = null;
			if (len == 1) {
				switch (msg[0]) {
				case 1:
				case 2:
					card.reset();
					break;
				case 4:
					reply = card.atr();
					break;
				default:
					break;
				}
			} else if (len > 1) {
				try {
					reply = card.process(msg);
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply = new byte[] { 0x6F, 0x00 };
				}
			}
			if (reply != null) {
				out.writeShort(reply.length);
				out.write(reply);
				out.flush();
			}
		}
	}
}
