import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The stored settings. They are read from the record store when the class is first used; with
 * nothing stored they match the first state of the settings form's controls.
 */
public final class Settings {

    public static boolean createBackup = true;
    public static boolean jarOnly = true;
    public static boolean useSourceText = true;
    public static byte compressionLevel = 6;
    private static final String STORE_NAME = "settings";

    static {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            createBackup = data[0] != 0;
            jarOnly = data[1] != 0;
            useSourceText = data[2] != 0;
            compressionLevel = data[3];
        } catch (RecordStoreException e) {
            // Nothing stored yet, so the defaults above stand.
        }
    }

    /**
     * Writes the four values as one record: three yes/no bytes and the compression level.
     */
    public static void save() {
        byte[] data = {(byte) (createBackup ? 1 : 0), (byte) (jarOnly ? 1 : 0),
                (byte) (useSourceText ? 1 : 0), compressionLevel};
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
