/*
 * Converts method arguments into a flat byte stream in ByteBuffer's default big-endian order, and
 * decodes a reply stream back into Java values. The three-argument marshal walks arguments through
 * arrays, ByRef holders and BaseNetType fields, appending encoded bytes to a ByteBuffer that is
 * replaced with a larger one when full. unmarshal reads a leading status byte, then a typed
 * result, a value keyed by a type code and sub-code, or an error wrapped in ExceptionType. The
 * four-argument unmarshal then fills ByRef arguments, in argument order, from the bytes left after
 * the result.
 */
package net.vx4.lib.smartcard.netcard.core;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import net.vx4.common.Hex;

public class Marshaller {

    /**
     * Returns buff itself when i more bytes fit; otherwise copies the written bytes into a new
     * buffer of capacity plus i, positioned just after them. Callers must keep using the returned
     * buffer, since the old one has been flipped. Example: capacity 8192 with 10 bytes remaining
     * and i of 20 gives an 8212-byte buffer with 30 bytes free.
     */
    private static ByteBuffer ensureCapacity(ByteBuffer buff, int i) {
    	if(i > buff.remaining()) {
    		ByteBuffer n_buff = ByteBuffer.allocate(buff.capacity()+i);
    		buff.flip();
    		n_buff.put(buff);
    		return n_buff;
    	}
    	return buff;
    }
    /**
     * Writes one non-null value according to its runtime class: byte arrays as raw bytes, booleans
     * as a single 1 or 0, and boxed numbers at their natural width. BaseNetType values expand into
     * the values from serialize(), and ByRef holders write their current content.
     */
    private static ByteBuffer bufferAdd(ByteBuffer buff, Object o) {
        if ( o instanceof byte[] ) {
    		buff = ensureCapacity(buff, ((byte[]) o).length).put((byte[]) o);
        } else if ( o instanceof String ) {
        	byte[] s = null;
			try {
				// The platform charset is used only if the UTF-8 lookup throws.
				s = ((String) o).getBytes("UTF-8");
	        } catch(Exception ex) {
	        	s = ((String) o).getBytes();
			}
    		// The two-byte prefix counts encoded bytes, not characters: for example, "abé" gets a
    		// prefix of 4 followed by 4 bytes.
    		buff = ensureCapacity(buff, 2+s.length).putShort((short) s.length).put(s);
        } else if ( o instanceof Boolean ) {
    		buff = ensureCapacity(buff, 1).put((byte) (((Boolean) o).booleanValue() ? 1 : 0));
        } else if ( o instanceof Byte ) {
        	buff = ensureCapacity(buff, 1).put(((Byte) o).byteValue());
        } else if ( o instanceof Character ) {
        	buff = ensureCapacity(buff, 4).putChar(((Character) o).charValue());
        } else if ( o instanceof Short ) {
        	buff = ensureCapacity(buff, 2).putShort(((Short) o).shortValue());
        } else if ( o instanceof Integer ) {
        	buff = ensureCapacity(buff, 4).putInt(((Integer) o).intValue());
        } else if ( o instanceof Long ) {
        	buff = ensureCapacity(buff, 8).putLong(((Long) o).longValue());
        } else if ( o instanceof Float ) {
        	buff = ensureCapacity(buff, 4).putFloat(((Float) o).floatValue());
        } else if ( o instanceof Double ) {
        	buff = ensureCapacity(buff, 8).putDouble(((Double) o).doubleValue());
        } else if(o.getClass().isPrimitive()) {
        	throw new IllegalArgumentException("unsupported primitive type: "+o);
        } else if(o instanceof BaseNetType) {
        	Object[] xarr = ((BaseNetType) o).serialize();
        	for(Object o2 : xarr) {
        		// A null field adds no bytes at all, so it leaves no placeholder in the stream.
        		if(o2 == null) continue;
        		// Each field goes through marshal, so array fields also get their element-count
        		// prefix.
        		buff = marshal(buff, o2.getClass(), o2);
        	}
        	return buff;
        } else if(o instanceof ByRef) {
        	Object o2 = ((ByRef<?>) o).get();
        	if(o2 != null) {
        		buff = marshal(buff, o2.getClass(), o2);
        	} else {
        		// An empty holder is written from its declared type; marshal turns that into a
        		// default instance or a null marker.
        		Class<?> cls = ((ByRef<?>) o).getType();
    			if(cls == null) throw new NullPointerException("encountered null-type in reference!");
        		buff = marshal(buff, cls, o2);
        	}
        } else {
        	throw new IllegalArgumentException("unsupported complex type: "+o.getClass());
        }
        return buff;
    }
    /**
     * Handles arrays and null values before delegating to bufferAdd. An array gets a four-byte
     * element count, with -1 for a null array. A byte array then follows as raw bytes, while other
     * arrays are written element by element, using the component type for null elements. For
     * example, int[]{7,8} yields a count of 2 and then two 4-byte values, 12 bytes in all.
     */
    private static ByteBuffer marshal(ByteBuffer buff, Class t, Object o) {
        if ( t != null && t.isArray() ) {
            int vlen = o == null ? -1 : Array.getLength(o);
            buff = bufferAdd(buff, vlen);
            if(o instanceof byte[]) {
                buff = bufferAdd(buff, o);
            } else {
	            for ( int i = 0; i < vlen; i++ ) {
	            	Object o2 = Array.get(o, i);
		            buff = marshal(buff, o2 == null ? t.getComponentType() : o2.getClass(), o2);
	            }
            }
        } else {
        	if(o == null) {
        		if(t == null) {
        			throw new NullPointerException("encountered null-type!");
        		} else if(t == String.class) {
        			// A null string is written as a -1 short, which takes the place of the length
        			// prefix that a non-null string would carry.
        			buff = bufferAdd(buff, (short) -1);
        		} else if(t == ByRef.class) {
        			throw new IllegalArgumentException("ByRef arguments can't be null");
            	} else {
    				try {
	    				// This step needs a public no-argument constructor; any failure is
	    				// rethrown as an IllegalStateException.
	    				o = t.newInstance();
	    				buff = bufferAdd(buff, o);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
            	}
        	} else {
    			buff = bufferAdd(buff, o);	
        	}
        }
        return buff;
    }
    /**
     * Returns null when there are no arguments. A null argument is encoded using types[i], so
     * types must have an entry at every index where param holds null.
     */
    static byte[] marshal(Class<?>[] types, Object[] param) {
        if ( param == null || param.length == 0 ) {
            return null;
        }
        ByteBuffer buff = ByteBuffer.allocate(8192);
        for(int i=0; i<param.length; i++) {
       	 	Class<?> type = param[i] != null ? param[i].getClass() : types[i];
       	 	buff = marshal(buff, type, param[i]);
        }
        // Flipping sets the limit to the written length, so xarr receives only the encoded bytes.
        buff.flip();
        byte[] xarr = new byte[buff.limit()];
        buff.get(xarr, 0, xarr.length);
        return xarr;
    }

    /**
     * Reads one value of the declared type at the current position and advances past it, matching
     * the layout that marshal writes. Primitive and boxed classes are read the same way, and void
     * yields null.
     */
    private static Object unmarshalType(Class<?> type, ByteBuffer buff) {
        Object result = null;
        if((type == void.class)) {
        	return null;
        }
        boolean isArray = type.isArray();
        if(isArray) type = type.getComponentType();
        if(!isArray) {
            if((type == boolean.class) || (type == Boolean.class)) {
                result = buff.get() == 0 ? false : true;
            } else if((type == byte.class) || (type == Byte.class)) {
            	result = Byte.valueOf(buff.get());
            } else if((type == char.class) || (type == Character.class)) {
            	result = Character.valueOf(buff.getChar());
            } else if((type == short.class) || (type == Short.class)) {
            	result = Short.valueOf(buff.getShort());
            } else if((type == int.class) || (type == Integer.class)) {
            	result = Integer.valueOf(buff.getInt());
            } else if((type == long.class) || (type == Long.class)) {
            	result = Long.valueOf(buff.getLong());
            } else if((type == float.class) || (type == Float.class)) {
            	result = Float.valueOf(buff.getFloat());
            } else if((type == double.class) || (type == Double.class)) {
            	result = Double.valueOf(buff.getDouble());
            } else if ( type == String.class ) {
            	// Masking reads the length as unsigned, so the -1 marker written for a null string
            	// shows up here as 0xffff.
            	int slen = (buff.getShort() & 0xffff);
            	if(slen == 0xffff) {
            		return null;
            	}
            	byte[] sdata = new byte[slen];
            	buff.get(sdata);
            	result = new String(sdata);
            }else if ( type == Object.class ) {
            	// consumes all remaining bytes of the buffer
            	byte[] data = new byte[buff.remaining()];
        		buff.get(data);
            	result = data;
            } else if ( BaseNetType.class.isAssignableFrom(type) ) {
            	// parameters are read for each constructor tried; a failed attempt rewinds the buffer
            	System.out.println(type);
            	// Constructors are tried in getConstructors order, skipping those with no
            	// parameters. The first one whose arguments decode and whose newInstance succeeds
            	// determines the result.
            	for(Constructor<?> constructor : type.getConstructors()) {
            		Class<?>[] paramtypes = constructor.getParameterTypes();
            		if((paramtypes == null) || (paramtypes.length == 0)) continue;
            		int pos = buff.position();
            		Object[] paramvals = new Object[paramtypes.length];
            		for(int i=0; i<paramtypes.length; i++) {
            			paramvals[i] = unmarshalType(paramtypes[i], buff);
            		}
            		try {
						return constructor.newInstance(paramvals);
					} catch (Exception e) {
						e.printStackTrace();
						buff.position(pos);
					}
            	}
            	// Reached when every constructor with parameters has failed; the message dumps the
            	// whole backing array in hex.
            	throw new IllegalArgumentException("no suitable constructor for: "+type+" = "+Hex.toString(buff.array()));
            } else {
            	throw new IllegalArgumentException("unsupported implicit type: "+type+" = "+Hex.toString(buff.array()));
            }
        } else {
        	if(type == byte.class) {
        		// Uses the four-byte count written by marshal: -1 means null and 0 means an empty
        		// array.
        		int vlen = buff.getInt();
            	if(vlen == 0) {
            		return new byte[0];
            	}
            	if(vlen == -1) {
            		return null;
            	}
            	byte[] sdata = new byte[vlen];
            	buff.get(sdata);
            	result = sdata;
        	} else {
	        	int vlen = buff.getInt();
	        	if(vlen == -1) return null;
	        	// Each element is decoded recursively with the component type, so nested arrays
	        	// carry their own counts.
	        	Object wrap = Array.newInstance(type, vlen);
	        	
	        	for(int i=0; i<vlen; i++) {
	        		Array.set(wrap, i, unmarshalType(type, buff));
	        	}
	        	result = wrap;
        	}
        }
        return result;
    }
    /**
     * Dispatches on the first byte: 0 introduces a type-coded value, 0xFF an error reply, and 1 a
     * plain value of returnType, while any other byte throws. A null or empty buffer yields null.
     */
    static <T> Object unmarshal(Class<T> returnType, ByteBuffer buff) {
    	if((buff == null) || (buff.remaining() == 0)) return null;
    	byte b = buff.get();
    	if(b == 0) {
            // The type code combines one unsigned byte, shifted into bits 16 to 23, with the
            // following short.
            int at = (((buff.get() & 0xFF) << 16) + buff.getShort());
            short ct = buff.getShort();
            byte[] data = null;
            if(at == 0xD25D1C) {
    	    	// Each sub-code under this type code has its own layout, and sub-codes not listed
    	    	// fall through to the raw ComplexType at the end.
    	    	if ( ct == 0x2227 ) {
    	    		return buff.get() == 0 ? false : true;
    			} else if ( ct == 0x45a3 ) {
                	int vlen = buff.getInt();
                	if(vlen == -1) return null;
                	byte[] sdata = new byte[vlen];
                	buff.get(sdata);
                	return sdata;
    			} else if ( ct == 0x61C0 ) {
    				return buff.getInt();
    			} else if ( ct == 0x61C1 ) {
    	        	int vlen = buff.getInt();
    	        	if(vlen == -1) return null;
    	        	int[] wrap = new int[vlen];
    	        	
    	        	for(int i=0; i<vlen; i++) {
    	        		wrap[i] = buff.getInt();
    	        	}
    	        	return wrap;
    			} else if ( ct == 0x1127 ) {
    				// This length is read as signed, so -1 means null, and the bytes are decoded
    				// as UTF-8.
    				int slen = buff.getShort();
                	if(slen == -1) {
                		return null;
                	}
                	byte[] sdata = new byte[slen];
                	buff.get(sdata);
                	String s = null;
                	try {
                    	s = new String(sdata, "UTF-8");
                	} catch(Exception ex) {
                    	s = new String(sdata);
                	}
                	return s;
    			} else if ( ct == 0x1128 ) {
    	        	int vlen = buff.getInt();
    	        	if(vlen == -1) return null;
    	        	String[] wrap = new String[vlen];
    	        	
    	        	for(int i=0; i<vlen; i++) {
    	        		int slen = buff.getShort();
                    	if(slen == -1) {
                    		wrap[i] = null;
                    	} else {
	                    	byte[] sdata = new byte[slen];
	                    	buff.get(sdata);
	                    	String s = null;
	                    	try {
	                        	s = new String(sdata, "UTF-8");
	                    	} catch(Exception ex) {
	                        	s = new String(sdata);
	                    	}
	                    	wrap[i] = s;
                    	}
	        	    }
	        	    return wrap;
    			} else if ( (ct == (short) 0xAB8C) || (ct == 0x4697) || (returnType == Void.class)) {
    				String msg = "null";
    				if(buff.remaining() > 0) {
	    				int len = buff.getShort();
	                	data = new byte[len];
	                	buff.get(data);
                		try {
    	                	msg = new String(data, "UTF-8");
	                	} catch(Exception ex) {
		                	msg = new String(data);
	                	}
    				}
                	ComplexType ret = new ComplexType(at, ct, data);
        		    byte[] cdata = (byte[]) ret.getValue();
                	System.out.println(ret+" /["+(cdata != null ? Hex.toString(cdata) : "")+"]");
    				return new ExceptionType(msg, ret);
    			}
            }
        	// The whole remainder becomes the payload, so no bytes are left for ByRef values.
        	data = new byte[buff.remaining()];
    		buff.get(data);
        	ComplexType ret = new ComplexType(at, ct, data);
        	System.out.println("#! Unknown complex type: "+ret);
    		System.out.println("("+data.length+")["+Hex.toString((byte[]) ret.getValue())+"]");
    		return ret;
    	} else if(b == (byte) 0xFF) {
            // An error reply carries a full four-byte type code, then a sub-code and an optional
            // message with an unsigned length.
            int at = buff.getInt();
            short ct = buff.getShort();
            int mlen;
            String amsg = null;
            // The message is read only when at least two bytes remain and its length is nonzero;
            // otherwise the exception text falls back to the ComplexType's string form.
            if(buff.remaining() >= 2 && (mlen = (buff.getShort() & 0xFFFF)) > 0) {
                byte[] mdata = new byte[mlen];
                buff.get(mdata);
                try {
                	amsg = new String(mdata, "UTF-8");
            	} catch(Exception ex) {
                	amsg = new String(mdata);
            	}
            }
            ComplexType ret = new ComplexType(at, ct, amsg);
    		return new ExceptionType("runtime-"+(amsg != null ? amsg : ret.toString()), ret);
    	} else if(b != (byte) 0x01) {
    		throw new IllegalStateException("Unsupported return type code: "+b);
    	}
        return unmarshalType(returnType, buff);
    }
    /**
     * Decodes the result first. If bytes remain, it walks the arguments in order and sets each
     * ByRef argument to a value decoded with that holder's type, using pi to keep mParamTypes
     * aligned with param. Bytes still unread at the end are printed as a warning rather than
     * thrown.
     */
    static <T> Object unmarshal(Class<T> returnType, Class<?>[] mParamTypes, Object[] param, byte[] adata) {
        Object result = null;
        ByteBuffer buff = ByteBuffer.wrap(adata);
        result = unmarshal(returnType, buff);
        if(buff.remaining() > 0 && param != null) {
	        int pi = 0;
	        for(Object o : param) {
	        	if(o == null || !(o instanceof ByRef<?>)) {
	        		if(o == null && mParamTypes[pi] == ByRef.class) {
	        			// The value decoded here is assigned only to the loop variable; the read
	        			// still advances the buffer.
	        			o = unmarshalType(mParamTypes[pi], buff);
	        		}
	        		pi++;
	    			continue;
	    		}
	        	ByRef<Object> ref = (ByRef<Object>) o;
	        	Object obj = unmarshalType(ref.getType(), buff);
	        	ref.set(obj);
	        	pi++;
	        }
        }
        if(buff.remaining() > 0) {
        	byte[] remaining = new byte[buff.remaining()];
        	buff.get(remaining);
        	System.out.println("WARNING REMAINING DATA: "+Hex.toString(remaining));
        }
        return result;
    }
}
