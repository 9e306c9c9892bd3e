/*
 * getTokens walks the input one char at a time and gathers other characters into a run, which
 * closes when a Chinese character arrives or the input ends. "ab中c" gives LATIN "ab", one PINYIN
 * token for 中, then LATIN "c".
 */
package com.alnolia.phone.search;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Splits text into pinyin tokens: one token per Chinese character (type 2, target = its pinyin
 * without tones) and one token per run of other characters (type 1, target = source).
 */
public class PinyinConverter {

    public static class PinyinToken {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;

        public int type;
        public String source;
        public String target;

        PinyinToken(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private static PinyinConverter instance;

    private final Transliterator transliterator;

    private PinyinConverter() {
        // Han-Latin/Names produces Latin pinyin, and Latin-ASCII then strips the accents, which
        // drops the tone marks.
        transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII");
    }

    /**
     * Synchronized lazy creation, so every thread shares one Transliterator that is built once.
     */
    public static synchronized PinyinConverter getInstance() {
        if (instance == null) {
            instance = new PinyinConverter();
        }
        return instance;
    }

    public ArrayList<PinyinToken> getTokens(String input) {
        ArrayList<PinyinToken> tokens = new ArrayList<PinyinToken>();
        // A null input gives an empty list.
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Works per char, so a character outside the Basic Multilingual Plane arrives as two
            // surrogates; neither is HAN, so both join the current run.
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                if (run.length() > 0) {
                    tokens.add(new PinyinToken(PinyinToken.LATIN, run.toString(), run.toString()));
                    run.setLength(0);
                }
                String source = String.valueOf(c);
                tokens.add(new PinyinToken(PinyinToken.PINYIN, source,
                        transliterator.transliterate(source)));
            } else {
                run.append(c);
            }
        }
        if (run.length() > 0) {
            tokens.add(new PinyinToken(PinyinToken.LATIN, run.toString(), run.toString()));
        }
        return tokens;
    }
}
