import java.io.UnsupportedEncodingException;

public final class CodecUtil {

    /**
     * In each yes/no choice group index 0 stands for true and index 1 for false.
     */
    public static boolean indexToBoolean(int index) {
        return index == 0;
    }

    public static String bytesToString(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * Percent-encodes the UTF-8 bytes of text, leaving letters, digits and "-_.~" as they are.
     */
    public static String urlEncode(String text) {
        byte[] data;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = text.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            char c = (char) (data[i] & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.~".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4))
                        .append("0123456789ABCDEF".charAt(c & 0xF));
            }
        }
        return sb.toString();
    }
}
