package com.obvetec.cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvetec.crypto.symmetric.DES3ECB;
import com.obvetec.crypto.symmetric.DES3Key;
import com.obvetec.pcsc.BasicAPDU;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.Conversions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.smartcardio.Card;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import net.vx4.lib.smartcard.netcard.core.BaseNetType;
import net.vx4.lib.smartcard.netcard.core.ByRef;
import net.vx4.lib.smartcard.netcard.core.Marshaller;
import net.vx4.lib.smartcard.netcard.core.PCSCTransport;
import net.vx4.lib.smartcard.netcard.core.Service;
import net.vx4.lib.smartcard.netcard.services.SmartCard_ContentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The key tool's card jobs, called as its tabs call them, on the .NET card stand-in in reader
 * "Virtual PCD 00 01" (stubs/card/start.sh net). Each test leaves the card in its starting state:
 * admin key 24 zero bytes, user PIN 1234 (role 1), signature PIN 123456 (role 3), 3 PIN tries,
 * 5 admin tries.
 */
public class NetCardTest {
	private static final String READER = "Virtual PCD 00 01";
	private static final String ZERO_KEY = "00".repeat(24);
	private IMinidriverCard card;
	private PIN_ID user;

	@Before
	public void open() throws Exception {
		card = openCard();
		user = card.getCardContainerPinList(true).getRoles()[0];
	}

	@After
	public void close() {
		card.close(true);
	}

	/** CardFactory on the reader, as the tabs get their card; waits a little for a card just put in. */
	private static IMinidriverCard openCard() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		IMinidriverCard c;
		while (!((c = CardFactory.createInstance(new BasicPCSC(READER, null), null, null)) instanceof NetCard)
				&& System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue("no .NET card in " + READER, c instanceof NetCard);
		return c;
	}

	/** The admin response as TabPanelChangeAdminKey makes it: the card's challenge under the key, triple-DES ECB. */
	private byte[] response(String hexKey) throws Exception {
		DES3ECB des = new DES3ECB(null);
		des.setKey(new DES3Key(Conversions.hexStringToByteArray(hexKey), null));
		return des.encrypt(card.getChallenge());
	}

	@Test
	public void changeRolePin() throws Exception {
		assertTrue(card.readPinPolicy(user).validatePin("567890", "567890").m_bResult);
		card.changeRolePin(user, "1234".getBytes(), "567890".getBytes());
		card.LoginRole(user, "567890".getBytes());
		card.changeRolePin(user, "567890".getBytes(), "1234".getBytes());
	}

	@Test
	public void changeAdminKey() throws Exception {
		String newKey = "0123456789abcdef".repeat(3);
		for (String[] keys : new String[][] { { ZERO_KEY, newKey }, { newKey, ZERO_KEY } }) {
			byte[] key = Conversions.hexStringToByteArray(keys[1]);
			card.SetAdminKey(response(keys[0]), key, -1);
			card.setAdminKeyIsDefault(key, keys[1].equals(ZERO_KEY));
			// the admin-key state file, written after logging in with the new key
			assertArrayEquals(new byte[] { (byte) (keys[1].equals(ZERO_KEY) ? 1 : 0), 0, 0, 0 }, card.ReadFile(null, "akid"));
		}
	}

	@Test
	public void refusedAdminKeyIsReported() throws Exception {
		// 50 hex digits pass the tab's length check; the card takes only 24-byte keys
		try {
			card.SetAdminKey(response(ZERO_KEY), new byte[25], -1);
			fail("a refused admin key reported as set");
		} catch (Exception e) {
		}
		card.LoginAdmin(response(ZERO_KEY));
	}

	@Test
	public void unblockRolePin() throws Exception {
		// role 1 goes through ChangeReferenceData, the signature PIN through ChangeAuthenticatorEx
		PIN_ID[] roles = { user, new PIN_ID(3) };
		String[] pins = { "1234", "123456" };
		for (int r = 0; r < roles.length; r++) {
			for (int i = 0; i < 3; i++) {
				try {
					card.LoginRole(roles[r], "000000".getBytes());
					fail("wrong PIN accepted");
				} catch (Exception e) {
				}
			}
			assertEquals(0, card.getRoleTriesLeft(roles[r]));
			card.unblockRolePin(roles[r], response(ZERO_KEY), pins[r].getBytes(), -1);
			assertEquals(3, card.getRoleTriesLeft(roles[r]));
			card.LoginRole(roles[r], pins[r].getBytes());
		}
	}

	@Test
	public void policyRejectsShortPin() throws Exception {
		IPinPolicy.CValidatePinResult result = card.readPinPolicy(user).validatePin("12", "12");
		assertFalse(result.m_bResult);
		boolean failedRule = false;
		for (IPinPolicy.CValidatePinResultEntry e : result.arResult)
			failedRule |= !e.bValid && e.szMsg.startsWith("$$$FAILED$$$");
		assertTrue(failedRule);
		// each PIN role has its own policy: 4 characters pass for the user PIN, not for the signature PIN
		assertTrue(card.readPinPolicy(user).validatePin("1234", "1234").m_bResult);
		assertFalse(card.readPinPolicy(new PIN_ID(3)).validatePin("1234", "1234").m_bResult);
	}

	@Test
	public void wrongOldPinLowersTries() throws Exception {
		try {
			card.changeRolePin(user, "9999".getBytes(), "5678".getBytes());
			fail("wrong PIN accepted");
		} catch (Exception e) {
			assertEquals(2, card.getRoleTriesLeft(user));
		}
		card.LoginRole(user, "1234".getBytes());
	}

