package com.eltevel.utils.encode;

import com.eltevel.utils.file.FileTool;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UnicodeTool {

    /**
     * Folder under the class path where main looks for its input file.
     */
    private static final String    path            = FileTool.getClassPath() + "com/eltevel/utils/encode/";

    /** 判断字符范围是否为汉字 **/
    public static boolean haveChinase(char c) {
        // Each char is tested on its own, so a supplementary char stored as two surrogates never
        // matches any of the three ranges.
        if ((c >= 0x2E80 && c <= 0x2FDF) || (c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF)) { return true; }
        return false;
    }

    /** 判断字符范围是否为英文字母 **/
    public static boolean haveEnglish(char c) {
        // The third range, 0x21 to 0x7E, contains both letter ranges, so any printable ASCII char
        // except space returns true, e.g. '1' or '!'.
        if ((c >= 0x0041 && c <= 0x005A) || (c >= 0x0061 && c <= 0x007A) || (c >= 0x0021 && c <= 0x007E)) { return true; }
        return false;
    }

    /** 判断字符范围是否涵盖日文字母 **/
    public static boolean haveJapanse(char c) {
        if ((c >= 0x3040 && c <= 0x30FF) || (c >= 0x31F0 && c <= 0x31FF)) { return true; }
        return false;
    }

    /** 判断字符范围是否涵盖韩文字母 **/
    public static boolean haveKoreaChar(char c) {
        // Here the first range has exclusive bounds, so 0x3130 and 0x318F themselves return false.
        if ((c > 0x3130 && c < 0x318F) || (c >= 0xAC00 && c <= 0xD7A3)) { return true; }
        return false;
    }

    /**
     * Stops at the first matching char; an empty string gives false and a null string throws
     * NullPointerException from str.length().
     */
    public static boolean haveKoreaChar(String str) {
        boolean haveKorea = false;
        for (int i = 0; i < str.length(); i++) {
            if (haveKoreaChar(str.charAt(i))) {
                haveKorea = true;
                break;
            }
        }
        return haveKorea;
    }

    /** 判断字符范围是否涵盖泰文字母 **/
    public static boolean haveThaiChar(char c) {
        if (c >= 0x0E00 && c <= 0x0E7F) { return true; }
        return false;
    }

    /**
     * Same scan as the Korean check: the first Thai char ends the loop, and an empty string gives
     * false.
     */
    public static boolean haveThaiChar(String str) {
        boolean haveThai = false;
        for (int i = 0; i < str.length(); i++) {
            if (haveThaiChar(str.charAt(i))) {
                haveThai = true;
                break;
            }
        }
        return haveThai;
    }

    /**
     * Any char that encodes to a single UTF-8 byte (U+0000 to U+007F) counts as true. Other chars
     * are encoded as GBK, and a one-byte result gives false.
     */
    public static boolean isGbk(char c) {
        boolean isGbkChar = false;
        if (String.valueOf(c).getBytes(Charset.forName("utf8")).length == 1) {
            isGbkChar = true;
        } else {
            byte[] bytes = String.valueOf(c).getBytes(Charset.forName("gbk"));
            // Every non-ASCII char prints its GBK byte count to standard output.
            System.out.println(bytes.length);
            if (bytes.length == 1) {
                isGbkChar = false;
            } else {
                // Masking with 0xff reads each byte as 0 to 255, because Java bytes above 0x7F are
                // negative.
                int byte1 = bytes[0] & 0xff;
                int byte2 = bytes[1] & 0xff;
                // True for a lead byte of 0x81 to 0xFE followed by a trail byte of 0x40 to 0xFE;
                // for example, lead 0xB0 with trail 0xA1 passes.
                if (byte1 >= 0x81 && byte1 <= 0xFE && byte2 >= 0x40 && byte2 <= 0xFE && byte1 != 0x7F) {
                    isGbkChar = true;
                }
            }
        }
        return isGbkChar;
    }

    /**
     * A character for which isGbk is false becomes a decimal reference ending in a semicolon,
     * e.g. U+D55C becomes "&#54620;". Blank or whitespace-only input returns "".
     */
    public static String korea2Unicode16(String str) {
        if (StringUtils.isBlank(str)) return "";
        StringBuilder buff = new StringBuilder();
        char c = 0;
        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            // ASCII chars and chars that pass the two-byte GBK test are copied unchanged; only the
            // rest become references.
            if (!isGbk(c)) {
                buff.append(unicodeConvert16(str2Unicode("" + c)));
            } else {
                buff.append(c);
            }
            // The growing buffer is printed after every char, so output grows quadratically with
            // line length.
            System.out.println(buff.toString());
        }
        return buff.toString();
    }

    /**
     * Output goes to a fixed path and is encoded as GBK; any char GBK cannot hold was already
     * turned into a reference.
     */
    public static void main(String[] args) throws Exception {
        List<String> lines = new LinkedList<String>();
        for (String s : FileTool.readFile(path + "hanwen.txt", "UTF-8")) {
            lines.add(korea2Unicode16(s));
        }
        FileTool.writeFile("C:/hanwen_output.html", "gbk", lines);
    }

    /****
     * 中文"湊" 转换为 <code>\\u6e4a</code>
     * 
     * @param input
     * @return
     */
    public static String str2Unicode(String input) {
        if (StringUtils.isBlank(input)) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            sb.append("\\u");
            String code = Integer.toHexString(c >>> 8); // 取出高8位
            if (code.length() == 1) sb.append("0");
            sb.append(code);
            code = Integer.toHexString(c & 0xFF); // 取出低8位
            if (code.length() == 1) sb.append("0");
            sb.append(code);
        }
        return sb.toString();
    }

    public static String unicode2Str(String str) {
        if (StringUtils.isBlank(str)) return "";
        if (str.indexOf("\\u") == -1) return str;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); i += 6) {
            // Text between escapes is kept as it is; i then moves on by one char.
            if (!str.startsWith("\\u", i)) {
                result.append(str.charAt(i));
                // The loop adds 6, so subtracting 5 here moves i forward by exactly one char.
                i -= 5;
                continue;
            }
            String hex = str.substring(i + 2, i + 6);
            int n = 0;
            for (int j = 0; j < hex.length(); j++) {
                int digit = Character.toLowerCase(hex.charAt(j));
                switch (digit) {
                    case 'a':
                        digit = 10;
                        break;
                    case 'b':
                        digit = 11;
                        break;
                    case 'c':
                        digit = 12;
                        break;
                    case 'd':
                        digit = 13;
                        break;
                    case 'e':
                        digit = 14;
                        break;
                    case 'f':
                        digit = 15;
                        break;
                    default:
                        digit = digit - 48;
                }
                // Each digit is weighted by 16^(3-j); for "6e4a" that is 6*4096 + 14*256 + 4*16 +
                // 10 = 28234, which is char 0x6E4A.
                n += digit * (int) Math.pow(16, hex.length() - j - 1);
            }
            result.append((char) n);
        }
        return result.toString();
    }

    public static String unicodeConvert16(String str) {
        if (StringUtils.isBlank(str)) return "";
        if (str.indexOf("\\u") == -1) return str;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); i += 6) {
            // Text between escapes is kept as it is; i then moves on by one char.
            if (!str.startsWith("\\u", i)) {
                result.append(str.charAt(i));
                i -= 5;
                continue;
            }
            result.append("&#" + Integer.valueOf(str.substring(i + 2, i + 6), 16) + ";");
        }
        return result.toString();
    }

    public static String utf8ToUnicode(String inStr) {
        char[] myBuffer = inStr.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < inStr.length(); i++) {
            Character.UnicodeBlock ub = Character.UnicodeBlock.of(myBuffer[i]);
            if (ub == Character.UnicodeBlock.BASIC_LATIN) {
                // 英文及数字等
                sb.append(myBuffer[i]);
            } else if (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                // 全角字符转为半角
                int j = myBuffer[i] - 65248;
                sb.append((char) j);
            } else {
                // 其他字符(如汉字)
                int s = myBuffer[i];
                // "%04x" pads to four lowercase hex digits, e.g. U+00E9 becomes "00e9".
                String hexS = String.format("%04x", s);
                String unicode = "\\u" + hexS;
                sb.append(unicode.toLowerCase());
            }
        }
        return sb.toString();
    }
}
