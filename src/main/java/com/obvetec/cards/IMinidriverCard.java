package com.obvetec.cards;

/**
 * Abstract interface for a smart card that can be driven by the Microsoft
 * Minidriver
 */
public interface IMinidriverCard {
    // CAPABILITIES_*
    public final static int CAPABILITIES_SUPPORT_ROLES = 0x01;
    /**
     * Capability flags are distinct bits, so they combine with OR and are tested with AND.
     */
    public static final int CAPABILITIES_PINPOLICIES_71 = 0x02;
    public static final int CAPABILITIES_CONTAINER_PIN = 0x04;

    // CARDPROP_*
    public static final int CARDPROP_READONLY = 0x00000001;
    /**
     * Card property flags are distinct bits in the same way and can be combined into one value.
     */
    public static final int CARDPROP_CERTIMPORT = 0x00000002;
    public static final int CARDPROP_CERTENROLL = 0x00000004;
    public static final int CARDPROP_CANCHANGE_CERTIMPORT = 0x00000008;
    public static final int CARDPROP_FORCE_PINCHANGE_FIRSTUSE = 0x00000010;

    /******************************
     * CARD CHECKS.
     ******************************/
    /**
     * Called to check if this card type is supported
     * 
     * @param atr the ATR of the connected card
     */
    boolean supported(byte[] atr);

    /**
     * Identifies the connected card.
     * 
     * @param atr The ATR of the connected card
     * @return True, if card identified
     */
    boolean IdentifyCard(byte[] atr);

    /**
     * Disconnect from the card
     * 
     * @param bReset If the card should be reset when disconnecting
     */
    void close(boolean bReset);

    /**
     * Locks the card.
     */
    void lockCard();

    /**
     * Unlocks the card.
     */
    void unlockCard();

    /**
     * Reads the CARDID.
     * 
     * @return the CARDID
     */
    String get_CSN_CARDID();

    /**
     * Reads the Serial number of the smart card
     * 
     * @return the CSN
     */
    String get_CSN_CSN();

    /**
     * Gets a random challenge from the card to be used for authentication
     * 
     * @return the challenge
     * @throws Exception 
     */
    byte[] getChallenge() throws Exception;

    /**
     * Unblocks the user pin using the unblock key
     * 
     * @param flags
     *            unblock flags
     * @throws Exception 
     */
    void unblockUserPin(byte[] unblockKey, byte[] newPin, int flags) throws Exception;

    /**
     * Returns the number of user verification remaining tries
     *
     * @return the number of tries left
     * @throws Exception 
     */
    long getUserTriesLeft() throws Exception;

    /**
     * Returns the number of admin verification remaining tries
     *
     * @return the number of tries left
     * @throws Exception 
     */
    long getAdminTriesLeft() throws Exception;

    /**
     * Changes the user PIN to a new PIN
     *
     * @param oldPin Old PIN in binary mode
     * @param newPin New PIN in binary mode
     * @throws Exception 
     */
    void changeUserPin(byte[] oldPin, byte[] newPin) throws Exception;

    /**
     * Login as user
     *
     * @param pin Pin in binary mode
     * @throws Exception 
     */
    void LoginUser(byte[] pin) throws Exception;

    /**
     * Login as administrator
     *
     * @param pin Pin in binary mode
     * @throws Exception 
     */
    void LoginAdmin(byte[] pin) throws Exception;

    /**
     * Changes the admin key for some specific purpose.
     *
     * @param oldPin     current pin in binary mode
     * @param newPin     new Pin in binary mode
     * @param dwPinIndex index of the pin to change.
     * @throws Exception 
     */
    void SetAdminKey(byte[] oldPin, byte[] newPin, int dwPinIndex) throws Exception;

    /**
     * Blocks user pin from further use
     * 
     * @throws Exception 
     */
    void BlockUserPin() throws Exception;

    /**
     * Reads a file from the directory, returning it in a byte[]
     *
     * @param csDirectory name of the directory where the file is located
     * @param csFilename  file to read
     * @return the data on the file
     * @throws Exception 
     */
    byte[] ReadFile(String csDirectory, String csFilename) throws Exception;

    /**
     * Writes binary data to a specific file on a specific directory
     *
     * @param csDirectory directory where the file is located
     * @param csFilename  file name
     * @param data        byte array with binary data to write
     * @throws Exception 
     */
    void WriteFile(String csDirectory, String csFilename, byte[] data) throws Exception;

    /**
     * Create a new file on the card
     * 
     * @param csDirectory Directory, where the file will be placed
     * @param csFilename File to be created
     * @param dwSize file size
     * @param eAccessAllowed Access conditions
     * @param bCreateNew Allow file recreation
	 * @throws Exception 
     */
    void CreateFile(String csDirectory, String csFilename, long dwSize, Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION eAccessAllowed,
            boolean bCreateNew) throws Exception;

    /**
     * Delete a file from a specific directory in the card
     * 
     * @param csDirectory directory from where a file will be deleted
     * @param csFilename file to delete
     * @throws Exception 
     */
    void DeleteFile(String csDirectory, String csFilename) throws Exception;

