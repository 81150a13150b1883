/*
 * Declares the card's content-management operations as a remote interface. The type-level
 * RemoteAttribute gives an assembly and a typeName, and every method carries its own 16-bit id.
 * LoaderWrite, LoaderClose and ExecuteAssembly are overloaded, and each overload has a separate
 * id, so each Java signature maps to its own id. Bulk data is passed as MemoryStream or byte[],
 * and evidence and permission values use types nested in SmartCard.
 */
package net.vx4.lib.smartcard.netcard.services;

import net.vx4.lib.smartcard.netcard.core.IRemote;
import net.vx4.lib.smartcard.netcard.core.RemoteAttribute;
import net.vx4.lib.smartcard.netcard.core.SmartCard;
import net.vx4.lib.smartcard.netcard.core.System.IO.MemoryStream;

/**
 * typeName uses the dotted form SmartCard.ContentManager, while the Java interface name uses an
 * underscore.
 */
@RemoteAttribute(assembly = "367DB8A346085E5D", typeName = "SmartCard.ContentManager")
public interface SmartCard_ContentManager extends IRemote {

    @RemoteAttribute(method = 0xDC91) int[] get_OSVersion();

    @RemoteAttribute(method = 0x349A) byte[] get_ATRHistoricalBytes();

    /**
     * Each get_/set_ pair has two distinct ids, here 0x349A for reading and 0x151B for writing, as
     * with CommunicationSpeed and ChipSpeed.
     */
    @RemoteAttribute(method = 0x151B) void set_ATRHistoricalBytes(byte[] value);

    @RemoteAttribute(method = 0x168B) int get_FreePersistentMemory();

    @RemoteAttribute(method = 0x539F) int[] get_CLRVersion();

    @RemoteAttribute(method = 0x5DB6) int get_CommunicationSpeed();

    @RemoteAttribute(method = 0x57D1) void set_CommunicationSpeed(int value);

    /**
     * The id 0xD017 is shared with get_SerialNumber in the access-manager interface.
     */
    @RemoteAttribute(method = 0xD017) byte[] get_SerialNumber();

    @RemoteAttribute(method = 0xDDC2) byte[] get_ActiveAccessManagerInfo();

    @RemoteAttribute(method = 0x8DEB) int get_ChipSpeed();

    @RemoteAttribute(method = 0xA073) void set_ChipSpeed(int value);

    @RemoteAttribute(method = 0x22AC) void AppendToFile(MemoryStream memoryStream);

    @RemoteAttribute(method = 0xED10) MemoryStream ReadFromFile();

    @RemoteAttribute(method = 0x6B9E) void CloseFile();

    @RemoteAttribute(method = 0xB3D9) void LoadFile(String fileName, byte[] resource);

    /**
     * This is the MemoryStream overload of LoaderWrite. The byte[] form uses 0x390C, so the two
     * stay distinct calls.
     */
    @RemoteAttribute(method = 0xB9AA) void LoaderWrite(MemoryStream memoryStream);

    @RemoteAttribute(method = 0x4F24) void AddPrivateFileEvidence(String fileName, SmartCard.FileEvidence fileEvidence);

    @RemoteAttribute(method = 0x615F) void RemovePrivateFileEvidence(String fileName, byte[] evidenceType);

    @RemoteAttribute(method = 0xDFA7) void SetPrivateFileEvidencePermissions(String fileName, SmartCard.FileEvidence newFileEvidence);

    @RemoteAttribute(method = 0x0FBF) void AddPrivateDirectoryEvidence(String directoryName, SmartCard.DirectoryEvidence directoryEvidence);

    @RemoteAttribute(method = 0xAE91) void RemovePrivateDirectoryEvidence(String directoryName, byte[] evidenceType);

    @RemoteAttribute(method = 0x2D59) void SetPrivateDirectoryEvidencePermissions(String directory, SmartCard.DirectoryEvidence newDirectoryEvidence);

    @RemoteAttribute(method = 0xBBC9) String[] GetLogicalDrives();

    @RemoteAttribute(method = 0xEC94) String[] GetDirectories(String directory);

