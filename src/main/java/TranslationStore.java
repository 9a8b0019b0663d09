import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The bytes of the opened file and its rows: the text of row i, its translation, and the byte
 * range it stands at, through which build() writes the translations back.
 */
public class TranslationStore {

    /**
     * The .lua file chosen in the lua browser.
     */
    public static String luaPath = "";
    public Hashtable originalStrings = new Hashtable();
    public Hashtable translatedStrings = new Hashtable();
    /**
     * The row of the tools list.
     */
    public short toolMode = 0;
    /**
     * The URL that was read, and its bytes; null when it could not be read.
     */
    public String url = "";
    public byte[] data = null;
    /**
     * True when every row is a string with a 2-byte length in front, written with writeUTF.
     */
    public boolean prefixed = false;
    /**
     * {start, end} of each row's text in data.
     */
    private Vector ranges = new Vector();

    public void load(String url) {
        this.url = url;
        try {
            this.data = readFile(url);
        } catch (IOException e) {
            this.data = null;
        }
    }

    public void clear(boolean prefixed) {
        this.prefixed = prefixed;
        this.ranges.removeAllElements();
        this.originalStrings.clear();
        this.translatedStrings.clear();
    }

    public void addRow(String text, int start, int end) {
        this.originalStrings.put(new Integer(this.ranges.size()), text);
        this.ranges.addElement(new int[]{start, end});
    }

    /**
     * The file's bytes with each translated row in place of its original; length prefixes follow
     * the new text.
     */
    public byte[] build() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int pos = 0;
        for (int i = 0; i < this.ranges.size(); i++) {
            String text = (String) this.translatedStrings.get(new Integer(i));
            if (text != null) {
                int[] range = (int[]) this.ranges.elementAt(i);
                int start = this.prefixed ? range[0] - 2 : range[0];
                out.write(this.data, pos, start - pos);
                if (this.prefixed) {
                    out.writeUTF(text);
                } else {
                    out.write(text.getBytes("UTF-8"));
                }
                pos = range[1];
            }
        }
        out.write(this.data, pos, this.data.length - pos);
        return bytes.toByteArray();
    }

    public static byte[] readFile(String url) throws IOException {
        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
        try {
            InputStream in = fc.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            fc.close();
        }
    }

    public static void writeFile(String url, byte[] data) throws IOException {
        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
        try {
            if (fc.exists()) {
                fc.truncate(0);
            } else {
                fc.create();
            }
            OutputStream out = fc.openOutputStream();
            out.write(data);
            out.close();
        } finally {
            fc.close();
        }
    }
}
