/*
 * Turns mixed Chinese and other text into lower-case pinyin, initials, or a per-token pinyin list,
 * all built from PinyinConverter tokens. PINYIN tokens contribute their target and other tokens
 * their source text. getMatchRange compares a keyword's pinyin against the text's initials and
 * full pinyin, then walks the per-token list to turn a string match back into start and end
 * positions in the text. splitNonChinese and containsChinese support the initials and position
 * arithmetic.
 */
package com.alnolia.phone.search;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PinyinUtils {

    /**
     * 将中文转换为拼音
     *
     * @param str 字符串中可以包含除中文以外的其他字符
     * @return 返回小写拼音
     */
    public static String toPinyin(String str) {
        ArrayList<PinyinConverter.PinyinToken> pinyinList = PinyinConverter.getInstance().getTokens(str);
        StringBuilder sb = new StringBuilder();
        if (pinyinList != null && pinyinList.size() > 0) {
        	// i steps through str one character per token. This relies on getTokens returning no
        	// more tokens than str has characters, or substring throws.
        	int i = 0;
        	for( PinyinConverter.PinyinToken t : pinyinList ) {
        		//单独增加女的音（因女读音为nv）
        		if("女".equals(str.substring(i, i+1))) {
        			sb.append("nv");
        		} else {
        			// 类型 2 取拼音，其余取原文
        			if (PinyinConverter.PinyinToken.PINYIN == t.type) {
        				sb.append(t.target);
        			} else {
        				sb.append(t.source);
        			}
        		}
        		i++;
        	}
        }
        return sb.toString().toLowerCase();
    }
    
    /**
     * </p>当用拼音在中文中搜索时，此方法可以获取拼音在中文字符串中的下标区间。
     * @param keyword 搜索关键字，此字符串中可能包含非中文字符
     * @return 搜索到的拼音在{@code text}中的起始以及结束下标，
     * 如果找不到，起始下标为 -1
     */
    public static int[] getMatchRange(String text, String keyword) {
        // Four forms are built up front: the per-token list, the joined text pinyin, the text
        // initials, and the keyword pinyin.
        List<String> pinyinList = toPinyinList(text);
        String textPinyin = toPinyin(text);
        String initialOfText = toInitials(text);
        String pinyin = toPinyin(keyword);
        // result[1] stays 0 unless a match sets it.
        int[] result = new int[2];
        result[0] = -1;

        if (TextUtils.isEmpty(textPinyin) || TextUtils.isEmpty(initialOfText)) {
        	// 没有对应的拼音或者没有对应的简拼则起始下标为 -1
            return result;
        }

        // Initials are tried before full pinyin. With text initials "ccqc" and keyword pinyin
        // "qc", start is 2 and end is 4.
        if (initialOfText.contains(pinyin)) {
            result[0] = initialOfText.indexOf(pinyin);
            result[1] = result[0] + pinyin.length();
            return result;
        }
        
        if(textPinyin.contains(pinyin)) {
        	if(textPinyin.startsWith(pinyin)) {
        		result[0] = 0;
        		StringBuilder sb = new StringBuilder();
        		// Token pinyin is accumulated until it contains the keyword, making end the next
        		// index. With tokens ["chang","cheng"], the keyword "changcheng" gives [0,2). If
        		// the accumulation stops being part of the keyword, end is the current index:
        		// "changch" gives [0,1).
        		for(int i = 0 ; i < pinyinList.size(); i++) {
        			sb.append(pinyinList.get(i));
        			if(sb.toString().contains(pinyin)) {
        				result[1] = i + 1;
        				return result;
        			}
        			if(!pinyin.contains(sb.toString())) {
        				result[1] = i;
        				return result;
        			}
        			if(i == pinyinList.size() - 1) {
        				result[1] = i+1;
        			}
        		}
        	} else {
        		// prefix is the text pinyin before the keyword's first occurrence.
        		String prefix = textPinyin.substring(0, textPinyin.indexOf(pinyin));
        		int sub = 0;
        		for(String str : splitNonChinese(text)) {
        			if(prefix.contains(str)) {
        				// Each non-Chinese run of the text found inside prefix adds its length
        				// minus one, so a run "abc" shifts both indices by 2.
        				sub += str.length() - 1;
        			}
        			
        		}
        		//StringBuilder类似于Java中的StringBuffer,但是StringBuilder非线程安全。
        		StringBuilder sb = new StringBuilder();
        		for(int i = 0 ; i < pinyinList.size(); i++) {
        			sb.append(pinyinList.get(i));
        			// Start is the token after the one where the accumulated pinyin equals prefix
        			// exactly. Tokens ["da","chang","cheng"] with keyword "chang" give prefix
        			// "da", start 1 and end 2. A keyword starting inside a syllable, such as
        			// "hang", never matches prefix, so start stays -1.
        			if(prefix.equals(sb.toString())) {
        				result[0] = i + sub + 1;
        			} else if(sb.toString().contains(pinyin)) {
        				result[1] = i + sub + 1;
        				return result;
        			}
        		
        		}
        	}
        }
        	// Reached with start -1 when the keyword's pinyin occurs in neither form.
        	return result;
        
    }

    /**
     * 将中文内容转换为简拼
     */
    public static String toInitials(String str) {
        ArrayList<PinyinConverter.PinyinToken> list = PinyinConverter.getInstance().getTokens(str);
        StringBuilder sb = new StringBuilder();
        if (list != null && list.size() > 0) {
            for (PinyinConverter.PinyinToken t : list) {
                String initial;
                if (PinyinConverter.PinyinToken.PINYIN == t.type) {
                    initial = t.target;
                } else {
                    initial = t.source;
                }
                if( !TextUtils.isEmpty(initial)) {
                	// Non-Chinese tokens that occur verbatim in str are kept whole. Pinyin tokens
                	// contribute only their first letter.
                	if(!containsChinese(initial) && str.contains(initial)) { 
                		sb.append(initial); 
                	} else {
                		sb.append(initial.charAt(0));
                	}
                }
            }
        }
        return sb.toString().toLowerCase();
    }
    
    /**
     * <p>返回转换结果中每一项的小写拼音组成的列表，“女”读作 nv
     */
    public static List<String> toPinyinList(String str) {
        // Joining this list gives the same text as toPinyin, which getMatchRange relies on when
        // mapping positions.
        ArrayList<PinyinConverter.PinyinToken> pinyinList = PinyinConverter.getInstance().getTokens(str);
        List<String> list = new ArrayList<String>();
        
        if (pinyinList != null && pinyinList.size() > 0) {
        	int i = 0;
        	for( PinyinConverter.PinyinToken t : pinyinList ) {
        		if("女".equals(str.substring(i, i+1))) {
        			list.add("nv");
        		} else {
        			if( PinyinConverter.PinyinToken.PINYIN == t.type) {
        				list.add(t.target.toLowerCase());
        			} else {
        				list.add(t.source.toLowerCase());
        			}
        		}
        		i++;
        	}
        }
        return list;
    }
    
    /**
     * <p>切割非中文字符串，将非中文字符串做为新的集合元素
     * <p>"长城zhongcheng汽车" 返回 ["zhongcheng"]
     */
    private static List<String> splitNonChinese(String expression) {
    	List<String> list = new ArrayList<String>();
    	boolean beginBuild = false;
    	StringBuilder sb = null;
    	for(int i = 0 ; i < expression.length(); i++) {
    		String str = expression.substring(i, i+1);
    		if(!containsChinese(str)) {
    			if(!beginBuild) {
    				sb = new StringBuilder();
    				beginBuild = true;
    			}
    			sb.append(str);
    			// The last run is flushed here because no Chinese character follows to close it.
    			// So "ab长c" yields ["ab","c"].
    			if(i == expression.length() - 1) {
    				list.add(sb.toString());
    			}
    		} else {
    			if(beginBuild) {
    				list.add(sb.toString());
    				beginBuild = false;
    			}
    		}
    	}
    	
    	return list;
    }
    
    /**
     * <p>判断是否是中文字符。只要有一个汉字就返回true
     */
    private static boolean containsChinese(String text) {
    	// The range covers the basic CJK unified ideographs block. Chinese punctuation and
    	// extension characters count as non-Chinese.
    	Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
        Matcher matcher = pattern.matcher(text);     
        return matcher.find();  
    }
}
