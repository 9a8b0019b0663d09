import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;

/**
 * Starts HighTranslator in MicroEmulator once, with the phone's roots in a new folder, and
 * presses commands on the current screen through the listener MicroEmulator would call.
 */
class Phone {

    static final File ROOT;
    static HighTranslator midlet;
    /** The translation stand-in of stubs/, which the phone reaches as its HTTP proxy. */
    static Process STAND_IN;

    static {
        try {
            File home = File.createTempFile("phone", "");
            home.delete();
            ROOT = new File(home, ".microemulator/filesystem");
            new File(ROOT, "c").mkdirs();
            new File(ROOT, "e").mkdirs();
            System.setProperty("user.home", home.getPath());
            System.setProperty("java.awt.headless", "true");
            java.net.ServerSocket socket = new java.net.ServerSocket(0);
            String port = String.valueOf(socket.getLocalPort());
            socket.close();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            STAND_IN = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/TranslationStandIn.java", port).start();
            STAND_IN.getInputStream().read();
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--impl",
                    "org.microemu.cldc.file.FileSystem", "HighTranslator"});
            midlet = (HighTranslator) MIDletBridge.getCurrentMIDlet();
            waitFor(UiScreens.getMainList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses command on the current screen on MicroEmulator's event thread, as a key would. */
    static void press(final Command command) throws Exception {
        final Displayable screen = current();
        final Exception[] thrown = new Exception[1];
        settle(new Runnable() {
            public void run() {
                try {
                    Method getter = Displayable.class.getDeclaredMethod("getCommandListener");
                    getter.setAccessible(true);
                    ((CommandListener) getter.invoke(screen)).commandAction(command, screen);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    thrown[0] = (Exception) e.getCause();
                } catch (Exception e) {
                    thrown[0] = e;
                }
            }
        });
        settle(null);
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    /** Runs task on the event thread after what is queued there, and waits for it. */
    static void settle(final Runnable task) throws InterruptedException {
        final Object done = new Object();
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    if (task != null) {
                        task.run();
                    }
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(5000);
        }
    }

    /** Selects the row of the current list that reads name (or row index) and presses SELECT. */
    static void choose(Object row) throws Exception {
        List list = (List) current();
        int index = row instanceof Integer ? ((Integer) row).intValue() : -1;
        for (int i = 0; index < 0 && i < list.size(); i++) {
            index = list.getString(i).equals(row) ? i : -1;
        }
        list.setSelectedIndex(index, true);
        press(List.SELECT_COMMAND);
    }

    static void waitFor(Displayable screen) throws InterruptedException {
        for (int i = 0; i < 100 && current() != screen; i++) {
            Thread.sleep(50);
        }
        if (current() != screen) {
            throw new AssertionError("shown: " + current() + ", wanted " + screen);
        }
    }

    static File file(String path, byte[] data) throws Exception {
        File f = new File(ROOT, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** From the main list, opens path (below c/) in the file browser and picks the editor row. */
    static void open(String path, int editor) throws Exception {
        resetToMain();
        choose(new Integer(1));
        choose("c/");
        for (int i; (i = path.indexOf('/')) > 0; path = path.substring(i + 1)) {
            choose(path.substring(0, i + 1));
        }
        choose(path);
        waitFor(UiScreens.getOpenList());
        if (editor >= 0) {
            choose(new Integer(editor));
        }
    }

    /** The rows of the current list. */
    static String rows() {
        List list = (List) current();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "" : "|").append(list.getString(i));
        }
        return sb.toString();
    }

    /** Edits row i of the edit list to text. */
    static void translate(int i, String text) throws Exception {
        choose(new Integer(i));
        UiScreens.editField.setString(text);
        press(UiScreens.okCommand);
    }

    static void resetToMain() throws Exception {
        UiScreens.resetScreens();
        midlet.setDisplayable(UiScreens.getMainList());
        settle(null);
    }
}
