/*
 * Sends one GET request to the translator service with the query percent-encoded, reads the whole
 * reply, and cuts the translation out from between the opening string tag and its closing tag. Any
 * failure gives an empty string, and the stream and connection are closed in every case.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The Microsoft Translator V2 HTTP interface, whose answer body is
 * &lt;string ...&gt;translated text&lt;/string&gt;.
 */
public class MicrosoftTranslator {

    /**
     * No application id is given.
     */
    private static final String APP_ID = "";

    /**
     * Returns "" on a non-200 status, on a body without the string element, or on IOException;
     * otherwise returns the text inside it.
     */
    public static String translate(String query, String source, String target) {
        HttpConnection httpConn = null;
        InputStream inStream = null;
        String translated = "";
        try {
            // source and target are inserted without encoding.
            httpConn = (HttpConnection) Connector.open("http://api.microsofttranslator.com/V2/Http.svc/Translate?appId="
                    + APP_ID
                    + "&text="
                    + CodecUtil.urlEncode(query)
                    + "&from="
                    + source
                    + "&to="
                    + target);
            httpConn.setRequestMethod(HttpConnection.GET);
            httpConn.setRequestProperty("User-Agent", "HighTranslator");
            if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
                inStream = httpConn.openInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int chr;
                // The body is read one byte at a time until end of stream.
                while ((chr = inStream.read()) != -1) {
                    baos.write(chr);
                }
                String result = CodecUtil.bytesToString(baos.toByteArray());
                // For a body of the form <string xmlns="...">Xin chào</string>, start is the index
                // just after the first '>' that follows "<string".
                int start = result.indexOf('>', result.indexOf("<string")) + 1;
                int end = result.indexOf("</string>");
                // Without "<string", indexOf returns -1 and the '>' search starts at 0, so the tag
                // is checked again here; end equal to start gives "".
                if (result.indexOf("<string") != -1 && end >= start) {
                    translated = result.substring(start, end);
                }
            }
        } catch (IOException ioe) {
            System.out.println("MSAPI_TT:" + ioe.getMessage());
        } finally {
            // Errors while closing are ignored, so translated is returned as it stands.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (httpConn != null) {
                    httpConn.close();
                }
            } catch (IOException e) {
            }
        }
        return translated;
    }
}