    /**
     * The id 0xE72B and the signature are the same as GetFiles in the access-manager interface.
     */
    @RemoteAttribute(method = 0xE72B) String[] GetFiles(String directory);

    /**
     * This overload takes only a path and uses 0xEFF6, whereas the access manager's
     * CreateDirectory also takes an FSAC byte array and uses 0xACE9.
     */
    @RemoteAttribute(method = 0xEFF6) void CreateDirectory(String directory);

    @RemoteAttribute(method = 0xBF40) String[] GetServices(boolean flags);

    @RemoteAttribute(method = 0xAAA7) int GetAppDomainSize(String assembly, String appDomainName);

    @RemoteAttribute(method = 0x7514) int GetServiceStatus(String serviceName, String appDomainName);

    @RemoteAttribute(method = 0x6B41) void LifecycleChange(String serviceName, String appDomainName, int action);

    @RemoteAttribute(method = 0x6094) byte[] GetFile(String filename);

    @RemoteAttribute(method = 0xC4BF) void LoaderOpen(String fileName);

    @RemoteAttribute(method = 0x390C) void LoaderWrite(byte[] buffer);

    @RemoteAttribute(method = 0x7026) void LoaderClose(MemoryStream memoryStream);

    /**
     * The byte[] overload of LoaderClose uses 0x6C9D, separate from the MemoryStream form at
     * 0x7026.
     */
    @RemoteAttribute(method = 0x6C9D) void LoaderClose(byte[] buffer);

    @RemoteAttribute(method = 0x2A39) void LoaderCancel();

    @RemoteAttribute(method = 0xEDD1) byte[] GetAssemblyHash(String appDomainName);

    @RemoteAttribute(method = 0x307B) byte[] GetAssemblyPublicKeyToken(String appDomainName);

    @RemoteAttribute(method = 0x501B) int[] GetVersionInformation(String appDomainName);

    @RemoteAttribute(method = 0xB93E) SmartCard.FileEvidence[] GetPrivateFileEvidences(String fileName);

    @RemoteAttribute(method = 0x323B) SmartCard.FilePermission GetPublicFileEvidencePermissions(String fileName);

    @RemoteAttribute(method = 0x51E8) void SetPublicFileEvidencePermissions(String fileName, SmartCard.FilePermission newPermissions);

    @RemoteAttribute(method = 0x457D) void LockFile(String fileName);

    @RemoteAttribute(method = 0xE1D5) SmartCard.DirectoryEvidence[] GetPrivateDirectoryEvidences(String directory);

    @RemoteAttribute(method = 0xAE4B) SmartCard.DirectoryPermission GetPublicDirectoryEvidencePermissions(String directory);

    @RemoteAttribute(method = 0xA1BD) void SetPublicDirectoryEvidencePermissions(String directory, SmartCard.DirectoryPermission newDirectoryEvidence);

    @RemoteAttribute(method = 0x3223) int GetFileAttributes(String directory);

    @RemoteAttribute(method = 0xC9DC) int GetFileSize(String directory);

    @RemoteAttribute(method = 0x8266) void Delete(String fileName);

    /**
     * localPort is a signed Java short, so ports above 32767 must be passed as their
     * two's-complement value; for example, port 50000 is written (short) 50000, which is -15536.
     */
    @RemoteAttribute(method = 0x7616) int GetAssociatedPort(int protocol, short localPort, String remoteAddress);

    @RemoteAttribute(method = 0x6679) int[] GetMappingPersistentMemory();

    @RemoteAttribute(method = 0x322E) int ExecuteAssembly(String appDomainName);

    /**
     * This ExecuteAssembly overload, which also passes an argument array, uses 0x116A, distinct
     * from 0x322E for the form without arguments.
     */
    @RemoteAttribute(method = 0x116A) int ExecuteAssembly(String appDomainName, String[] arguments);

    /**
     * The id 0x8187 is shared with the access manager's GetCardProperty; here the two byte
     * parameters are named propertyID and cardHolderRole.
     */
    @RemoteAttribute(method = 0x8187) byte[] GetCardProperty(byte propertyID, byte cardHolderRole);
}
