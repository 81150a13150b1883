package net.vx4.lib.smartcard.netcard.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import net.vx4.common.Hex;
import net.vx4.lib.smartcard.netcard.services.SmartCard_AccessManager;
import net.vx4.lib.smartcard.netcard.services.SmartCard_ContentManager;

/**
 * A Service provides methods to access other services and getting the access manager
 * of the card. It must be instantiated through the getInstance method.
 */
public class Service {
	/**
	 * Name and port under which the ContentManager is reached before any other service exists.
	 */
	protected static final String CONTENT_MGR_NAME = "ContentManager";
	protected static final int CONTENT_MGR_PORT = 1;
	
	protected static final Class<SmartCard_ContentManager> CONTENT_MGR = SmartCard_ContentManager.class;
	
	
	private static final AtomicReference<Object>[] EMPTY_REF_ARGS_PROTO = new AtomicReference[0];
	
	/**
	 * The TransportProvider that is used to communicate with the remote device
	 */
	private TransportProvider transport;
	
	/**
	 * The default ContentManager service 
	 */
	private SmartCard_ContentManager cmInstance;
	
	/**
	 * The default AccessManager service
	 */
	private SmartCard_AccessManager amInstance;
	
	
	

	/**
	 * Get a new instance of type <T> from the remote service. 
	 * @param <T> The interface of service to create 
	 * @param service The Interface representing the remote service
	 * @param baseService the base service instance 
	 * @param serviceRef information about where to search for the `service`
	 * @return a new instance of <T> represented by the given service
	 */
	@SuppressWarnings("unchecked")
	private static <T extends IRemote> T createService(Class<T> service, Service baseService, ServiceRef serviceRef) {
		// Every proxy also implements IRemote, because invoke casts the proxy to IRemote. When the
		// service is IRemote itself it is listed once, since Proxy rejects a repeated interface.
		return (T)Proxy.newProxyInstance(
				service.getClassLoader(),
				service == IRemote.class ? new Class[] {service} : new Class[] {IRemote.class, service},
				new MyInvocationHandler(baseService, serviceRef)
		);
	}
	
	
	/**
	 * Creates a new service instance. The security conditions and the existence of
	 * <code>servicename</code> must be verified by the underlying service
	 * @see net.vx4.lib.smartcard.netcard.services.SmartCard_ContentManager#GetAssociatedPort(int, short, String)
	 * @param <T> The interface represented by the service
	 * @param service the service that is accessed
	 * @param servicename The name of the service as recognized by the container
	 * @param namespace optional namespace hive code 
	 * @param type optional type hive code
	 * @return a new instance of the requested service
	 */
	public <T extends IRemote> T getService(Class<T> service, String servicename, int namespace, int type) {
		
		// if at least one argument is negative then try to find the hive codes
		if((namespace < 0) || (type < 0)) {
			// Only negative arguments are replaced, and only by codes the class yields;
			// non-negative arguments always win.
			int[] hiveCode = hiveCodeFromClass(service);
			namespace = (namespace < 0) && (hiveCode[0] >= 0) ? hiveCode[0] : namespace;
			type = (type < 0) && (hiveCode[1] >= 0) ? hiveCode[1] : type;
		}
		
		// Each call asks the ContentManager for the port, so every getService costs one card round
		// trip. The type travels as a short.
		return  createService(service, this, new ServiceRef(servicename, cmInstance.GetAssociatedPort(namespace, (short)type, servicename), namespace, type)) ;
	}
	
	
	/**
	 * Get a service from the base service manager
	 * @param <T> The interface representing the service
	 * @param service the service implementation (interface) to return
	 * @param servicename the name of the service
	 * @param assembly the public key token of the assembly to look the service into
	 * @param type The name of the concrete type implementing the remote interface to look for
	 * @return a remote [proxy] object (instance) of the service <T>
	 */
	public <T extends IRemote> T getService(Class<T> service, String servicename, String assembly, String type) {
		// A null or empty type gives -1 for both codes, so the class annotation decides instead.
		int[] hiveCode = hiveCode(assembly, type);
		return getService(service, servicename, hiveCode[0], hiveCode[1]);
	}
	