    /**
     * Creates a directory on the card
     * 
     * @param csDirectoryName
     *            the path for the new directory
     * @param fReadAllowed
     *            whether read operations are allowed
     * @param fWriteAllowed
     *            whether write operations are allowed
     * @throws Exception 
     */
    void CreateDirectory (String csDirectoryName, boolean fReadAllowed, boolean fWriteAllowed) throws Exception;

    /**
     * Deletes a directory
     *
     * @param csDirectoryName
     *            The name of the directory to delete
     * @throws Exception 
     */
    void DeleteDirectory(String csDirectoryName) throws Exception;

    /**
     * Lists all files in a specific directory
     *
     * @param csDirectory
     *            The name of the directory to list
     * @return the name of the files in the directory
     * @throws Exception 
     */
    String[] ListFiles(String csDirectory) throws Exception;

    /**
     * Create Container
     *
     * @param bContainerIndex
     *     The Index of the Key Container to create
     * @param fContainerContainsKey
     *     whether the container contains a key
     * @param dwKeySpec
     *     key specification
     * @param dwKeySize
     *     key size
     * @param PrivateKey
     *     Private Key
     * @throws Exception 
     */
    void CreateContainer(byte bContainerIndex, boolean fContainerContainsKey, long dwKeySpec, long dwKeySize, 
    		byte[] PrivateKey) throws Exception;

    /**
     * Deletes an already created container
     *
     * @param bContainerIndex
     *               The Index of the Key Container to delete
     * @throws Exception 
     */
    void DeleteContainer(byte bContainerIndex) throws Exception;

    /**
     * RSA decryption with the key of a container
     *
     * @param bContainerIndex
     * 
     * @param dwPadding
     * 
     * @param pbCipherText
     * @throws Exception 
     */
    byte[] rsaDecrypt(byte bContainerIndex, int dwPadding, byte[] pbCipherText) throws Exception;

    /**
     * Reads the PIN policy for a particular pin
     *
     * @param ePinType
     * @return the policy
     * @throws Exception 
     */
    IPinPolicy readPinPolicy(PIN_ID ePinType) throws Exception;
    /**
     * Same as the single-argument form, with an added flag for whether a role is involved.
     */
    IPinPolicy readPinPolicy(PIN_ID ePinType, boolean hasRole) throws Exception;

    /**
     * All fields start at zero, so any value an implementation does not set reads as zero.
     */
    class CFreeSpaces {
        public int m_dwBytesAvaiable = 0;
        public int m_dwKeyContainerAvailable = 0;
        public int m_dwMaxKeyContainers = 0;
    }

    CFreeSpaces getFreeSpaces() throws Exception;

    void setAdminKeyIsDefault(byte[] key, boolean defaultKey) throws Exception;

    Minidriver_CardMod.PIN_SET getCardContainerPinList(boolean initializeCard) throws Exception;

    Minidriver_CardMod.PIN_SET getUnblockPinList(Minidriver_CardMod.PIN_SET currentContainerPinList) throws Exception;

    Minidriver_CardMod.PIN_SET getUnblockBy(PIN_ID currentUserPin) throws Exception;

    PIN_ID getContainerPin(byte bIndex) throws Exception;

    Minidriver_CardMod.PIN_INFO getPinInfo(PIN_ID pinId) throws Exception;

    long getPinStrength(PIN_ID pinId) throws Exception;
    String getRolePinPurposeString(PIN_ID pin);

    Minidriver_CardMod.PIN_SET getPinsNotInitialized();

    long capabilities();

    long getCardProperty(long dwProp,PIN_ID pinId) throws Exception;

    long getRoleTriesLeft(PIN_ID pinId) throws Exception;

    /**
     * Challenge tied to a specific PIN, alongside the no-argument getChallenge.
     */
    byte[] getChallenge(PIN_ID pinId) throws Exception;

    void unblockRolePin(PIN_ID pinId, byte[] cbAuthenticationData, byte[] pbNewPinData, int dwFlags) throws Exception;

    /**
     * Also names which PIN authorises the unblock; the shorter overload leaves this out.
     */
    void unblockRolePin(PIN_ID pinId, PIN_ID unblockBy, byte[] cbAuthenticationData, byte[] pbNewPinData, int dwFlags)
            throws Exception;

    void changeRolePin(PIN_ID pinId, byte[] pbOldPinData, byte[] pbNewPinData) throws Exception;

    void LoginRole(PIN_ID pinId, byte[] cbPinData) throws Exception;
    /**
     * Adds an unblock flag to the two-argument LoginRole.
     */
    void LoginRole(PIN_ID pinId, byte[] cbPinData, boolean unblock) throws Exception;

    void BlockRolePin(PIN_ID pinId, byte[] cbPinData) throws Exception;

    /**
     * Reports whether readPinPolicy is supported by this card.
     */
    boolean supportsPinPolicy();
}
