/*
 * Runs a MIDlet that sends every screen's commands through one listener. The listener picks the
 * next screen from which screen sent the command and which command or list row it was. Screens
 * come lazily from UiScreens. The MIDlet keeps the current screen, the opened archive path, the
 * chosen entry name, the edited row and a TranslationStore of original and translated strings
 * keyed by row index. Translation and saving run on new threads behind the wait form. The static
 * accessors at the end let those tasks and the alert listeners reach this private state.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Becomes the command listener of each screen passed to setDisplayable, so commandAction receives
 * commands from all of those screens; the two exit alerts get their own listeners instead.
 */
public class HighTranslator extends MIDlet implements CommandListener {

    /**
     * True from pauseApp until the end of the next startApp, so only the first start does the
     * display setup.
     */
    private boolean isPaused = false;
    private TranslationStore store = new TranslationStore();
    /**
     * Row of the edit list being edited, and also the key, boxed as an Integer, into the store's
     * originalStrings and translatedStrings maps.
     */
    private int selectedIndex = 0;
    /**
     * Path of the archive chosen in the JAR browser; a chosen entry is extracted beside it as
     * jarPath + ".tmp".
     */
    private String jarPath = "";
    private String selectedFile = "";
    /**
     * Starts as the main list, so the first startApp shows it; afterwards it is the last screen
     * passed to setDisplayable, the only place it is assigned.
     */
    private Displayable displayable = UiScreens.getMainList();

    public void startApp() {
        if (!this.isPaused) {
            // UiScreens.display must be set before any FileBrowser is built, because the browsers
            // are constructed with it.
            UiScreens.display = Display.getDisplay(this);
            setDisplayable(this.displayable);
        }
        this.isPaused = false;
    }

