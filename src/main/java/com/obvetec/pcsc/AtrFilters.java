/*
 * Holds an ordered list of ATR masks and answers whether a card's ATR matches any of them. Masks
 * are built from hex strings or byte arrays, optionally named, or merged in from another
 * AtrFilters. An empty list matches every ATR, so a new instance lets all cards through.
 */
package com.obvetec.pcsc;

import java.util.ArrayList;
import java.util.List;

public class AtrFilters {
    private List<AtrMask> filters = new ArrayList<AtrMask>();

    public AtrFilters() {
    }

    public AtrFilters(String strAtr, String strMask) throws Exception {
        Add(strAtr, strMask);
    }

    public AtrFilters(String strAtr, String strMask, String name) throws Exception {
        Add(strAtr, strMask, name);
    }

    public AtrFilters(byte[] binAtr, byte[] binMask) {
        Add(binAtr, binMask);
    }

    public AtrFilters(byte[] binAtr, byte[] binMask, String name) {
        Add(binAtr, binMask, name);
    }

    public int getCnt() {
        return filters.size();
    }

    public void Add(String strAtr, String strMask) throws Exception {
        AtrMask atr = new AtrMask(strAtr, strMask);
        filters.add(atr);
    }

    public void Add(String strAtr, String strMask, String name) throws Exception {
        AtrMask atr = new AtrMask(strAtr, strMask, name);
        filters.add(atr);
    }

    public void Add(byte[] binAtr, byte[] binMask) {
        AtrMask atr = new AtrMask(binAtr, binMask);
        filters.add(atr);
    }

    public void Add(byte[] binAtr, byte[] binMask, String name) {
        AtrMask atr = new AtrMask(binAtr, binMask, name);
        filters.add(atr);
    }

    /**
     * Copies the other instance's AtrMask references, so both lists share the same objects;
     * duplicates are kept.
     */
    public void Add(AtrFilters atrs) {
        for (int i = 0; i < atrs.getCnt(); i++) {
            filters.add(atrs.filters.get(i));
        }
    }

    /**
     * List.remove relies on AtrMask.equals; it removes only the first equal entry and does nothing
     * when no entry is equal.
     */
    public void Remove(String strAtr, String strMask) throws Exception {
         AtrMask atr = new AtrMask(strAtr, strMask);
         filters.remove(atr);
    }
    
    public void Remove(byte[] binAtr, byte[] binMask) {
        AtrMask atr = new AtrMask(binAtr, binMask);
        filters.remove(atr);
    }

    public void Clean() {
        filters.clear();
    }

    /**
     * Returns true at the first matching mask; an empty list counts as a match.
     */
    public boolean DoesAnyMatch(byte[] atr) {
        if (filters.size() == 0) {
            return true;
        }
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).matches(atr)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Each mask's text is followed by CRLF; an empty list yields an empty string.
        String ret = "";
        for (int i = 0; i < filters.size(); i++) {
            ret += filters.get(i).toString();
            ret += "\r\n";
        }
        return ret;
    }
}
