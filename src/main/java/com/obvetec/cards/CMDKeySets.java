/*
 * Presents the certificates in a minidriver card's key containers as one flat indexed list of key
 * sets. get(idx) reads the containers in order, counting certificates across all of them until it
 * reaches idx. It then builds a CMDKeySet from that container's key index and that certificate's
 * key spec and bytes. CMDKeySet holds the certificate and sends RSA requests to its card.
 */
package com.obvetec.cards;

public class CMDKeySets implements IKeySets
{
	/**
	 * A null value makes get throw before any container is read.
	 */
	private MDCardKeyContainers m_containers;

	public CMDKeySets(MDCardKeyContainers containers)
	{
		m_containers = containers;
	}

	@Override
	public int getKeySetCnt()
	{
		return 0;
	}

	@Override
	public IKeySet get(int idx) throws Exception
	{
		if (m_containers == null)
			throw new Exception("[CMDKeySet] m_containers not initialized");
		try
		{
			// Walks all certificates of all containers until the requested index is reached
			int found = 0;
			if (m_containers == null)
				m_containers = new MDCardKeyContainers(null, null);
			long containerCount = m_containers.GetContainerCount();
			// With containers holding 2 and 1 certificates, idx 2 gives the first certificate of
			// the second container and idx 3 gives null.
			for (int containerIdx = 0; containerIdx < containerCount; containerIdx++)
			{
				IMinidriverCardKeyContainer container = m_containers.GetContainer(containerIdx, new MDCardKeyContainer(), MDCardKeyContainers.READ_CONTAINER_CERT);
				for (int certIdx = 0; certIdx < container.getCertCnt(); certIdx++)
				{
					if (found == idx)
					{
						IMinidriverCardKeyContainer.ICert cert = container.getCert(certIdx);
						// The card is passed as null, so rsaEncrypt on the returned set throws "no
						// card set".
						return new CMDKeySet(null, container.getKeyIdx(), cert.getKeySpec(),
								cert.getUncompressedCertificate(), true, true);
					}
					found++;
				}
			}
			// Reached when idx is negative or not below the total number of certificates; any
			// exception during the walk also yields null.
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public class CMDKeySet implements IKeySet
	{
		private IMinidriverCard m_card;
		
		private boolean m_hasPrivateKey;
		private boolean m_pinRequired;
		private int m_keyIdx;
		private int m_keySpec;
		private byte[] m_cert;
		
		CMDKeySet(IMinidriverCard card, int keyIdx, int keySpec, byte[] cert, boolean privateKey, boolean pin)
		{
			m_card = card;
			m_keyIdx = keyIdx;
			m_keySpec = keySpec;
			m_hasPrivateKey = true;
			m_pinRequired = true;
			m_cert = cert;
		}

		@Override
		public boolean isPinRequired()
		{
			return m_pinRequired;
		}

		@Override
		public byte[] getCert()
		{
			return m_cert;
		}

		@Override
		public boolean hasCert()
		{
			// True for any non-null array, including an empty one.
			if (m_cert != null)
				return true;
			return false;
		}

		@Override
		public boolean hasPrivateKey()
		{
			return m_hasPrivateKey;
		}

		@Override
		public byte[] rsaEncrypt(byte[] buff) throws Exception
		{
			if (m_card == null)
				throw new Exception("[CMDKeySet] no card set");
			// Passes the key index narrowed to a byte, together with the key spec and the buffer,
			// to the card.
			return m_card.rsaDecrypt((byte)m_keyIdx, m_keySpec, buff);
					
		}
		
	}

	
}