	/**
	 * Get a new service <T>, deriving the hive codes from the service class.
	 * @param <T> The type of the requested service
	 * @param service The service class
	 * @param servicename the name of the service instance as registered in the service registry
	 * @return a remote [proxy] object (instance) of the service <T> 
	 */
	public <T extends IRemote> T getService(Class<T> service, String servicename) {
		// -1 marks both hive codes as unknown, so they are derived from the annotation of the
		// service class.
		return getService(service, servicename, -1, -1);
	}
	
	
	/**
	 * Return the ContentManager instance that is running on the default port on the card.
	 * @return the instance of the content manager
	 */
	public SmartCard_ContentManager getContentManager() {
		return cmInstance;
	}
	
	/**
	 * Return the active AccessManager instance as reported by the ContentManager.
	 * @return the instance of the access manager
	 */
	public SmartCard_AccessManager getAccessManager() {
		return amInstance;
	}
	
	
	
	/**
	 * Instantiate a new service.
	 * Depends on the ContentManager on port 1. Use getInstance() instead.
	 * @param transport The TransportProvider
	 */
	private Service(TransportProvider transport) {
		this.transport = transport;
		// The ContentManager must exist first, because the AccessManager's location is read
		// through it. Its ServiceRef carries -1 codes, which invoke fills from the interface
		// annotation. Construction therefore already talks to the card.
		this.cmInstance = createService(CONTENT_MGR, this, new ServiceRef(CONTENT_MGR_NAME, CONTENT_MGR_PORT));
		// Big-endian reply layout: namespace (4 bytes), type (2), port (2), name length (2), then
		// the UTF-8 name.
		ByteBuffer bb = ByteBuffer.wrap(cmInstance.get_ActiveAccessManagerInfo());
		int amNamespace = bb.getInt();
		int amType = bb.getShort();
		int amPort = bb.getShort();
		int len = bb.getShort();
		byte[] buf = new byte[len];
		bb.get(buf);
		String amServicename = null;
		try {
			amServicename = new String(buf, "UTF-8");
		} catch (Exception e){ amServicename = new String(buf);}
		this.amInstance = this.createService(SmartCard_AccessManager.class, this, new ServiceRef(amServicename, amPort, amNamespace, amType));
		
	}
	
