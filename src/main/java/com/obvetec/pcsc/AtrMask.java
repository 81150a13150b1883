/*
 * Describes a family of card ATRs as a byte pattern plus a per-byte mask, with an optional label
 * used only by toString. Hex strings are decoded through Base16 and byte arrays are copied, so
 * later changes to the caller's arrays don't alter the pattern; equals and hashCode ignore the
 * label.
 */
package com.obvetec.pcsc;

import com.obvetec.util.Base16;

import java.util.Arrays;

final class AtrMask {
	private byte[] mask = null;
	private byte[] atr = null;
	private String name = "";
	
	public AtrMask() {
		
	}
	public AtrMask(String atr, String mask) throws Exception  {
		this.atr = Base16.decode(atr);
		this.mask = Base16.decode(mask);
	}
	
	public AtrMask(String atr, String mask, String name) throws Exception  {
		this.atr = Base16.decode(atr);
		this.mask = Base16.decode(mask);
		this.name = name;
	}
	public AtrMask(byte[] atr, byte[] mask) {
		this.atr = Arrays.copyOf(atr, atr.length);
		this.mask = Arrays.copyOf(mask, mask.length);
	}
	
	public AtrMask(byte[] atr, byte[] mask, String name) {
		this.atr = Arrays.copyOf(atr, atr.length);
		this.mask = Arrays.copyOf(mask, mask.length);
		this.name = name;
	}
	
	/**
	 * Compares masked bits up to the shorter ATR, then requires a zero mask wherever the card's
	 * ATR is shorter; example: pattern 3B 8F, mask FF 00 matches card 3B 12 and card 3B alone, and
	 * bytes past the pattern are ignored.
	 */
	public final Boolean matches(byte[] otherAtr) {
			int i;
            int len = otherAtr.length > this.atr.length ? this.atr.length : otherAtr.length;
			for ( i = 0 ; i < len ; i++ ) {
				if ( ((this.atr[i] & this.mask[i])  != ( otherAtr[i] & this.mask[i] ))) {
					return false;
				}
			}
			for ( i = len ; i < this.mask.length ; i++ ) {
				if (this.mask[i] != 0)  {
					return false;
				}
			}
			
			return true; 
		}
		
	@Override
	public final String toString()
	{
		String s = "";
		try {
			s = "atr:" + Base16.encode(this.atr) + ", mask: " + Base16.encode(this.mask);
			if ( this.name.length() > 0 ) {
				s += (", name: " + this.name);
			}
		} catch (Exception e) {
			s = e.toString();
		}
		return s;
	}

	@Override
	public boolean equals(Object o)
	{
		// Only the pattern counts, so AtrFilters.Remove finds an entry added under a name.
		return (o instanceof AtrMask) && Arrays.equals(this.atr, ((AtrMask) o).atr)
				&& Arrays.equals(this.mask, ((AtrMask) o).mask);
	}

	/**
	 * Built from the same two arrays as equals, so equal masks hash alike.
	 */
	@Override
	public int hashCode()
	{
		return 31 * Arrays.hashCode(this.atr) + Arrays.hashCode(this.mask);
	}
}
