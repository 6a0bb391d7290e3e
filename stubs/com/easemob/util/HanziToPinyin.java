// Stand-in for the Easemob chat SDK's com.easemob.util.HanziToPinyin, replacing the SDK that no registry serves;
// the pinyin itself comes from pinyin4j.
package com.easemob.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

/**
 * Splits text into tokens: one PINYIN token per Han character (target = its first reading, e.g.
 * 张 → ZHANG, 吕 → LV), and runs of other characters passed through as LATIN (below U+0100) or
 * UNKNOWN tokens whose source and target are the text itself.
 */
public class HanziToPinyin {
	private static final HanziToPinyin instance = new HanziToPinyin();
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	public static class Token {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;
		public static final int UNKNOWN = 3;

		public int type;
		public String source;
		public String target;

		public Token(int type, String source, String target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}
	}

	private HanziToPinyin() {
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static HanziToPinyin getInstance() {
		return instance;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		StringBuilder run = new StringBuilder();
		int runType = 0;
		for (char c : input.toCharArray()) {
			String[] pinyin;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				throw new IllegalStateException(e);
			}
			if (pinyin != null && pinyin.length > 0) {
				flush(tokens, run, runType);
				tokens.add(new Token(Token.PINYIN, String.valueOf(c), pinyin[0]));
			} else {
				int type = c < 256 ? Token.LATIN : Token.UNKNOWN;
				if (type != runType) {
					flush(tokens, run, runType);
					runType = type;
				}
				run.append(c);
			}
		}
		flush(tokens, run, runType);
		return tokens;
	}

	private static void flush(ArrayList<Token> tokens, StringBuilder run, int type) {
		if (run.length() > 0) {
			String text = run.toString();
			tokens.add(new Token(type, text, text));
			run.setLength(0);
		}
	}
}
