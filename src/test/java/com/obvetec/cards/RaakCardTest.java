package com.obvetec.cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvetec.crypto.symmetric.DES3ECB;
import com.obvetec.crypto.symmetric.DES3Key;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.pcsc.CardList;
import com.obvetec.pcsc.CardListStatusChange;
import com.obvetec.pcsc.StatusChangeWatcher;
import com.obvetec.util.Conversions;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The key tool's card jobs, called as its tabs call them, on the Raak card stand-in in reader
 * "Virtual PCD 00 00" (stubs/card/start.sh raak). Each test leaves the card in its starting
 * state: admin key 24 zero bytes, user PIN 1234, 3 user tries, 5 admin tries.
 */
public class RaakCardTest {
	private static final String READER = "Virtual PCD 00 00";
	private static final String ZERO_KEY = "00".repeat(24);
	private IMinidriverCard card;
	private PIN_ID user;

	@Before
	public void open() throws Exception {
		card = CardFactory.createInstance(new BasicPCSC(READER, null), null, null);
		assertTrue(card instanceof RaakCard);
		user = card.getCardContainerPinList(true).getRoles()[0];
	}

	@After
	public void close() {
		card.close(true);
	}

	/** The admin response as TabPanelChangeAdminKey makes it: the card's challenge under the key, triple-DES ECB. */
	private byte[] response(String hexKey) throws Exception {
		DES3ECB des = new DES3ECB(null);
		des.setKey(new DES3Key(Conversions.hexStringToByteArray(hexKey), null));
		return des.encrypt(card.getChallenge());
	}

	@Test
	public void changeUserPin() throws Exception {
		card.changeRolePin(user, "1234".getBytes(), "567890".getBytes());
		card.changeRolePin(user, "567890".getBytes(), "1234".getBytes());
	}

	@Test
	public void changeAdminKey() throws Exception {
		String newKey = "0123456789abcdef".repeat(3);
		card.SetAdminKey(response(ZERO_KEY), Conversions.hexStringToByteArray(newKey), -1);
		card.SetAdminKey(response(newKey), Conversions.hexStringToByteArray(ZERO_KEY), -1);
	}

	@Test
	public void unblockUserPin() throws Exception {
		for (int i = 0; i < 3; i++) {
			try {
				card.LoginRole(user, "0000".getBytes());
				fail("wrong PIN accepted");
			} catch (Exception e) {
			}
		}
		assertEquals(0, card.getRoleTriesLeft(user));
		card.unblockRolePin(user, response(ZERO_KEY), "1234".getBytes(), -1);
		long left = -1;
		try {
			left = card.getRoleTriesLeft(user);
		} catch (Exception notKnownYet) {
		}
		assertTrue("still reported blocked after the unblock", left != 0);
		card.LoginRole(user, "1234".getBytes());
	}

	@Test
	public void wrongOldPinLeavesTriesCount() throws Exception {
		try {
			card.changeRolePin(user, "9999".getBytes(), "5678".getBytes());
			fail("wrong PIN accepted");
		} catch (Exception e) {
			assertEquals(2, card.getRoleTriesLeft(user));
		}
		card.LoginRole(user, "1234".getBytes());
	}

	@Test
	public void wrongAdminKeyLowersTries() throws Exception {
		try {
			card.SetAdminKey(response("11".repeat(24)), Conversions.hexStringToByteArray(ZERO_KEY), -1);
			fail("wrong admin key accepted");
		} catch (Exception e) {
			assertEquals(4, card.getAdminTriesLeft());
		}
		card.LoginAdmin(response(ZERO_KEY));
	}

	/** A container as the certificate tab builds it, with one certificate and no private key. */
	private static IMinidriverCardKeyContainer container(String name, int keySpec, byte[] cert) {
		IMinidriverCardKeyContainer c = new MDCardKeyContainer();
		c.setName(name);
		IMinidriverCardKeyContainer.ICert ct = c.CreateCertInstance();
		ct.setUncompressedCertificate(cert);
		ct.setKeySpec((byte) keySpec);
		ct.setKeySize(2048);
		c.addCert(ct);
		return c;
	}

