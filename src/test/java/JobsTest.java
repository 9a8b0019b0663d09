/*
 * Drives HighTranslator through whole user tasks by choosing rows and pressing commands with the
 * helpers inherited from Phone, then checks the screen shown and the bytes left under ROOT. Tests
 * run in name order, so a1 sees the fresh main list and z9, which shuts the MIDlet down, runs
 * last. Every test starts from the main list with three Settings fields set by atMain, because
 * several tests change them. Input files are written straight into ROOT before a test and read
 * back after a save; table and zip build the binary inputs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;

/** Each job as its user runs it, through the listeners that MicroEmulator calls. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Phone {

    /**
     * Commands handed to press on the confirmation that save-and-exit and exit show; OK has type
     * OK and NO type CANCEL, both with priority 1.
     */
    static final Command OK = new Command("\u0110\u00F4\u0300ng y\u0301", Command.OK, 1);
    static final Command NO = new Command("Kh\u00F4ng", Command.CANCEL, 1);
    /**
     * Read once when the class loads; the picture goes into archives and previews and is compared
     * byte for byte after saves.
     */
    static final byte[] PNG = read(new File("src/main/resources/img/wait.png"));

    /** A class with three string literals. */
    public static class Sample {
        /**
         * b0 copies this compiled class and expects its editor to list exactly these strings, as
         * one|two|three, and to rewrite b.
         */
        public String a = "one", b = "two", c = "three";
    }

    /**
     * Some tests change these fields (a2 and a7 clear jarOnly, b2 clears useSourceText), so they
     * are set back before each test; resetToMain also rebuilds the screens and shows the main
     * list.
     */
    @Before
    public void atMain() throws Exception {
        Settings.createBackup = true;
        Settings.useSourceText = true;
        Settings.jarOnly = true;
        resetToMain();
    }

    @Test
    public void a1Start() {
        // The main list has five rows; row 4 carries an image and is the row z9 selects to exit.
        assertEquals("HighTranslator 1.0", current().getTitle());
        assertEquals(5, ((List) current()).size());
        assertTrue(((List) current()).getImage(4) != null);
    }

    @Test
    public void a2Settings() throws Exception {
        // Row 2 of the main list opens the settings form; 0 and 6 are what it shows for the
        // settings in place when this test runs.
        choose(new Integer(2));
        assertEquals(0, UiScreens.useSourceChoice.getSelectedIndex());
        assertEquals(6, UiScreens.compressionGauge.getValue());
        UiScreens.jarViewChoice.setSelectedIndex(1, true);
        UiScreens.compressionGauge.setValue(3);
        press(UiScreens.okCommand);
        assertSame(UiScreens.getMainList(), current());
        assertFalse(Settings.jarOnly);
        // The changed settings are also written to record 1 of the settings record store, checked
        // here byte for byte.
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        assertArrayEquals(new byte[]{1, 0, 1, 3}, rs.getRecord(1));
        rs.closeRecordStore();
    }

    @Test
    public void a3About() throws Exception {
        // Row 3 opens the about form, and OK leads back to the main list.
        choose(new Integer(3));
        assertSame(UiScreens.getAboutForm(), current());
        press(UiScreens.okCommand);
        assertSame(UiScreens.getMainList(), current());
    }

    @Test
    public void a5PauseResumeAndPreview() throws Exception {
        file("c/pic.png", PNG);
        choose(new Integer(1));
        choose("c/");
        // Pausing and restarting the MIDlet through MicroEmulator must leave the file browser on
        // screen.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(UiScreens.getFileBrowser(), current());
        // Reads the private openConnection list of the emulator's file system to count open
        // connections before the preview; the same count afterwards shows the preview closed what
        // it opened.
        Object files = ImplFactory.getCGFImplementation("file:///c/");
        Field connections = files.getClass().getDeclaredField("openConnection");
        connections.setAccessible(true);
        int open = ((java.util.List) connections.get(files)).size();
        choose("pic.png");
        assertSame(UiScreens.getImageForm(), current());
        // The preview image is scaled to the screen's width.
        assertEquals(current().getWidth(), ((ImageItem) UiScreens.getImageForm().get(0)).getImage().getWidth());
        assertEquals(open, ((java.util.List) connections.get(files)).size());
        press(UiScreens.cancelCommand);
        assertSame(UiScreens.getMainList(), current());
    }

    @Test
    public void a6OpenFile() throws Exception {
        file("c/dir/a.txt", "x".getBytes());
        choose(new Integer(1));
        List browser = (List) current();
        // The browser's top level lists the roots, c/ first.
        assertEquals("c/", browser.getString(0));
        choose("c/");
        choose("dir/");
        assertEquals("a.txt", browser.getString(0));
        // Each back command climbs one level: from dir/ to c/, then to the roots, then out to the
        // main list.
        press(FileBrowser.backCommand);
        press(FileBrowser.backCommand);
        assertEquals("c/", browser.getString(0));
        press(FileBrowser.backCommand);
        assertSame(UiScreens.getMainList(), current());
        // An editor of -1 makes open stop at the open list without choosing an editor, after
        // walking c/ and dir/.
        open("dir/a.txt", -1);
    }

    @Test
    public void a7OpenJarEditSave() throws Exception {
        // With jarOnly set, e/ lists only game_jar; after jarOnly is cleared, other.txt appears
        // too.
        file("e/game_jar", zip());
        file("e/other.txt", "x".getBytes());
        choose(new Integer(0));
        choose("e/");
        assertEquals("game_jar", rows());
        press(FileBrowser.backCommand);
        press(FileBrowser.backCommand);
        Settings.jarOnly = false;
        choose(new Integer(0));
        choose("e/");
        assertTrue(rows().indexOf("other.txt") >= 0);
        choose("game_jar");
        // Inside the archive only the file entries become rows; the META-INF/ folder that zip
        // writes is not listed.
        assertEquals("a.txt|b.png", rows());
        choose("b.png");
        assertSame(UiScreens.getImageForm(), current());
        // Back to the main list before opening a.txt, which is extracted beside the archive as
        // game_jar.tmp by the time the open list shows.
        resetToMain();
        choose(new Integer(0));
        choose("e/");
        choose("game_jar");
        choose("a.txt");
        waitFor(UiScreens.getOpenList());
        assertEquals("one\ntwo\n", new String(read(new File(ROOT, "e/game_jar.tmp")), "UTF-8"));
        // Row 1 of the open list is the text editor, as in b2.
        choose(new Integer(1));
        waitFor(UiScreens.getEditList());
        translate(1, "hai");
        press(UiScreens.saveCommand);
        waitFor(UiScreens.getEditList());
        // Saving writes the edited a.txt back into the archive, leaves b.png unchanged, and keeps
        // the earlier archive as game_jar.bak because createBackup is set.
        ZipFile saved = new ZipFile(new File(ROOT, "e/game_jar"));
        assertEquals("one\nhai\n", new String(read(saved, "a.txt"), "UTF-8"));
        assertArrayEquals(PNG, read(saved, "b.png"));
        assertTrue(new File(ROOT, "e/game_jar.bak").exists());
    }

    @Test
    public void b0ClassEditorAndSave() throws Exception {
        // Copies the compiled Sample class from the test build and opens it with editor row 0,
        // which lists its string constants.
        file("c/Sample.class", read(new File("target/test-classes/JobsTest$Sample.class")));
        open("Sample.class", 0);
        waitFor(UiScreens.getEditList());
        assertEquals("one|two|three", rows());
        // A translation with characters outside ASCII makes its UTF-8 bytes outnumber its
        // characters, so the rewritten constant must carry the new length for the class to load.
        translate(1, "hai Vi\u1ec7t");
        press(UiScreens.saveCommand);
        waitFor(UiScreens.getEditList());
        final byte[] saved = read(new File(ROOT, "c/Sample.class"));
        // A fresh loader is needed because the application class loader already holds
        // JobsTest$Sample; defineClass rejects bytes that are not a well-formed class of that
        // name, so loading proves the saved file is still valid.
        Class c = new ClassLoader() {
            Class load() {
                return defineClass("JobsTest$Sample", saved, 0, saved.length);
            }
        }.load();
        assertEquals("hai Vi\u1ec7t", c.getField("b").get(c.newInstance()));
    }

    @Test
    public void b1ClassEditorRefusesText() throws Exception {
        file("c/t.txt", "just text".getBytes());
        // Using the class editor on plain text must end in an alert; the sleep gives it time to
        // appear, since waitFor needs a known screen.
        open("t.txt", 0);
        Thread.sleep(300);
        assertTrue(current() instanceof Alert);
    }

    @Test
    public void b2TextEditRowAndSave() throws Exception {
        // Mixed line endings: rows drop the ending, and the save keeps each line's own, so two
        // still ends in \r\n.
        file("c/t.txt", "one\ntwo\r\nthree\n".getBytes());
        open("t.txt", 1);
        waitFor(UiScreens.getEditList());
        assertEquals("one|two|three", rows());
        choose(new Integer(0));
        assertEquals("one", UiScreens.editField.getString());
        UiScreens.editField.setString("uno");
        press(UiScreens.okCommand);
        assertEquals("uno|two|three", rows());
        // Reopening a row shows its translation; enterTextCommand puts the source text back into
        // the field.
        choose(new Integer(0));
        assertEquals("uno", UiScreens.editField.getString());
        press(UiScreens.enterTextCommand);
        assertEquals("one", UiScreens.editField.getString());
        UiScreens.editField.setString("uno");
        press(UiScreens.okCommand);
        // With useSourceText cleared, an untranslated row opens with an empty field instead of its
        // source.
        Settings.useSourceText = false;
        choose(new Integer(2));
        assertEquals("", UiScreens.editField.getString());
        UiScreens.editField.setString("tres");
        press(UiScreens.okCommand);
        press(UiScreens.saveCommand);
        waitFor(UiScreens.getEditList());
        assertEquals("uno\ntwo\r\ntres\n", new String(read(new File(ROOT, "c/t.txt"))));
        // The backup keeps the bytes from before the save.
        assertEquals("one\ntwo\r\nthree\n", new String(read(new File(ROOT, "c/t.txt.bak"))));
    }

    @Test
    public void b3BinEditorFromOffset() throws Exception {
        // Layout: 3 header bytes, alpha's length at 3 and 4 and its letters at 5 to 9, beta's
        // length at 10 and 11 and its letters at 12 to 15.
        file("c/s.bin", table(new byte[]{-1, -1, 1}, "alpha", "beta"));
        open("s.bin", 2);
        // An empty offset makes openCommand throw NumberFormatException, which press rethrows, and
        // the offset form stays on screen.
        UiScreens.offsetField.setString("");
        try {
            press(UiScreens.openCommand);
        } catch (NumberFormatException expected) {
        }
        assertSame(UiScreens.getOffsetForm(), current());
        // Offset 6 falls inside alpha's letters, so the scan finds only beta.
        UiScreens.offsetField.setString("6");
        press(UiScreens.openCommand);
        waitFor(UiScreens.getEditList());
        assertEquals("beta", rows());
        translate(0, "b\u00eata");
        press(UiScreens.saveCommand);
        waitFor(UiScreens.getEditList());
        // The new text is one byte longer in UTF-8, so its length becomes 5 and the file grows
        // while the header and alpha stay the same.
        assertArrayEquals(table(new byte[]{-1, -1, 1}, "alpha", "b\u00eata"), read(new File(ROOT, "c/s.bin")));
    }

    @Test
    public void b4DigitalChocolateTable() throws Exception {
        // Header 0, 3 gives the count of strings that follow, here three.
        file("c/dc.bin", table(new byte[]{0, 3}, "a", "b", "c"));
        open("dc.bin", 3);
        // Picks the first row of the list shown after the editor choice, before the strings
        // appear.
        choose(new Integer(0));
        waitFor(UiScreens.getEditList());
        assertEquals("a|b|c", rows());
        translate(2, "c\u1ea3");
        press(UiScreens.saveCommand);
        waitFor(UiScreens.getEditList());
        assertArrayEquals(table(new byte[]{0, 3}, "a", "b", "c\u1ea3"), read(new File(ROOT, "c/dc.bin")));
    }

    @Test
    public void b5LuaLiterals() throws Exception {
        // Lua source with a double-quoted literal holding escaped quotes, a single-quoted literal,
        // and an apostrophe inside a -- comment.
        file("c/main.lua", "print(\"Hi \\\"you\\\"\")\nlocal s = 'bye' -- don't\n".getBytes());
        open("main.lua", 4);
        // After the editor choice the file is picked again, starting from c/.
        choose("c/");
        choose("main.lua");
        waitFor(UiScreens.getEditList());
        // The first literal is listed with its escapes as written, and the apostrophe in the
        // comment starts no literal, which leaves just two rows.
        assertEquals("Hi \\\"you\\\"|bye", rows());
    }

    @Test
    public void c1TranslateOnline() throws Exception {
        file("c/hello.txt", "Hello world".getBytes());
        open("hello.txt", 1);
        waitFor(UiScreens.getEditList());
        choose(new Integer(0));
        press(UiScreens.translateTextCommand);
        // Both engines go through the proxy that Phone starts, which answers with the sent text
        // after the language pair.
        for (int engine = 0; engine < 2; engine++) {
            UiScreens.engineChoice.setSelectedIndex(engine, true);
            press(UiScreens.translateCommand);
            assertSame(UiScreens.getEditForm(), current());
            assertEquals("[en>vi] Hello world", UiScreens.editField.getString());
            press(UiScreens.translateTextCommand);
        }
        // Killing the proxy process and waiting for it to end makes the request fail, which leaves
        // the field empty.
        STAND_IN.destroy();
        STAND_IN.waitFor();
        press(UiScreens.translateCommand);
        assertEquals("", UiScreens.editField.getString());
        // A body that arrives in two pieces is read whole.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(System.getProperty("http.proxyPort"))), 0);
        // Answers every path with the same body: 9 bytes, a flush and a 300 ms pause, then the
        // rest.
        slow.createContext("/", x -> {
            byte[] body = "{\"translatedText\":\"Xin chao\"}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body, 0, 9);
            x.getResponseBody().flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            x.getResponseBody().write(body, 9, body.length - 9);
            x.close();
        });
        slow.start();
        press(UiScreens.translateTextCommand);
        press(UiScreens.translateCommand);
        // press returns only after the event thread has run the command, so the field can be read
        // after the server stops.
        slow.stop(0);
        assertEquals("Xin chao", UiScreens.editField.getString());
    }

    @Test
    public void d1SaveAndExit() throws Exception {
        file("c/t.txt", "one\n".getBytes());
        open("t.txt", 1);
        waitFor(UiScreens.getEditList());
        translate(0, "uno");
        // Save-and-exit asks first; NO returns to the edit list without saving.
        press(UiScreens.saveExitCommand);
        press(NO);
        assertSame(UiScreens.getEditList(), current());
        press(UiScreens.saveExitCommand);
        press(OK);
        // The return to the main list comes after press returns, so its title is polled for up to
        // 5 seconds, 100 times 50 ms.
        for (int i = 0; i < 100 && !"HighTranslator 1.0".equals(current().getTitle()); i++) {
            Thread.sleep(50);
        }
        assertSame(UiScreens.getMainList(), current());
        assertEquals("uno\n", new String(read(new File(ROOT, "c/t.txt"))));
    }

    @Test
    public void d2ExitWithoutSaving() throws Exception {
        file("c/t.txt", "one\n".getBytes());
        open("t.txt", 1);
        waitFor(UiScreens.getEditList());
        translate(0, "uno");
        // Exit also asks; after OK the main list shows at once and the file keeps its old text.
        press(UiScreens.exitCommand);
        press(NO);
        assertSame(UiScreens.getEditList(), current());
        press(UiScreens.exitCommand);
        press(OK);
        assertSame(UiScreens.getMainList(), current());
        assertEquals("one\n", new String(read(new File(ROOT, "c/t.txt"))));
    }

    @Test
    public void z9Exit() throws Exception {
        ((List) current()).setSelectedIndex(4, true);
        // Row 4 exits; the MIDlet's own listener is called from the test thread, and afterwards
        // MicroEmulator holds no context for the MIDlet.
        midlet.commandAction(List.SELECT_COMMAND, current());
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    /** header, then each string with its 2-byte length. */
    static byte[] table(byte[] header, String... strings) throws Exception {
        // For header 0, 3 with a, b and c the result is 0 3 0 1 a 0 1 b 0 1 c, eleven bytes;
        // writeUTF writes a big-endian length and then modified UTF-8.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(header);
        for (String s : strings) {
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    /** A JAR: a folder, a deflated text entry and a stored picture. */
    static byte[] zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        // A folder entry with no data.
        out.putNextEntry(new ZipEntry("META-INF/"));
        out.putNextEntry(new ZipEntry("a.txt"));
        out.write("one\ntwo\n".getBytes());
        ZipEntry png = new ZipEntry("b.png");
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream throws
        // a ZipException.
        png.setMethod(ZipEntry.STORED);
        png.setSize(PNG.length);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(PNG);
        png.setCrc(crc.getValue());
        out.putNextEntry(png);
        out.write(PNG);
        // close finishes the last entry and writes the central directory.
        out.close();
        return bytes.toByteArray();
    }

    static byte[] read(ZipFile zip, String name) throws Exception {
        return zip.getInputStream(zip.getEntry(name)).readAllBytes();
    }

    /**
     * Turns IOException into an unchecked exception so that PNG can be read in a field
     * initializer.
     */
    static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
