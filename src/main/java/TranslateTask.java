import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Reads the rows of the opened file with the editor chosen in the open list, and shows them in
 * the edit list.
 */
public class TranslateTask implements Runnable {

    private final HighTranslator midlet;

    public TranslateTask(HighTranslator midlet) {
        this.midlet = midlet;
    }

    public void run() {
        TranslationStore store = HighTranslator.getStore(this.midlet);
        int editor = UiScreens.getOpenList().getSelectedIndex();
        try {
            if (editor == 4) {
                store.load(TranslationStore.luaPath);
            }
            if (store.data == null) {
                throw new IOException("no file");
            }
            store.clear(editor == 0 || editor == 2 || editor == 3);
            if (editor == 0) {
                readClass(store);
            } else if (editor == 1) {
                readLines(store);
            } else if (editor == 2) {
                readStrings(store, Math.max(0, Short.parseShort(UiScreens.offsetField.getString())));
            } else if (editor == 3) {
                // Row 0 of the tools list, its only row, is the Digital Chocolate table.
                if (store.toolMode == 0) {
                    readTable(store);
                }
            } else {
                readLiterals(store);
            }
        } catch (Exception e) {
            showAlert("Kh\u00f4ng \u0111\u1ecdc \u0111\u01b0\u1ee3c t\u1eadp tin: " + e, UiScreens.getOpenList());
            return;
        }
        List list = UiScreens.getEditList();
        list.deleteAll();
        for (int i = 0; i < store.originalStrings.size(); i++) {
            list.append((String) store.originalStrings.get(new Integer(i)), null);
        }
        this.midlet.setDisplayable(list);
    }

    /**
     * Shows the alert in front of next, which already has the MIDlet as its listener. It runs
     * after the screens queued on the event thread, so none of them covers it.
     */
    static void showAlert(String message, final Displayable next) {
        final Alert alert = new Alert("L\u1ed7i", message, null, AlertType.ERROR);
        UiScreens.display.callSerially(new Runnable() {
            public void run() {
                UiScreens.display.setCurrent(alert, next);
            }
        });
    }

    /**
     * The CONSTANT_Utf8 entries that CONSTANT_String entries point at, in constant-pool order.
     */
    static void readClass(TranslationStore store) throws IOException {
        byte[] data = store.data;
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        if (in.readInt() != 0xCAFEBABE) {
            throw new IOException("no class file");
        }
        in.readInt();
        int count = in.readUnsignedShort();
        int[] utf8Starts = new int[count];
        boolean[] isString = new boolean[count];
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1:
                    int length = in.readUnsignedShort();
                    utf8Starts[i] = data.length - bytes.available();
                    in.skipBytes(length);
                    break;
                case 8:
                    isString[in.readUnsignedShort()] = true;
                    break;
                case 7: case 16: case 19: case 20:
                    in.skipBytes(2);
                    break;
                case 15:
                    in.skipBytes(3);
                    break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    in.skipBytes(4);
                    break;
                case 5: case 6:
                    // Long and Double take two slots of the pool.
                    in.skipBytes(8);
                    i++;
                    break;
                default:
                    throw new IOException("constant tag " + tag);
            }
        }
        for (int i = 1; i < count; i++) {
            if (isString[i] && utf8Starts[i] > 0) {
                addPrefixed(store, utf8Starts[i] - 2);
            }
        }
    }

    /**
     * Each line of the UTF-8 text, without its line end.
     */
    static void readLines(TranslationStore store) throws IOException {
        byte[] data = store.data;
        int start = 0;
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length ? i > start : data[i] == '\n') {
                int end = i > start && data[i - 1] == '\r' ? i - 1 : i;
                store.addRow(new String(data, start, end - start, "UTF-8"), start, end);
                start = i + 1;
            }
        }
    }

    /**
     * From offset on, each string with a 2-byte length in front whose bytes are UTF-8 with no
     * control character but tab, CR and LF, scanning forward without overlap.
     */
    static void readStrings(TranslationStore store, int offset) throws IOException {
        byte[] data = store.data;
        int p = offset;
        while (p + 2 < data.length) {
            int end = p + 2 + ((data[p] & 0xFF) << 8 | data[p + 1] & 0xFF);
            if (end > p + 2 && end <= data.length && isText(data, p)) {
                addPrefixed(store, p);
                p = end;
            } else {
                p++;
            }
        }
    }

    private static boolean isText(byte[] data, int p) {
        try {
            String text = new DataInputStream(new ByteArrayInputStream(data, p, data.length - p)).readUTF();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if ((c < ' ' && c != '\t' && c != '\r' && c != '\n') || c == 0x7F) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A Digital Chocolate text table: a 2-byte count, then that many strings with a 2-byte length
     * in front.
     */
    static void readTable(TranslationStore store) throws IOException {
        byte[] data = store.data;
        int count = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
        int p = 2;
        for (int i = 0; i < count; i++) {
            if (p + 2 > data.length) {
                throw new IOException("table ends at string " + i);
            }
            p = addPrefixed(store, p);
        }
    }

    /**
     * Adds the string whose length stands at p and returns where it ends.
     */
    private static int addPrefixed(TranslationStore store, int p) throws IOException {
        byte[] data = store.data;
        String text = new DataInputStream(new ByteArrayInputStream(data, p, data.length - p)).readUTF();
        int end = p + 2 + ((data[p] & 0xFF) << 8 | data[p + 1] & 0xFF);
        store.addRow(text, p + 2, end);
        return end;
    }

    /**
     * String literals between double or between single quotes on one line, escapes kept as
     * written.
     */
    static void readLiterals(TranslationStore store) throws IOException {
        byte[] data = store.data;
        for (int i = 0; i < data.length; i++) {
            byte quote = data[i];
            if (quote == '"' || quote == '\'') {
                int j = i + 1;
                while (j < data.length && data[j] != quote && data[j] != '\n') {
                    j += data[j] == '\\' ? 2 : 1;
                }
                if (j < data.length && data[j] == quote) {
                    store.addRow(new String(data, i + 1, j - i - 1, "UTF-8"), i + 1, j);
                }
                i = j;
            }
        }
    }
}