	/**
	 * Returns a new instance of the base service 
	 * @param transport The transport provider to use
	 * @return a new instance of the service
	 */
	public static Service getInstance(TransportProvider transport) {
		// Every call builds a new Service and repeats the ContentManager query.
		return new Service(transport);
	}
	
	
	/**
	 * Bytes combine little-endian: a digest starting 12 34 56 78 yields 0x78563412. Returns 0 if
	 * the digest cannot be computed.
	 */
	private static int hiveCodeHash(String s) {
		// little-endian int from the first four bytes of the MD5 digest
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = md.digest(s.getBytes("UTF-8"));
			return ((buffer[3]&0xFF)<<24) + ((buffer[2]&0xFF)<<16) + ((buffer[1]&0xFF)<<8) +(buffer[0]&0xFF);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Masked to 16 bits, so the result is never negative. An array adds one after masking, so an
	 * element hash of 0xFFFF wraps to 0x0000 for the array.
	 */
	private static int hashType(String text) {
		// array types hash as the element type plus one

		if(text.endsWith("[]")) return (hiveCodeHash(text.replace("[]", "")) + 1 ) & 0xFFFF;
		
		return hiveCodeHash(text) & 0xFFFF;
		
	}
	
	
	/**
	 * Returns -1 when the token is null or empty, or the namespace is null. An empty namespace is
	 * allowed and hashes the token alone. Upper-casing makes the token case-insensitive.
	 */
	private static int hashNamespace(String publicKeyToken, String namespace) {
		if((publicKeyToken == null) || (publicKeyToken.length() == 0) || (namespace == null)) return -1;
		publicKeyToken = publicKeyToken.toUpperCase();
		
		// core System assemblies are hashed with a substitute public key token
		if(
			publicKeyToken.equals("B77A5C561934E089") && (
				namespace.equals("mscorlib") ||
				namespace.equals("System") ||
				namespace.equals("System.Xml") ||
				namespace.equals("System.Runtime.Remoting")
			)) publicKeyToken = "367DB8A346085E5D";
		
		// Example: token "abc" and namespace "My.Ns" hash the string "ABC.My.Ns". The 24-bit mask
		// keeps the result non-negative, so it is never mistaken for "unknown".
		String data =  publicKeyToken + ((namespace.length() > 0) ? "." + namespace : "");
		return hiveCodeHash(data) & 0xFFFFFF;
	}
	
	
	/**
	 * Calculate the Hive codes for a namespace/type pair
	 * @param publicKeyToken The public key token of the parent assembly
	 * @param type the type to look for
	 * @return the namespace and type hive codes, -1 where unknown
	 */
	private static int[] hiveCode(String publicKeyToken, String type) {
		// Splits at the last dot: "A.B.Svc" gives namespace "A.B" and type "Svc". Without a dot
		// the namespace is "" and the whole string is the type.
		int namespace = -1;
		int xType = -1;
		
		if((type != null) && (type.length() > 0)) {
			int dot = type.lastIndexOf('.');
			namespace = hashNamespace(publicKeyToken, type.substring(0, dot < 0 ? 0 : dot));
			xType = hashType(type.substring(dot < 0 ? 0 : dot + 1));
		}
		
		return new int[] {namespace, xType};
	}
	
	
	/**
	 * Command header of the envelope APDU and the header of tunnelled packets.
	 */
	private static final byte[] ENVELOPE_APDU = new byte[] {(byte)0x80, (byte)0xC2, 0x00, 0x00};
	/**
	 * 3-byte head plus two 4-byte ints make the 11-byte tunnel header.
	 */
	private static final byte[] TUNNEL_HEAD = new byte[] {(byte)0xD8, (byte)0xFF, (byte)0xFF};
	

	
	
	
	/**
	 * Short APDU: 4-byte header, Lc, data, Le=0. Lc is one byte, so length must not exceed 255.
	 * Example: 20 data bytes give a 26-byte APDU.
	 */
	private byte[] xmit(byte[] payload, int offset, int length) {
		
		ByteBuffer bb = ByteBuffer.allocate(5+(length)+1); 
				bb.put(ENVELOPE_APDU).put((byte)length).put(payload, offset, length).put((byte)0);
		return transport.transmit(bb.array());
	}
	
	private byte[] xmit(String servicename, int port, int namespace, int type, int method, byte[] data) {
		byte[] nameBytes = null;
		try { nameBytes = servicename.getBytes("UTF-8"); } catch (Exception e) { nameBytes = servicename.getBytes(); }
		// Fixed header: D8, port(2), 6F, namespace(4), type(2), method(2), name length(2) = 14
		// bytes, then the name. Example: name "Foo" gives 17.
		int headerLen = 14 + nameBytes.length;
		int dataLen = (data == null) ? 0 : data.length;
		ByteBuffer dataBuf = ByteBuffer.allocate(headerLen + dataLen);
		dataBuf
			.put((byte)0xD8).putShort((short)port)
			.put((byte)0x6F).putInt(namespace).putShort((short)type).putShort((short)method);
		dataBuf.putShort((short)nameBytes.length).put(nameBytes);
		if(data != null) dataBuf.put(data);
		data = dataBuf.array();
		dataLen = data.length;
		// More than 255 bytes cannot go in one Lc, so the request is tunnelled.
		if(data.length > 255) {
			// split into tunnelled packets of at most 244 data bytes
			int dataIdx = 0;
			boolean first = true;
			byte[] response = null;
			// The buffer is reused. Its array is always 255 bytes, but only the first 11+packetLen
			// bytes are sent.
			ByteBuffer bb = ByteBuffer.allocate(255);
			while(dataLen > 0) {
				// 244 data bytes plus the 11-byte header fill exactly 255.
				int packetLen = (dataLen > 244) ? 244 : dataLen;
				
				bb.clear();
				bb.put(TUNNEL_HEAD);
				if(first) {
					// Sizes and offsets exclude the service header, so it must fit in the first
					// packet. Example: header 17, payload 400, total 417: the first packet says
					// 400/227, the second says offset 227 and length 173.
					bb.putInt(dataLen-headerLen).putInt(packetLen-headerLen);
					first = false;
				} else {
					bb.putInt(dataIdx-headerLen).putInt(packetLen);
				}
				bb.put(data, dataIdx, packetLen);
				dataIdx += packetLen;
				dataLen -= packetLen;
				response = xmit(bb.array(), 0, 11+packetLen);
				// A non-empty reply before the last packet ends the transfer and is returned as
				// the result.
				if((response.length > 0) && (dataLen > 0)) return response;
			}
			return response;
		}
		return xmit(data, 0, data.length);
	}
	
	/**
	 * Examples: int→System.Int32, byte[]→System.Byte[], java.lang.String→System.String,
	 * boolean→System.Boolean, com.x.Foo→Com.x.Foo.
	 */
	private static String netTypeName(Class<?> type) {
		// return .NET compatible (System) names, with "[]" for arrays
		boolean isArray = type.isArray();
		if(isArray) type = type.getComponentType();
		String retName = type.getName();
		if(retName.equals("short"))
			retName = "System.Int16";
		else if(retName.equals("int"))
			retName = "System.Int32";
		else if(retName.equals("long"))
			retName = "System.Int64";
		else {
			boolean langType = retName.startsWith("java.lang.");
			if(langType) retName = retName.substring(10);
			retName = retName.substring(0,1).toUpperCase() + retName.substring(1);
			if(type.isPrimitive() || langType) retName = "System." + retName;
	        	
		}
		if(isArray) retName += "[]";
		return retName;
	}
	

    
    /**
     * Example: "System.Int32 Get(System.String,System.Byte[])". The string is hashed by hashType
     * into the 16-bit method id.
     */
    private static String normalizeMethod(Class<?> returnType, String name, Class<?>[] parameters) {
	    	
		StringBuilder sb = new StringBuilder();
		sb
		.append(netTypeName(returnType))
		.append(' ')
		.append(name)
		.append('(');
		
		for (int i = 0; i < parameters.length; i++) {
			sb.append(netTypeName(parameters[i]));
			if(i+1 < parameters.length) sb.append(',');
		}
		
		sb.append(')');
		
		return sb.toString();

    }
	
	/**
	 * Returns null without an attribute. Non-negative attribute values are kept; negative ones
	 * come from assembly and typeName.
	 */
	private static int[] hiveCodeFromAttribute(RemoteAttribute ra) {
		if(ra == null) return null;
		
		int namespace = ra.namespace();
		int xType = ra.type();
		
		if((namespace < 0) || (xType < 0)) {
			int[] hiveCode = hiveCode(ra.assembly(), ra.typeName());
			namespace = (namespace < 0) && (hiveCode[0] >= 0) ? hiveCode[0] : namespace;
			xType = (xType < 0) && (hiveCode[1] >= 0) ? hiveCode[1] : xType;
		}
		
		return new int[] {namespace, xType};
		
	}
	
	
	/**
	 * The class's own annotation wins. Otherwise at most one directly implemented interface may
	 * carry one. For a proxy this means the service interface given to createService.
	 */
	private static int[] hiveCodeFromClass(Class<?> cls) {
		int namespace = -1;
		int type = -1;
		RemoteAttribute ra = cls.getAnnotation(RemoteAttribute.class);
		if(ra == null) {
			for(Class<?> iface : cls.getInterfaces()) {
				RemoteAttribute ifaceAttr = iface.getAnnotation(RemoteAttribute.class);
				if(ifaceAttr == null) continue;
				if(ra != null) throw new IllegalStateException("A service can not be bound to multiple interfaces: "+cls.toString());
				ra = ifaceAttr;
			}
		} 
		
		if(ra != null) {
			int[] av = hiveCodeFromAttribute(ra);
			namespace = av[0]; type = av[1];
			
			// fall back to the class name for missing hive codes
			if((namespace < 0) || (type < 0) && (ra.assembly() != null)) {
				int[] hiveCode = hiveCode(ra.assembly(), cls.getName());
				namespace = (namespace < 0) && (hiveCode[0] >= 0) ? hiveCode[0] : namespace;
				type = (type < 0) && (hiveCode[1] >= 0) ? hiveCode[1]: type;
			}

		} 
		
		return new int[] {namespace, type};
	}

	private static class MyInvocationHandler implements InvocationHandler {
		private Service baseService;
		private ServiceRef serviceRef;

		private MyInvocationHandler(Service baseService, ServiceRef serviceRef) {
			this.baseService = baseService;
			this.serviceRef = serviceRef;
		}
		
		/**
		 * Hive codes come first from the ServiceRef, then from the method annotation, then from
		 * the class. The method id comes from the annotation, or else from the signature hash.
		 */
		@Override
		public Object invoke(Object obj, Method m, Object[] args) throws Throwable {
			IRemote remote = (IRemote)obj;
			@SuppressWarnings("rawtypes")
			Class<?> cls = remote.getClass();
			Class<?> retType = m.getReturnType();
			
			int namespace = serviceRef.getNamespace();
			int type = serviceRef.getType();
			int method = -1;
			

			RemoteAttribute mra = m.getAnnotation(RemoteAttribute.class);
			if(mra != null)  {
				method = mra.method();
				int[] hiveCode = hiveCodeFromAttribute(mra);
				namespace = (namespace < 0) && (hiveCode[0] >= 0) ? hiveCode[0] : namespace;
				type = (type < 0) && (hiveCode[1] >= 0) ? hiveCode[1] : type;
			} 
			
			if(method < 0) method = hashType(normalizeMethod(retType, m.getName(), m.getParameterTypes()));
			
			if((namespace < 0) || (type < 0)) {
				int[] hiveCode = hiveCodeFromClass(cls);
				namespace = (namespace < 0) && (hiveCode[0] >= 0) ? hiveCode[0] : namespace;
				type = (type < 0) && (hiveCode[1] >= 0) ? hiveCode[1] : type;
			}
		
			Class[] mParamTypes = m.getParameterTypes();
			
			// For IRemote.call the method id is taken from args[0] and the arguments from args[1],
			// without hashing.
			if(m.getDeclaringClass() == IRemote.class) {
				if(m.getName().equals("call"))
					return Marshaller.unmarshal(retType, mParamTypes, (Object[])args[1], baseService.xmit(
							serviceRef.getServiceName(), serviceRef.getPort(), namespace, type, (Integer)args[0], Marshaller.marshal(mParamTypes, (Object[])args[1]))
							);
				else if(m.getName().equals("getServiceRef"))
					return serviceRef;
				else return null;
			}  else if(m.getDeclaringClass() == Object.class) {
				// hashCode, equals and toString answer by identity, as for an ordinary object
				if(m.getName().equals("hashCode")) return System.identityHashCode(obj);
				if(m.getName().equals("equals")) return obj == args[0];
				return cls.getName() + "@" + Integer.toHexString(System.identityHashCode(obj));
			}	
			
			Object result = Marshaller.unmarshal(retType, mParamTypes, args, baseService.xmit(
					serviceRef.getServiceName(), serviceRef.getPort(), namespace, type, method, Marshaller.marshal(mParamTypes, args))
					);
			// A remote exception arrives as a value and is thrown here. fillInStackTrace makes the
			// trace start at this call.
			if(result instanceof ExceptionType)
				throw ((ExceptionType)result).fillInStackTrace();
			
			// print diagnostics when the unmarshalled result does not match the declared return type
			if((result != null) && !retType.isPrimitive() && !m.getReturnType().isAssignableFrom(result.getClass())) {
				
				if(result instanceof byte[]) {
					System.out.println(">> "+Hex.toString((byte[])result)+" (" + new String((byte[])result) +")");
				} else if(result instanceof String) {
					System.out.println(">> "+result);
				} else if(result instanceof ComplexType) {
					ComplexType t = (ComplexType)result;
					Object val = t.getValue();
					System.out.println(">> "+t.toString()+" / "+Hex.toString((byte[])val)+" => ["+new String((byte[])val) +"]");
				} else {
					System.out.println(">> "+String.valueOf(result));
				}
				System.out.println(result.getClass().getName()+">"+result.toString()+" / "+retType);
				System.out.println(Thread.currentThread().getStackTrace()[3].toString());
			}
			
			
			return result;
    	}
	}
	
	
	
}
