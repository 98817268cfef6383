package xyz.belretra.unix.utils;

/**
 * Работа с текстом
 */
public class TextUtil {
    /**
     * Splits text into lines at "\n", "\r\n" or "\r". A null text gives no lines.
     * @param text текст
     * @return строки
     */
    public static String[] splitNewLines(String text){
        if( text==null )return new String[0];
        return text.split("\\r\\n|\\n|\\r");
    }

    /**
     * Hex text to bytes, two digits a byte: "0100007F" gives 01 00 00 7F.
     * @param hex текст из шестнадцатеричных цифр
     * @return байты
     */
    public static byte[] decodeHex(String hex){
        if( hex==null )throw new IllegalArgumentException("hex==null");
        byte[] bytes = new byte[hex.length()/2];
        for( int i=0; i<bytes.length; i++ ){
            bytes[i] = (byte)Integer.parseInt(hex.substring(i*2, i*2+2), 16);
        }
        return bytes;
    }

    /**
     * Drops every leading repeat of prefix: "0A" with "0" gives "A".
     * @param text текст
     * @param prefix удаляемое начало
     * @return текст без начальных повторов prefix
     */
    public static String trimStart(String text, String prefix){
        if( text==null )throw new IllegalArgumentException("text==null");
        if( prefix==null || prefix.length()<1 )return text;
        while( text.startsWith(prefix) ){
            text = text.substring(prefix.length());
        }
        return text;
    }
}
