/*
 * Groups nested value types that implement BaseNetType and report their contents through
 * serialize; only FileEvidence holds fields and returns them, while the other three return null.
 */
package net.vx4.lib.smartcard.netcard.core;

import net.vx4.common.Hex;

public class SmartCard {
	
	
	public static class FileEvidence implements BaseNetType {
		public final static byte MANAGE = 4;
		public final static byte EXECUTE = 8;

		byte[] pkToken;
		byte permission;
		
		/**
		 * Leaves pkToken null and permission 0 until the fields are assigned.
		 */
		public FileEvidence() {};
		public FileEvidence(byte[] pkToken, byte permission) {
			this.pkToken = pkToken;
			this.permission = permission;
		}
		@Override
		public String toString() {
			return Hex.toString(pkToken)+" "+permission;
		}
			
		@Override
		public Object[] serialize() {
			// The order pkToken then permission fixes the element layout; the permission byte is
			// boxed as a Byte.
			return new Object[] {pkToken, permission};
		}
		
	}
	
	public static class FilePermission implements BaseNetType {
		
		public FilePermission() {
			
		}

		@Override
		public Object[] serialize() {
			// Returns null rather than an empty array, as do the two classes below.
			return null;
		}
		
	}
	
	public static class DirectoryEvidence implements BaseNetType {

		@Override
		public Object[] serialize() {
			return null;
		}
		
	}
	
	public static class DirectoryPermission implements BaseNetType {

		@Override
		public Object[] serialize() {
			return null;
		}
		
	}
}