	@Test
	public void operatorCard() throws Exception {
		assertFalse(CCmsOperatorCard.isCmsOperatorCard(card));
		card.close(true);
		try {
			restartCard("--operator true");
			card = openCard();
			assertTrue(CCmsOperatorCard.isCmsOperatorCard(card));
			// The stand-in answers the settings store command with 6D00.
			CCmsOperatorCard operator = new CCmsOperatorCard(((NetCard) card).m_pcsc, null);
			try {
				operator.writeSettings(null, (byte) 1, operator.new CardSettings(new byte[] { 1, 0, 0 }));
				fail("refused settings reported stored");
			} catch (Exception e) {
			}
			card.close(true);
		} finally {
			restartCard(null);
			card = openCard();
		}
	}

	private static void restartCard(String options) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("bash", "stubs/card/start.sh", "net").inheritIO();
		if (options == null)
			pb.environment().remove("NET_OPTS");
		else
			pb.environment().put("NET_OPTS", options);
		assertEquals(0, pb.start().waitFor());
	}

	@Test
	public void pcscTransportCarriesService() throws Exception {
		Card c = TerminalFactory.getDefault().terminals().getTerminal(READER).connect("*");
		try {
			byte[] serial = Service.getInstance(new PCSCTransport(c.getBasicChannel())).getContentManager().get_SerialNumber();
			assertEquals(card.get_CSN_CSN(), Conversions.byteArrayToHexString(serial));
		} finally {
			c.disconnect(false);
		}
	}

	@Test
	public void pinsNotInitializedLeavesOutSetPins() throws Exception {
		assertFalse(card.getPinsNotInitialized().isIn(user));
	}

	@Test
	public void adminKeyStateWithWrongKeyFails() throws Exception {
		try {
			card.setAdminKeyIsDefault(Conversions.hexStringToByteArray("11".repeat(24)), false);
			fail("admin key state reported as written with a wrong admin key");
		} catch (Exception e) {
		}
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, card.ReadFile(null, "akid"));
		card.LoginAdmin(response(ZERO_KEY));
	}

	@Test
	public void shortCardErrorKeepsStatusWord() throws Exception {
		// a System.IO FileNotFoundException with an empty message, as a card's 8 data bytes and 9000
		BasicPCSC reader = new BasicPCSC(null) {
			@Override
			public BasicAPDU Execute(BasicAPDU cmd) throws Exception {
				return new BasicAPDU(Conversions.hexStringToByteArray("00D5E6DB07EB0000"), 0x9000);
			}
		};
		ResponseAPDU r = ((NetCard) card).new CardTransport(reader, null).transmitPDU(new CommandAPDU(0x80, 0xc2, 0, 0, 0));
		assertEquals(0x9000, r.getSW());
		assertArrayEquals(Conversions.hexStringToByteArray("FFD5E6DB07EB"), r.getData());
	}

	@Test
	public void serviceProxyAnswersAsObject() throws Exception {
		Card c = TerminalFactory.getDefault().terminals().getTerminal(READER).connect("*");
		try {
			Service service = Service.getInstance(new PCSCTransport(c.getBasicChannel()));
			SmartCard_ContentManager cm = service.getContentManager();
			assertEquals(System.identityHashCode(cm), cm.hashCode());
			assertTrue(cm.equals(cm));
			assertFalse(cm.equals(service.getAccessManager()));
			assertTrue(cm.toString().endsWith("@" + Integer.toHexString(cm.hashCode())));
		} finally {
			c.disconnect(false);
		}
	}

	/** Marshaller's static method as Service calls it (package-private there). */
	private static Object marshaller(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = Marshaller.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		try {
			return m.invoke(null, args);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	private static byte[] marshal(Class<?> type, Object arg) throws Exception {
		return (byte[]) marshaller("marshal", new Class<?>[] { Class[].class, Object[].class }, new Class<?>[] { type }, new Object[] { arg });
	}

	private static Object unmarshal(Class<?> returnType, Object[] args, String reply) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
			types[i] = args[i].getClass();
		return marshaller("unmarshal", new Class<?>[] { Class.class, Class[].class, Object[].class, byte[].class }, returnType,
				types, args, Conversions.hexStringToByteArray(reply));
	}

	@Test
	public void marshalByRefAndArrays() throws Exception {
		// a ByRef argument goes as its value would
		assertArrayEquals(marshal(byte[].class, new byte[] { 1, 2 }), marshal(ByRef.class, new ByRef<byte[]>(new byte[] { 1, 2 })));
		assertArrayEquals(marshal(String[].class, new String[] { "a" }), marshal(ByRef.class, new ByRef<String[]>(new String[] { "a" })));
		// a null string in an array goes as a null string argument does
		assertEquals("00000002000161ffff", Conversions.byteArrayToHexString(marshal(String[].class, new String[] { "a", null })).toLowerCase());
	}

	/** A net type with two constructors; whichever is tried first refuses. */
	public static class Code implements BaseNetType {
		static boolean refuse;
		final int value;

		public Code(int value) {
			this(Integer.valueOf(value));
		}

		public Code(Integer value) {
			if (refuse) {
				refuse = false;
				throw new IllegalArgumentException("refused");
			}
			this.value = value;
		}

		public Object[] serialize() {
			return new Object[] { value };
		}
	}

	@Test
	public void unmarshalReplies() throws Exception {
		// int 5 returned, true into a Boolean ByRef
		ByRef<Boolean> flag = new ByRef<Boolean>(Boolean.FALSE);
		assertEquals(5, unmarshal(int.class, new Object[] { flag }, "010000000501"));
		assertTrue(flag.get());
		// a System.String[] of length -1
		assertNull(unmarshal(String[].class, new Object[0], "00d25d1c1128ffffffff"));
		Code.refuse = true;
		assertEquals(7, ((Code) unmarshal(Code.class, new Object[0], "0100000007")).value);
	}
}
