/*
 * Builds and caches the MIDlet's screens in static fields, creating each on its first get and
 * returning the same object afterwards, so callers can compare screens by identity. Shared items
 * such as text fields, choice groups, the gauge and commands are created once when the class
 * loads, and forms append them. resetScreens drops most cached screens and detaches shared items,
 * so the next get builds fresh screens. The class also decodes, scales and shows image previews on
 * the image form.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class UiScreens {

    private static List mainList = null;
    private static List openList = null;
    private static List editList = null;
    private static List toolsList = null;
    private static List extractList = null;
    private static FileBrowser luaBrowser = null;
    private static FileBrowser jarBrowser = null;
    private static FileBrowser fileBrowser = null;
    private static Form waitForm = null;
    private static Form offsetForm = null;
    private static Form editForm = null;
    private static Form translateForm = null;
    private static Form settingsForm = null;
    private static Form aboutForm = null;
    private static Form imageForm;
    /**
     * Numeric field of at most 10 characters, starting at "0"; the MIDlet parses it when
     * openCommand fires on the offset form.
     */
    public static TextField offsetField = new TextField("OffString:\n", "0", 10, TextField.NUMERIC);
    public static StringItem originalText = new StringItem("V\u0103n b\u1ea3n g\u00f4\u0301c", "");
    public static TextField editField = new TextField("V\u0103n b\u1ea3n c\u00e2\u0300n d\u1ecbch", "", 1024, TextField.ANY);
    /**
     * These four commands share type CANCEL, and the others use ITEM; the MIDlet tells them apart
     * by object identity, not by type or label.
     */
    public static final Command openCommand = new Command("M\u01a1\u0309", Command.CANCEL, 1);
    public static final Command cancelCommand = new Command("H\u1ee7y", Command.CANCEL, 1);
    public static final Command okCommand = new Command("Ok", Command.CANCEL, 1);
    public static final Command translateCommand = new Command("D\u1ecbch", Command.CANCEL, 1);
    public static final Command translateTextCommand = new Command("Di\u0323ch v\u0103n ba\u0309n", Command.ITEM, 1);
    public static final Command enterTextCommand = new Command("Nh\u00e2\u0323p v\u0103n ba\u0309n g\u00f4\u0301c", Command.ITEM, 2);
    public static final Command saveCommand = new Command("L\u01b0u", Command.ITEM, 1);
    public static final Command saveExitCommand = new Command("L\u01b0u va\u0300 thoa\u0301t", Command.ITEM, 2);
    public static final Command exitCommand = new Command("Thoa\u0301t", Command.ITEM, 3);
    /**
     * Row 0 selects MicrosoftTranslator in the MIDlet; any other row selects TranslationHelper.
     */
    public static ChoiceGroup engineChoice = new ChoiceGroup("Di\u0323ch:", Choice.POPUP, new String[]{"Microsoft Di\u0323ch", "Google Di\u0323ch"}, null);
    public static ChoiceGroup sourceLangChoice = new ChoiceGroup("Ng\u00f4n ng\u1eef g\u00f4\u0301c:", Choice.POPUP, LanguageLists.sourceLanguageNames, null);
    public static ChoiceGroup targetLangChoice = new ChoiceGroup("Ng\u00f4n ng\u1eef m\u1edbi:", Choice.POPUP, LanguageLists.targetLanguageNames, null);
    /**
     * For all three yes/no choices, row 0 stands for true and row 1 for false, matching the
     * MIDlet's mapping to and from Settings.
     */
    public static ChoiceGroup backupChoice = new ChoiceGroup("T\u1ea1o sao l\u01b0u", Choice.POPUP, new String[]{"\u0110\u00F4\u0300ng y\u0301", "Kh\u00F4ng"}, null);
    public static ChoiceGroup jarViewChoice = new ChoiceGroup("Ch\u1ec9 hi\u1ec3n th\u1ecb JAR", Choice.POPUP, new String[]{"\u0110\u00F4\u0300ng y\u0301", "Kh\u00F4ng"}, null);
    public static ChoiceGroup useSourceChoice = new ChoiceGroup("S\u1eed d\u1ee5ng v\u0103n b\u1ea3n g\u00f4\u0301c", Choice.POPUP, new String[]{"\u0110\u00F4\u0300ng y\u0301", "Kh\u00F4ng"}, null);
    /**
     * Interactive gauge with range 0 to 9, starting at 6; its value is saved as
     * Settings.compressionLevel.
     */
    public static Gauge compressionGauge = new Gauge("M\u1ee9c \u0111\u1ed9 n\u00e9n:", true, 9, 6);
    /**
     * One ImageItem serves every preview; it starts as a 1x1 placeholder and loadPreview swaps its
     * image.
     */
    private static ImageItem previewImage = new ImageItem("", Image.createImage(1, 1), Item.LAYOUT_CENTER, "");
    /**
     * Each array is indexed by the selected row of its own language choice; row 3 gives source en
     * and target zh. A selected row above 5 would throw ArrayIndexOutOfBoundsException.
     */
    public static final String[] sourceLanguageCodes = {"en", "ru", "zh", "en", "ru", "zh"};
    public static final String[] targetLanguageCodes = {"vi", "en", "ru", "zh", "ru", "en"};
    /**
     * Set by the MIDlet in startApp; the file browsers are constructed with it, so it must be set
     * before their first get.
     */
    public static Display display;

    public static List getMainList() {
        if (mainList == null) {
            mainList = new List("HighTranslator 1.0", List.IMPLICIT);
            Image[] imgs = new Image[5];
            // An IOException leaves the failing icon and all later ones null, and those rows are
            // appended with no image.
            try {
                imgs[0] = Image.createImage("/img/file_jar.png");
                imgs[1] = Image.createImage("/img/mopen.png");
                imgs[2] = Image.createImage("/img/mconfig.png");
                imgs[3] = Image.createImage("/img/mhelp.png");
                imgs[4] = Image.createImage("/img/mexit.png");
            } catch (IOException e) {
            }
            mainList.append("M\u1edf file JAR (*_jar)", imgs[0]);
            mainList.append("M\u01a1\u0309 File", imgs[1]);
            mainList.append("C\u00e0i \u0111\u1eb7t", imgs[2]);
            mainList.append("Th\u00f4ng tin", imgs[3]);
            mainList.append("Thoa\u0301t", imgs[4]);
            mainList.setSelectedFlags(new boolean[]{false, false, false, false, false});
        }
        return mainList;
    }

    public static List getOpenList() {
        if (openList == null) {
            openList = new List("M\u1edf...", List.IMPLICIT);
            // Row order is fixed by the MIDlet's listener: rows 0 and 1 start translation at once,
            // while rows 2, 3 and 4 open the offset form, the tools list and the .lua browser.
            openList.append("Class Editor", null);
            openList.append("V\u0103n b\u1ea3n", null);
            openList.append("Bin Editor", null);
            openList.append("Ch\u01b0\u0301c n\u0103ng kha\u0301c", null);
            openList.append("L\u00e2\u0323p tri\u0300nh MobiBasic *.lua", null);
            openList.addCommand(cancelCommand);
        }
        return openList;
    }

    public static List getToolsList() {
        if (toolsList == null) {
            toolsList = new List("Ch\u01b0\u0301c n\u0103ng kha\u0301c", List.IMPLICIT);
            // The only row is index 0, and that index becomes the store's toolMode.
            toolsList.append("Vh Digital Chocolate", null);
            toolsList.addCommand(cancelCommand);
        }
        return toolsList;
    }

    public static List getExtractList() {
        if (extractList == null) {
            extractList = new List("Gi\u1ea3i n\u00e9n v\u00e0 m\u1edf...", List.IMPLICIT);
            // Created empty; the MIDlet refills it with ArchiveReader's entry names each time an
            // archive is chosen.
            extractList.addCommand(cancelCommand);
        }
        return extractList;
    }

    public static List getEditList() {
        if (editList == null) {
            // The MIDlet uses row positions of this list as keys into the store's string maps.
            editList = new List("Bi\u00ean t\u1eadp", List.IMPLICIT);
            editList.addCommand(saveCommand);
            editList.addCommand(saveExitCommand);
            editList.addCommand(exitCommand);
        }
        return editList;
    }

    public static Form getSettingsForm() {
        if (settingsForm == null) {
            settingsForm = new Form("C\u00e0i \u0111\u1eb7t");
            settingsForm.append(backupChoice);
            settingsForm.append(useSourceChoice);
            settingsForm.append(jarViewChoice);
            settingsForm.append(compressionGauge);
            settingsForm.addCommand(okCommand);
        }
        return settingsForm;
    }

    public static Form getAboutForm() {
        if (aboutForm == null) {
            aboutForm = new Form("Gi\u1edbi thi\u1ec7u");
            aboutForm.append("Phi\u00ean b\u1ea3n: 1.0\n");
            aboutForm.append("Vi\u00ea\u0323t ho\u0301a: Tran Binh\n");
            aboutForm.append("translator.example\n");
            aboutForm.append("contact@translator.example\n\n");
            aboutForm.append("\n");
            aboutForm.append("\nTh\u00f4ng tin:\n");
            aboutForm.append("- Di\u0323ch *.class\n- Di\u0323ch *.bin\n- Di\u0323ch v\u0103n ba\u0309n tr\u01b0\u0323c tuy\u00ea\u0301n\n");
            aboutForm.append("\n- M\u01a1\u0309 t\u00e2\u0323p tin ne\u0301n\n- M\u00f4\u0323t s\u00f4\u0301 do\u0300ng ma\u0301y (nokia) kh\u00f4ng th\u00ea\u0309 s\u01b0\u0309a tr\u01b0\u0323c ti\u00ea\u0301p t\u00e2\u0323p tin trong file ne\u0301n n\u00ean se\u0303 g\u0103\u0323p l\u00f4\u0303i khi l\u01b0u la\u0323i");
            aboutForm.append("- H\u00f4\u0303 tr\u01a1\u0323 vi\u00ea\u0323t ho\u0301a game ha\u0303ng Digital Chocolate\n- H\u00f4\u0303 tr\u01a1\u0323 \u0111o\u0323c *.lua (Ng\u00f4n ng\u01b0\u0303 l\u00e2\u0323p tri\u0300nh MobiBasic)");
            aboutForm.append("Ca\u0309m \u01a1n ba\u0323n \u0111a\u0303 s\u01b0\u0309 du\u0323ng ch\u01b0\u01a1ng tri\u0300nh na\u0300y ^^\n\n");
            aboutForm.addCommand(okCommand);
        }
        return aboutForm;
    }

    public static Form getOffsetForm() {
        if (offsetForm == null) {
            offsetForm = new Form("OffString:");
            offsetForm.append(offsetField);
            offsetForm.append("OffString - Gi\u01a1\u0301i ha\u0323n do\u0300ng ng\u00f4n ng\u01b0\u0303 ba\u0323n mu\u00f4\u0301n hi\u00ea\u0309n thi\u0323 ra ma\u0300n hi\u0300nh");
            offsetForm.addCommand(openCommand);
        }
        return offsetForm;
    }

    public static Form getEditForm() {
        if (editForm == null) {
            editForm = new Form("Bi\u00ean t\u1eadp");
            editForm.append(originalText);
            editForm.append(editField);
            editForm.addCommand(okCommand);
            editForm.addCommand(translateTextCommand);
            editForm.addCommand(enterTextCommand);
        }
        return editForm;
    }

    public static Form getTranslateForm() {
        if (translateForm == null) {
            translateForm = new Form("Di\u0323ch v\u0103n ba\u0309n");
            translateForm.append(engineChoice);
            translateForm.append(sourceLangChoice);
            translateForm.append(targetLangChoice);
            translateForm.addCommand(translateCommand);
            translateForm.addCommand(cancelCommand);
        }
        return translateForm;
    }

    public static Form getWaitForm() {
        if (waitForm == null) {
            waitForm = new Form("");
            try {
                // If the image fails to load, the form shows only its text line.
                waitForm.append(new ImageItem("", Image.createImage("/img/wait.png"),
                        Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER, ""));
            } catch (IOException e) {
            }
            waitForm.append("Xin ch\u1edd...");
        }
        return waitForm;
    }

    public static FileBrowser getJarBrowser() {
        if (jarBrowser == null) {
            jarBrowser = new FileBrowser(display);
            jarBrowser.setTitle("\u0110ang m\u01a1\u0309 JAR...");
            jarBrowser.addCommand(FileBrowser.selectCommand);
        }
        // The filter is reapplied on every get, not only at creation, so a changed
        // Settings.jarOnly takes effect the next time the browser opens.
        if (Settings.jarOnly) {
            jarBrowser.setFilter("_jar");
        } else {
            jarBrowser.setFilter("");
        }
        return jarBrowser;
    }

    public static FileBrowser getFileBrowser() {
        if (fileBrowser == null) {
            fileBrowser = new FileBrowser(display);
            fileBrowser.setTitle("M\u01a1\u0309 File...");
            // Unlike the JAR browser, this filter is set once at creation.
            fileBrowser.setFilter("");
            fileBrowser.addCommand(FileBrowser.selectCommand);
        }
        return fileBrowser;
    }

    public static FileBrowser getLuaBrowser() {
        if (luaBrowser == null) {
            luaBrowser = new FileBrowser(display);
            luaBrowser.setTitle("L\u00e2\u0323p tri\u0300nh MobiBasic *.lua");
            luaBrowser.addCommand(FileBrowser.selectCommand);
            // The .lua filter is set only at creation; this browser is never dropped by
            // resetScreens.
            luaBrowser.setFilter(".lua");
        }
        return luaBrowser;
    }

    public static Form getImageForm() {
        if (imageForm == null) {
            imageForm = new Form("Xem a\u0309nh");
            imageForm.append(previewImage);
            imageForm.addCommand(cancelCommand);
        }
        return imageForm;
    }

    // Loads an image file and scales it to the given width (nearest-neighbour).
    public static void loadPreview(String fileName, int screenWidth) {
        Image img = null;
        FileConnection fc = null;
        InputStream is = null;
        try {
            fc = (FileConnection) Connector.open(fileName, Connector.READ);
            is = fc.openInputStream();
            img = Image.createImage(is);
            // The full source image is copied to an int array first, so source and scaled pixels
            // are both in memory during scaling.
            int rgbData[] = new int[img.getWidth() * img.getHeight()];
            int nw = screenWidth;
            int w = img.getWidth();
            int h = img.getHeight();
            // Integer division truncates, for example 100*333/500 gives 66.
            int nh = nw * h / w;
            img.getRGB(rgbData, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            int[] buffer = new int[nw * nh];
            int ptr = 0;
            int yIdx = 0;
            for (int y = 0; y < nh; y++) {
                yIdx = (y * h) / nh;
                for (int x = 0; x < nw; x++) {
                    buffer[ptr++] = rgbData[(yIdx * w) + (x * w) / nw];
                }
            }
            // Passing true keeps the alpha channel that getRGB returned.
            img = Image.createRGBImage(buffer, nw, nh, true);
            System.gc();
        } catch (IOException ex) {
            img = Image.createImage(1, 1);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e) {
            }
        }
        // Set after the finally block, so even the fallback image replaces the previous preview.
        previewImage.setImage(img);
    }

    /**
     * Most cached screens are dropped to free memory and are rebuilt on the next get. Settings,
     * about, lua browser and image screens are kept, as are the shared items, so field contents
     * survive a reset. An item belongs to one form at a time, so the dropped offset, edit and
     * translate forms first let go of the shared items that the new forms append.
     */
    public static void resetScreens() {
        if (offsetForm != null) {
            offsetForm.deleteAll();
        }
        if (editForm != null) {
            editForm.deleteAll();
        }
        if (translateForm != null) {
            translateForm.deleteAll();
        }
        // The main list is rebuilt too, so the MIDlet must compare against getMainList() afresh
        // rather than a saved reference.
        mainList = null;
        openList = null;
        editList = null;
        toolsList = null;
        extractList = null;
        jarBrowser = null;
        fileBrowser = null;
        offsetForm = null;
        waitForm = null;
        editForm = null;
        translateForm = null;
        System.gc();
    }
}
