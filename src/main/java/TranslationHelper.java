/*
 * Sends a text to a web translation service by HTTP GET and pulls the translated string out of the
 * reply by plain text search. It returns an empty string when the request fails or the reply holds
 * no translation. The instance fields and constructors only carry a ResultHolder and two ints; the
 * static translate method does not use them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class TranslationHelper {

    public ResultHolder holder;
    public int level;
    public int index;

    /**
     * The language pair is sent as source%7Ctarget, the encoded form of "source|target", for
     * example en%7Cvi. The query is URL-encoded by CodecUtil.
     */
    public static String translate(String query, String source, String target) {
        HttpConnection httpConn = null;
        InputStream inStream = null;
        String result = "";
        String translated = "";
        try {
            httpConn = (HttpConnection) Connector.open("http://ajax.googleapis.com/ajax/services/language/translate?v=1.0&langpair="
                    + source
                    + "%7C"
                    + target
                    + "&q="
                    + CodecUtil.urlEncode(query));
            httpConn.setRequestMethod(HttpConnection.GET);
            httpConn.setRequestProperty("User-Agent", "HighTranslator");
            // Any status other than 200 leaves result empty, so the search below finds nothing and
            // an empty string is returned.
            if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
                inStream = httpConn.openInputStream();
                // getLength is -1 when the server sends no Content-Length, and that case reads
                // byte by byte until the end of the stream.
                int length = (int) httpConn.getLength();
                int chr;
                if (length != -1) {
                    byte[] data = new byte[length];
                    // The body may arrive in several pieces, so read until all length bytes are in.
                    new DataInputStream(inStream).readFully(data);
                    result = CodecUtil.bytesToString(data);
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while ((chr = inStream.read()) != -1) {
                        baos.write(chr);
                    }
                    result = CodecUtil.bytesToString(baos.toByteArray());
                    baos.close();
                }
            }
            if (result.indexOf("translatedText") != -1) {
                // Finds "edText", the tail of the translatedText key, then skips it and the 3
                // characters quote, colon, quote. In {"translatedText":"Xin"}, start+9 lands on X,
                // and end-1 drops the closing quote before the brace.
                short start = (short) result.indexOf("edText");
                int end = result.indexOf("}", start);
                translated = result.substring(start + 9, end - 1);
            }
        } catch (IOException ioe) {
            System.out.println("GAPI_TT:" + ioe.getMessage());
            translated = "";
        } finally {
            // Stream and connection are closed on every path, and close failures are caught, so
            // the computed result is still returned.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
            if (httpConn != null) {
                try {
                    httpConn.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return translated;
    }

    public TranslationHelper(){
        
    }

    public TranslationHelper(ResultHolder holder, int levelCheck, int indexCheck) {
        this.holder = holder;
        this.level = levelCheck;
        this.index = indexCheck;
    }
}