	@Test
	public void keyContainers() throws Exception {
		card.LoginUser("1234".getBytes());
		MDCardKeyContainers containers = new MDCardKeyContainers(card, null);
		int base = (int) containers.GetContainerCount();
		String name = "Key Tool test container name 1";
		containers.AddContainer(container("", Minidriver_CardMod.AT_KEYEXCHANGE, "first".getBytes()));
		containers.AddContainer(container(name, Minidriver_CardMod.AT_KEYEXCHANGE, "second".getBytes()));
		try {
			IMinidriverCardKeyContainer named = containers.GetContainer(base + 1, new MDCardKeyContainer(), MDCardKeyContainers.READ_CONTAINER_CERT);
			assertEquals(name, named.getName().trim());
			// one certificate per container
			assertArrayEquals("second".getBytes(), new CMDKeySets(containers).get(base + 1).getCert());

			// The same name with a signature key goes into that container, not the slot freed before it.
			containers.DelContainer(base, 0, true);
			containers.AddContainer(container(named.getName(), Minidriver_CardMod.AT_SIGNATURE, "third".getBytes()));
			assertEquals(base + 1, containers.GetContainerCount());
			assertEquals(2, containers.GetContainer(base, new MDCardKeyContainer(), MDCardKeyContainers.READ_CONTAINER_CERT).getCertCnt());

			// A certificate larger than the card's free space is refused in every slot.
			byte[] big = new byte[40000];
			new Random(1).nextBytes(big);
			try {
				containers.AddContainer(container("", Minidriver_CardMod.AT_KEYEXCHANGE, big));
				fail("container reported added");
			} catch (Exception e) {
			}
		} finally {
			containers = new MDCardKeyContainers(card, null);
			for (int i = (int) containers.GetContainerCount() - 1; i >= base; i--)
				containers.DelContainer(i, 0, true);
		}
	}

	@Test
	public void fileOf200Bytes() throws Exception {
		// in a directory its size comes back in one byte of the file control information
		byte[] data = new byte[200];
		Arrays.fill(data, (byte) 0x5a);
		card.CreateFile("mscp", "big", data.length, Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION.EveryoneReadAdminWriteAc, true);
		try {
			card.WriteFile("mscp", "big", data);
			assertArrayEquals(data, card.ReadFile("mscp", "big"));
		} finally {
			card.DeleteFile("mscp", "big");
		}
	}

	@Test
	public void cardListReportsInsertion() throws Exception {
		BlockingQueue<CardListStatusChange> changes = new LinkedBlockingQueue<CardListStatusChange>();
		CardList list = new CardList(null);
		list.addObserver((o, change) -> changes.add((CardListStatusChange) change));
		list.startWatching();
		try {
			CardListStatusChange change;
			do {
				change = changes.poll(5, TimeUnit.SECONDS);
				assertNotNull("no insertion reported", change);
			} while (!READER.equals(change.m_Pcsc.getReaderName()));
			assertTrue(change.m_bCardAvailable);
			assertNotNull(list.GetCardPcsc(READER));
		} finally {
			list.stopWatching();
		}
	}

	/** StopWatching lets the watcher finish the update under way, then ends its thread. */
	@Test
	public void stopWatchingEndsWatcherAfterItsUpdate() throws Exception {
		CountDownLatch inHook = new CountDownLatch(1);
		AtomicBoolean hookDone = new AtomicBoolean();
		StatusChangeWatcher watcher = new StatusChangeWatcher(null) {
			{
				Init(); // readers start without a card, so the card shows up on a later pass
			}

			@Override
			public void OnCardInsert(BasicPCSC reader) {
				inHook.countDown();
				long end = System.currentTimeMillis() + 300;
				while (System.currentTimeMillis() < end) {
				}
				hookDone.set(true);
			}
		};
		watcher.StartWatching();
		assertTrue("no insertion reported", inHook.await(5, TimeUnit.SECONDS));
		watcher.StopWatching();
		watcher.join(3000);
		assertFalse("watcher still running", watcher.isAlive());
		assertTrue("update cut short", hookDone.get());
	}
}
