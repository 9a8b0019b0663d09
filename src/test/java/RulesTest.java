/*
 * Checks the lower-level rules of HighTranslator: class constant pool parsing, the byte scanning
 * of the bin and table editors, archive reading and rewriting, and when a save writes a backup or
 * fails. It shares Phone's single emulator, so each test starts from the main list with backups
 * turned on by atMain. Some tests call TranslateTask and ArchiveReader directly with built data;
 * others reach the rule through the screens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;

/** The rules that the editors, the archives and saving rest on. */
public class RulesTest extends Phone {

    @Before
    public void atMain() throws Exception {
        // noBackupWhileBackupIsOff turns backups off, so they are turned on again before each
        // test.
        Settings.createBackup = true;
        resetToMain();
    }

    @Test
    public void classPoolLongAndDoubleTakeTwoSlots() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xCAFEBABE);
        // Version 49, then a constant count of 8, so entries 1 to 7: the long fills 1 and 2, the
        // double 3 and 4, abc is 5, the String constant at 6 points to 5, and name is 7.
        out.writeInt(49);
        out.writeShort(8);
        out.writeByte(5);
        out.writeLong(0x0108000501080005L);
        out.writeByte(6);
        out.writeDouble(1.5);
        out.writeByte(1);
        out.writeUTF("abc");
        out.writeByte(8);
        out.writeShort(5);
        out.writeByte(1);
        out.writeUTF("name");
        TranslationStore store = new TranslationStore();
        // Only the String constant makes a string editable, so abc is listed under key 0 and name,
        // a bare Utf8 entry, is not; if the long and double took one slot each, index 5 would be
        // name instead.
        store.data = bytes.toByteArray();
        store.clear(true);
        TranslateTask.readClass(store);
        assertEquals(1, store.originalStrings.size());
        assertEquals("abc", store.originalStrings.get(new Integer(0)));
    }

    @Test
    public void binSkipsControlCharactersAndLengthsPastTheEnd() throws Exception {
        // Header 0, 3, a, 1, b reads as a 3-byte string holding control byte 1, which is skipped;
        // ok follows, and the tail claims 9 bytes where only one remains, so it is skipped too.
        byte[] data = JobsTest.table(new byte[]{0, 3, 'a', 1, 'b'}, "ok");
        byte[] tail = {0, 9, 'x'};
        byte[] all = new byte[data.length + tail.length];
        System.arraycopy(data, 0, all, 0, data.length);
        System.arraycopy(tail, 0, all, data.length, tail.length);
        file("c/r.bin", all);
        open("r.bin", 2);
        // A negative offset is accepted, and the scan still lists ok.
        UiScreens.offsetField.setString("-5");
        press(UiScreens.openCommand);
        waitFor(UiScreens.getEditList());
        assertEquals("ok", rows());
    }

    @Test
    public void shortTableIsRefused() throws Exception {
        // Header 0, 3 promises three strings but only two follow, so the table editor answers with
        // an alert.
        file("c/short.bin", JobsTest.table(new byte[]{0, 3}, "a", "b"));
        open("short.bin", 3);
        choose(new Integer(0));
        Thread.sleep(300);
        assertTrue(current() instanceof Alert);
    }

    @Test
    public void archiveEntriesStoredAndDeflatedAndNoArchive() throws Exception {
        file("c/g_jar", JobsTest.zip());
        // In the archive that zip builds, b.png is stored and a.txt is deflated, so these two
        // calls cover both methods.
        ArchiveReader.extractEntry("file:///c/g_jar", "b.png", "file:///c/out.png");
        ArchiveReader.extractEntry("file:///c/g_jar", "a.txt", "file:///c/out.txt");
        assertArrayEquals(JobsTest.PNG, JobsTest.read(new File(ROOT, "c/out.png")));
        assertEquals("one\ntwo\n", new String(JobsTest.read(new File(ROOT, "c/out.txt"))));
        // A plain text file gives an empty entry list, not an error.
        assertEquals(0, ArchiveReader.listEntries("file:///c/out.txt").length);
    }

    @Test
    public void rewrittenArchiveReadsBackAtLevelsZeroAndNine() throws Exception {
        byte[] content = "d\u1ecbch d\u1ecbch d\u1ecbch".getBytes("UTF-8");
        // Level runs 0 and then 9; the text's UTF-8 bytes outnumber its characters.
        for (int level = 0; level <= 9; level += 9) {
            byte[] zip = ArchiveReader.replaceEntry(JobsTest.zip(), "a.txt", content, level);
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
            StringBuffer names = new StringBuffer();
            // Each entry is read back in order and compared; META-INF/ must stay empty and b.png
            // unchanged.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                names.append(e.getName()).append(' ');
                assertArrayEquals(e.getName(), e.getName().equals("a.txt") ? content
                        : e.getName().equals("b.png") ? JobsTest.PNG : new byte[0], data);
            }
            assertEquals("META-INF/ a.txt b.png ", names.toString());
            // The rewritten archive must also be readable by ArchiveReader itself.
            file("c/r_jar", zip);
            ArchiveReader.extractEntry("file:///c/r_jar", "a.txt", "file:///c/r.txt");
            assertArrayEquals(content, JobsTest.read(new File(ROOT, "c/r.txt")));
        }
    }

    @Test
    public void noBackupWhileBackupIsOff() throws Exception {
        Settings.createBackup = false;
        file("c/nb.txt", "one\n".getBytes());
        open("nb.txt", 1);
        waitFor(UiScreens.getEditList());
        translate(0, "uno");
        press(UiScreens.saveCommand);
        waitFor(UiScreens.getEditList());
        assertEquals("uno\n", new String(JobsTest.read(new File(ROOT, "c/nb.txt"))));
        assertFalse(new File(ROOT, "c/nb.txt.bak").exists());
    }

    @Test
    public void failedSaveShowsAlertAndWritesNothing() throws Exception {
        file("e/f_jar", JobsTest.zip());
        choose(new Integer(0));
        choose("e/");
        choose("f_jar");
        choose("a.txt");
        waitFor(UiScreens.getOpenList());
        choose(new Integer(1));
        waitFor(UiScreens.getEditList());
        translate(0, "uno");
        // The archive is deleted after a.txt has been extracted to f_jar.tmp, so the save has
        // nothing to write back into.
        new File(ROOT, "e/f_jar").delete();
        press(UiScreens.saveCommand);
        Thread.sleep(300);
        assertTrue(current() instanceof Alert);
        // The failed save leaves the extracted text untouched, and dismissing the alert returns to
        // the edit list.
        assertEquals("one\ntwo\n", new String(JobsTest.read(new File(ROOT, "e/f_jar.tmp"))));
        press(Alert.DISMISS_COMMAND);
        assertSame(UiScreens.getEditList(), current());
    }
}
