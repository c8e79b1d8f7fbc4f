package jp.ac.ixteria.db.common;

/**
 * テキストのユーティリティクラスです。
 */
public class TextUtility {
    /**
     * テキストが有効(nullでも空でもない)かを調べます。
     * @param cs 調べるテキストを指定します。
     * @return 有効な場合にtrueを返します。
     */
    public static boolean textIsValid(CharSequence cs) {
        // Only null and length zero are invalid. " " counts as text.
        return cs != null && cs.length() > 0;
    }
}
