/**
 * Saves the translations into the file that the editor read, and into its archive when it was
 * extracted from one. Mode 0 then shows the edit list again; mode 2 shows the main list.
 */
public class TranslateModeTask implements Runnable {

    private final HighTranslator midlet;
    private final int mode;

    public TranslateModeTask(HighTranslator midlet, int mode) {
        this.midlet = midlet;
        this.mode = mode;
    }

    public void run() {
        TranslationStore store = HighTranslator.getStore(this.midlet);
        String jarPath = HighTranslator.getJarPath(this.midlet);
        try {
            byte[] saved = store.build();
            if (jarPath.length() > 0 && store.url.equals(jarPath + ".tmp")) {
                byte[] zip = TranslationStore.readFile(jarPath);
                byte[] rebuilt = ArchiveReader.replaceEntry(zip, HighTranslator.getSelectedFile(this.midlet),
                        saved, Settings.compressionLevel);
                // The archive's bytes are in hand already, so the backup does not read it again.
                if (Settings.createBackup) {
                    TranslationStore.writeFile(jarPath + ".bak", zip);
                }
                TranslationStore.writeFile(jarPath, rebuilt);
            } else if (Settings.createBackup) {
                TranslationStore.writeFile(store.url + ".bak", TranslationStore.readFile(store.url));
            }
            TranslationStore.writeFile(store.url, saved);
        } catch (Exception e) {
            TranslateTask.showAlert("L\u01b0u kh\u00f4ng \u0111\u01b0\u1ee3c: " + e,
                    UiScreens.getEditList());
            return;
        }
        if (this.mode == 2) {
            UiScreens.resetScreens();
            this.midlet.setDisplayable(UiScreens.getMainList());
        } else {
            this.midlet.setDisplayable(UiScreens.getEditList());
        }
    }
}
