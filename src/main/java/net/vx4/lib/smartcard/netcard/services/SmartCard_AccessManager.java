/*
 * Declares card-side authentication, PIN, key-container and file operations as a Java interface
 * extending IRemote. Each method is tagged by RemoteAttribute with a 16-bit method id, so the id,
 * not the Java name, identifies the call. Unlike the content-manager interface, it carries no
 * type-level assembly or typeName attribute; only per-method ids are given. Parameters and results
 * are plain bytes, ints, booleans, strings, arrays and, in one case, ByRef holders.
 */
package net.vx4.lib.smartcard.netcard.services;

import net.vx4.lib.smartcard.netcard.core.ByRef;
import net.vx4.lib.smartcard.netcard.core.IRemote;
import net.vx4.lib.smartcard.netcard.core.RemoteAttribute;

public interface SmartCard_AccessManager extends IRemote {

    /**
     * The same id, 0xD017, is on get_SerialNumber in the content-manager interface.
     */
    @RemoteAttribute(method = 0xD017) byte[] get_SerialNumber();

    @RemoteAttribute(method = 0xDEEC) String get_Version();

    @RemoteAttribute(method = 0xE710) boolean get_UserPersonalized();

    @RemoteAttribute(method = 0xCFBE) boolean get_AdminPersonalized();

    /**
     * The result is declared as Object, unlike GetChallengeEx, which returns byte[], so callers
     * must cast it themselves.
     */
    @RemoteAttribute(method = 0xFA3B) Object GetChallenge();

    @RemoteAttribute(method = 0x24FE) void ExternalAuthenticate(byte[] authCipher);

    @RemoteAttribute(method = 0xE08A) void ChangeReferenceData(byte authenticatorId, byte keyType, byte[] oldAuthCipher, byte[] newAuthCipher, int tries);

    @RemoteAttribute(method = 0x506B) void VerifyPin(byte pinId, byte[] pinString);

    @RemoteAttribute(method = 0x6D08) int GetTriesRemaining(byte pinId);

    @RemoteAttribute(method = 0x0234) void CreateCAPIContainer(byte id, boolean userCard, byte keyspec, int keyFlags, byte[] pinCmd);

    @RemoteAttribute(method = 0xF152) void DeleteCAPIContainer(byte id);

    @RemoteAttribute(method = 0x9B2E) byte[] GetCAPIContainer(byte id);

    @RemoteAttribute(method = 0x6144) byte[] PrivateKeyDecrypt(byte keySpec, byte padding, byte[] cipherText);

    @RemoteAttribute(method = 0xBEF1) void CreateFile(String fileName, byte[] resource, int readWriteFsac);

    @RemoteAttribute(method = 0xACE9) void CreateDirectory(String directory, byte[] directoryFsac);

    @RemoteAttribute(method = 0xF20E) void WriteFile(String fileName, byte[] buffer);

    @RemoteAttribute(method = 0x744C) byte[] ReadFile(String fileName, int fileLength);

    @RemoteAttribute(method = 0x6E2B) void DeleteFile(String fileName);

    @RemoteAttribute(method = 0x9135) void DeleteDirectory(String directory);

    /**
     * The id 0xE72B and the signature are the same as GetFiles in the content-manager interface.
     */
    @RemoteAttribute(method = 0xE72B) String[] GetFiles(String directory);

    @RemoteAttribute(method = 0xA01B) byte[] GetFileProperties(String fileName);

    @RemoteAttribute(method = 0xC4E4) void LogOut(byte authenticatorId);

    @RemoteAttribute(method = 0x9B0B) boolean IsAuthenticated(byte authenticatorId);

    @RemoteAttribute(method = 0x8F0B) byte[] GetChallengeEx(byte authenticatorId);

    @RemoteAttribute(method = 0x5177) byte[] AuthenticateEx(byte authenticatorId, byte keyType, byte[] authCipher);

    @RemoteAttribute(method = 0xBD7B) void DeauthenticateEx(byte keyType);

    @RemoteAttribute(method = 0x9967) void ChangeAuthenticatorEx(byte authenticatorId, byte keyType, byte[] oldAuthCipher, byte newAuthenticatorId, byte[] newAuthCipher, int flags);

    @RemoteAttribute(method = 0x279C) byte[] GetContainerProperty(byte containerIndex, byte numericPropName, byte flags);

    @RemoteAttribute(method = 0x98D1) void SetContainerProperty(byte containerIndex, byte numericPropName, byte[] propData, byte flags);

    /**
     * The id 0x8187 is shared with the content manager's GetCardProperty, where the two byte
     * parameters carry different names.
     */
    @RemoteAttribute(method = 0x8187) byte[] GetCardProperty(byte domain, byte id);

    /**
     * Here id is a byte array and property a single byte, whereas GetCardProperty takes id as a
     * single byte.
     */
    @RemoteAttribute(method = 0xB0E4) void SetCardProperty(byte domain, byte[] id, byte property);

    @RemoteAttribute(method = 0x1DB4) int GetMemory();

    @RemoteAttribute(method = 0x3D38) void ForceGarbageCollector();

    @RemoteAttribute(method = 0x00E5) int[] QueryFreeSpace();

    @RemoteAttribute(method = 0x5EE4) int[] QueryKeySizes();

    /**
     * blockIndex and blockCount are passed as ByRef holders rather than ints, unlike fileName and
     * offset, which are plain values.
     */
    @RemoteAttribute(method = 0xB71B) byte[] ReadFileBlock(String fileName, int offset, ByRef blockIndex, ByRef blockCount);

    @RemoteAttribute(method = 0x9AEA) void SerializeData(String fileName);

    @RemoteAttribute(method = 0xA373) void DeSerializeData(String filename);

    @RemoteAttribute(method = 0xD9B1) void SetHostVersion(int versionCode);

}