    public void pauseApp() {
        // A null screen only asks to go to the background. `displayable` keeps the current screen
        // for previews, so the next startApp goes on with it.
        System.gc();
        Display.getDisplay(this).setCurrent(null);
        this.isPaused = true;
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Recording, showing and listening happen together. The listener is set on every call because
     * resetScreens makes the getters return new screen objects that have no listener yet.
     */
    public void setDisplayable(Displayable screen) {
        this.displayable = screen;
        Display.getDisplay(this).setCurrent(screen);
        screen.setCommandListener(this);
    }

    /**
     * Dispatches by comparing the source screen by identity with the UiScreens getters. The
     * getters are called on each comparison rather than kept in fields, because resetScreens
     * replaces the cached screens. Main list rows lead, in order, to the JAR browser, the file
     * browser, settings, about and exit.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == UiScreens.getMainList()) {
            if (UiScreens.getMainList().getSelectedIndex() == 0) {
                setDisplayable(UiScreens.getJarBrowser());
                return;
            } else if (UiScreens.getMainList().getSelectedIndex() == 1) {
                // Both are cleared so an earlier archive's path and entry name do not carry over
                // into a plain-file session.
                this.jarPath = "";
                this.selectedFile = "";
                setDisplayable(UiScreens.getFileBrowser());
                return;
            } else if (UiScreens.getMainList().getSelectedIndex() == 2) {
                // The form is refreshed from Settings each time it opens, with choice row 0
                // standing for true and row 1 for false, so it shows the stored values rather than
                // edits left unsaved on a previous visit.
                UiScreens.backupChoice.setSelectedIndex(Settings.createBackup ? 0 : 1, true);
                UiScreens.jarViewChoice.setSelectedIndex(Settings.jarOnly ? 0 : 1, true);
                UiScreens.useSourceChoice.setSelectedIndex(Settings.useSourceText ? 0 : 1, true);
                UiScreens.compressionGauge.setValue(Settings.compressionLevel);
                setDisplayable(UiScreens.getSettingsForm());
                return;
            } else if (UiScreens.getMainList().getSelectedIndex() == 3) {
                setDisplayable(UiScreens.getAboutForm());
                return;
            } else if (UiScreens.getMainList().getSelectedIndex() == 4) {
                UiScreens.resetScreens();
                notifyDestroyed();
                return;
            } else {
                return;
            }
        } else if (displayable == UiScreens.getSettingsForm()) {
            if (command == UiScreens.okCommand) {
                // The choice rows are turned back into booleans with CodecUtil.indexToBoolean, and
                // Settings.save runs before returning to the main list.
                Settings.createBackup = CodecUtil.indexToBoolean(UiScreens.backupChoice
                        .getSelectedIndex());
                Settings.jarOnly = CodecUtil
                        .indexToBoolean(UiScreens.jarViewChoice.getSelectedIndex());
                Settings.useSourceText = CodecUtil.indexToBoolean(UiScreens.useSourceChoice
                        .getSelectedIndex());
                // The gauge range is 0 to 9, so the byte cast keeps the value unchanged.
                Settings.compressionLevel = (byte) UiScreens.compressionGauge.getValue();
                Settings.save();
                setDisplayable(UiScreens.getMainList());
                return;
            } else {
                return;
            }
        } else if (displayable == UiScreens.getAboutForm()) {
            if (command == UiScreens.okCommand) {
                setDisplayable(UiScreens.getMainList());
                return;
            } else {
                return;
            }
        } else if (displayable == UiScreens.getJarBrowser()) {
            if (command == FileBrowser.backCommand) {
                setDisplayable(UiScreens.getMainList());
                return;
            } else if (command == FileBrowser.selectCommand) {
                // The extract list is emptied first so entries from a previously chosen archive do
                // not remain, then filled in ArchiveReader's order.
                this.jarPath = UiScreens.getJarBrowser().getSelectedPath();
                UiScreens.getExtractList().deleteAll();
                String[] entries = ArchiveReader.listEntries(UiScreens.getJarBrowser()
                        .getSelectedPath());
                for (int i = 0; i < entries.length; i++) {
                    UiScreens.getExtractList().append(entries[i], null);
                }
                setDisplayable(UiScreens.getExtractList());
                return;
            } else {
                return;
            }
        } else if (displayable == UiScreens.getFileBrowser()) {
            if (command == FileBrowser.backCommand) {
                setDisplayable(UiScreens.getMainList());
                return;
            } else if (command == FileBrowser.selectCommand) {
                String path = UiScreens.getFileBrowser().getSelectedPath();
                // The suffix test is case-sensitive: "pic.png" is previewed, but "pic.PNG" goes to
                // store.load like any other file.
                if (path.endsWith(".jpg") || path.endsWith(".png")) {
                    // At this point displayable is the file browser, so the preview is scaled to
                    // that screen's width.
                    UiScreens.loadPreview(path, this.displayable.getWidth());
                    setDisplayable(UiScreens.getImageForm());
                    return;
                }
                this.store.load(path);
                setDisplayable(UiScreens.getOpenList());
                return;
            } else {
                return;
            }
        } else if (displayable == UiScreens.getExtractList()) {
            if (command == UiScreens.cancelCommand) {
                UiScreens.resetScreens();
                setDisplayable(UiScreens.getMainList());
                return;
            } else if (command == List.SELECT_COMMAND) {
                // The entry name is the text of the selected row, so rows must hold the exact
                // names ArchiveReader accepts.
                this.selectedFile = UiScreens.getExtractList().getString(
                        UiScreens.getExtractList().getSelectedIndex());
                // The entry is copied to a file beside the archive, for example /e/game.jar to
                // /e/game.jar.tmp. Preview and loading both read that copy, while selectedFile
                // keeps only the entry name.
                ArchiveReader.extractEntry(this.jarPath, this.selectedFile, this.jarPath
                        + ".tmp");
                if (this.selectedFile.endsWith(".png")
                        || this.selectedFile.endsWith(".jpg")) {
                    UiScreens.loadPreview(this.jarPath + ".tmp", this.displayable.getWidth());
                    setDisplayable(UiScreens.getImageForm());
                    return;
                }
                this.store.load(this.jarPath + ".tmp");
                setDisplayable(UiScreens.getOpenList());
                return;
            } else {
                return;
            }
        } else if (displayable == UiScreens.getOpenList()) {
            if (command == UiScreens.cancelCommand) {
                UiScreens.resetScreens();
                setDisplayable(UiScreens.getMainList());
                return;
            } else if (UiScreens.getOpenList().getSelectedIndex() < 2) {
                startTranslation();
                return;
            } else if (command == List.SELECT_COMMAND) {
                switch (UiScreens.getOpenList().getSelectedIndex()) {
                    case 2:
                        setDisplayable(UiScreens.getOffsetForm());
                        return;
                    case 3:
                        setDisplayable(UiScreens.getToolsList());
                        return;
                    case 4:
                        setDisplayable(UiScreens.getLuaBrowser());
                        System.out.println("T!");
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        } else if (displayable == UiScreens.getToolsList()) {
            if (command == UiScreens.cancelCommand) {
                setDisplayable(UiScreens.getOpenList());
                return;
            } else if (command == List.SELECT_COMMAND) {
                // The tools list row becomes the store's toolMode before the worker thread is
                // started.
                this.store.toolMode = (short) UiScreens.getToolsList().getSelectedIndex();
                startTranslation();
                return;
            } else {
                return;
            }
        } else if (displayable == UiScreens.getLuaBrowser()) {
            if (command == FileBrowser.backCommand) {
                setDisplayable(UiScreens.getOpenList());
                return;
            } else if (command == FileBrowser.selectCommand) {
                // luaPath is a static field of TranslationStore, set from the browser before the
                // worker thread starts.
                TranslationStore.luaPath = UiScreens.getLuaBrowser().getSelectedPath();
                startTranslation();
                return;
            } else {
                return;
            }
        } else if (displayable == UiScreens.getOffsetForm()) {
            if (command == UiScreens.openCommand) {
                // The result is not kept. Text outside the short range, for example 40000, or an
                // empty field makes parseShort throw before startTranslation is reached.
                Short.parseShort(UiScreens.offsetField.getString());
                startTranslation();
                return;
            } else {
                return;
            }
        } else if (displayable == UiScreens.getEditList()) {
            if (command == List.SELECT_COMMAND) {
                // The list row is used directly as the map key, so edit list rows must stay in the
                // same order as the store's indexes.
                this.selectedIndex = UiScreens.getEditList().getSelectedIndex();
                UiScreens.originalText.setText((String) this.store.originalStrings.get(new Integer(this.selectedIndex)));
                // The field is filled with the saved translation if there is one, else with the
                // original when Settings.useSourceText is on, else left empty.
                if (this.store.translatedStrings.get(new Integer(this.selectedIndex)) != null) {
                    UiScreens.editField
                            .setString((String) this.store.translatedStrings
                                    .get(new Integer(this.selectedIndex)));
                } else if (Settings.useSourceText) {
                    UiScreens.editField
                            .setString((String) this.store.originalStrings
                                    .get(new Integer(this.selectedIndex)));
                } else {
                    UiScreens.editField.setString("");
                }
                setDisplayable(UiScreens.getEditForm());
                return;
            } else if (command == UiScreens.saveCommand) {
                startSave(0);
                return;
            } else if (command == UiScreens.saveExitCommand) {
                showSaveExit();
                return;
            } else if (command == UiScreens.exitCommand) {
                showExit();
                return;
            } else {
                return;
            }
        } else if (displayable == UiScreens.getEditForm()) {
            if (command == UiScreens.okCommand) {
                // An empty field never overwrites anything, so clearing the text and pressing OK
                // keeps the previous translation. Otherwise both the map and the list row label
                // take the new text.
                if (!"".equals(UiScreens.editField.getString())) {
                    this.store.translatedStrings.put(new Integer(this.selectedIndex), UiScreens.editField.getString());
                    UiScreens.getEditList().set(this.selectedIndex, UiScreens.editField.getString(), null);
                }
                setDisplayable(UiScreens.getEditList());
                return;
            } else if (command == UiScreens.translateTextCommand) {
                setDisplayable(UiScreens.getTranslateForm());
                return;
            } else if (command == UiScreens.enterTextCommand) {
                // The original text is copied into the edit field and the form stays on screen.
                UiScreens.editField.setString(UiScreens.originalText.getText());
                return;
            } else {
                return;
            }
        } else if (displayable == UiScreens.getTranslateForm()) {
            if (command == UiScreens.translateCommand) {
                // Engine row 0 uses MicrosoftTranslator and any other row uses TranslationHelper.
                // Each language choice indexes its own code array, for example row 1 in both gives
                // source ru and target en.
                if (UiScreens.engineChoice.getSelectedIndex() == 0) {
                    UiScreens.editField.setString(MicrosoftTranslator.translate(
                            UiScreens.originalText.getText(),
                            UiScreens.sourceLanguageCodes[UiScreens.sourceLangChoice.getSelectedIndex()],
                            UiScreens.targetLanguageCodes[UiScreens.targetLangChoice.getSelectedIndex()]));
                } else {
                    UiScreens.editField.setString(TranslationHelper.translate(UiScreens.originalText.getText(),
                            UiScreens.sourceLanguageCodes[UiScreens.sourceLangChoice.getSelectedIndex()],
                            UiScreens.targetLanguageCodes[UiScreens.targetLangChoice.getSelectedIndex()]));
                }
                setDisplayable(UiScreens.getEditForm());
                return;
            } else if (command == UiScreens.cancelCommand) {
                setDisplayable(UiScreens.getEditForm());
                return;
            } else {
                return;
            }
        } else if (displayable == UiScreens.getImageForm()) {
            if (command == UiScreens.cancelCommand) {
                setDisplayable(UiScreens.getMainList());
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    private void startTranslation() {
        // The wait form is shown before TranslateTask starts on its own thread, so the listener
        // returns at once instead of blocking the UI while the task runs.
        setDisplayable(UiScreens.getWaitForm());
        new Thread(new TranslateTask(this)).start();
    }

    /**
     * Works like startTranslation but with TranslateModeTask; the save command passes mode 0 and
     * startSaveAndExit passes 2.
     */
    private void startSave(int mode) {
        setDisplayable(UiScreens.getWaitForm());
        new Thread(new TranslateModeTask(this, mode)).start();
    }

    /**
     * The alert is shown through Display directly, not setDisplayable, so displayable still names
     * the edit list while the alert is up. SaveExitListener, not this class, receives its
     * commands.
     */
    public void showSaveExit() {
        Alert exitAlert = new Alert("Thoa\u0301t", "L\u01B0u v\u00E0 tho\u00E1t?", null, null);
        // Alert.FOREVER keeps the alert until a command is chosen and the listener handles it.
        exitAlert.setTimeout(Alert.FOREVER);
        exitAlert.addCommand(new Command("\u0110\u00F4\u0300ng y\u0301", Command.OK, 1));
        exitAlert.addCommand(new Command("Kh\u00F4ng", Command.CANCEL, 1));
        exitAlert.setCommandListener(new SaveExitListener(this));
        Display.getDisplay(this).setCurrent(exitAlert);
    }

    /**
     * Same pattern as showSaveExit, with ExitListener handling the OK and cancel commands.
     */
    public void showExit() {
        Alert exitAlert = new Alert("Thoa\u0301t", "\u0110\u00F3ng, kh\u00F4ng mu\u00F4\u0301n l\u01B0u la\u0323i?", null, null);
        exitAlert.setTimeout(Alert.FOREVER);
        exitAlert.addCommand(new Command("\u0110\u00F4\u0300ng y\u0301", Command.OK, 1));
        exitAlert.addCommand(new Command("Kh\u00F4ng", Command.CANCEL, 1));
        exitAlert.setCommandListener(new ExitListener(this));
        Display.getDisplay(this).setCurrent(exitAlert);
    }

    // Accessors used by the worker tasks and alert listeners.
    static TranslationStore getStore(HighTranslator instance) {
        // Gives the task or listener the MIDlet's own store, the same object that commandAction
        // fills and reads.
        return instance.store;
    }

    static String getJarPath(HighTranslator instance) {
        // Empty after a plain file is opened from the main list; otherwise the archive chosen in
        // the JAR browser.
        return instance.jarPath;
    }

    static String getSelectedFile(HighTranslator instance) {
        return instance.selectedFile;
    }

    /**
     * Starts the save worker with mode 2 behind the wait form; the type argument is not read.
     */
    static void startSaveAndExit(HighTranslator instance, int type) {
        instance.startSave(2);
    }

    /**
     * Puts the edited row back to 0 and returns that new value.
     */
    static int resetSelectedIndex(HighTranslator instance, int index) {
        instance.selectedIndex = 0;
        return 0;
    }

}
