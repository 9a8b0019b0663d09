/*
 * Finds a ZIP archive's end record, walks its central directory for each entry's record offset,
 * and from there reads names, finds local headers and pulls out stored or deflated data.
 * listEntries and extractEntry first load a whole archive file into memory through
 * TranslationStore.readFile. replaceEntry rebuilds an in-memory archive: for each entry a fresh
 * local header and its data, then the collected central records, then an updated copy of the end
 * record. Multi-byte fields are read and written little-endian by u16/u32 and put16/put32, and the
 * CRC table is a static shared by every call and filled on the first one.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

/**
 * Reads and writes ZIP archives (game JARs) through their central directory. Entries are stored
 * (method 0) or deflated (method 8); jzlib does the inflating and deflating.
 */
public final class ArchiveReader {

    private static final int CENTRAL = 0x02014b50;
    private static final int END = 0x06054b50;
    private static final int LOCAL = 0x04034b50;
    private static int[] crcTable;

    /**
     * The names of the archive's file entries in archive order; empty when it cannot be read or
     * is no ZIP.
     */
    public static String[] listEntries(String url) {
        try {
            byte[] zip = TranslationStore.readFile(url);
            int[] records = centralRecords(zip);
            String[] names = new String[records.length];
            int count = 0;
            for (int i = 0; i < records.length; i++) {
                String name = entryName(zip, records[i]);
                // A name ending in '/' is a directory entry, so for "a/" and "a/b.txt" only
                // "a/b.txt" is kept.
                if (!name.endsWith("/")) {
                    names[count++] = name;
                }
            }
            String[] result = new String[count];
            System.arraycopy(names, 0, result, 0, count);
            return result;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Writes the bytes of the entry to outUrl, which is created or overwritten.
     */
    public static void extractEntry(String archiveUrl, String entryName, String outUrl) {
        try {
            byte[] zip = TranslationStore.readFile(archiveUrl);
            int[] records = centralRecords(zip);
            for (int i = 0; i < records.length; i++) {
                // The first record with an equal name wins; with no match nothing is written.
                if (entryName(zip, records[i]).equals(entryName)) {
                    TranslationStore.writeFile(outUrl, entryData(zip, records[i]));
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the archive again with entry name holding content, deflated at level (0 stores).
     * Every other entry keeps its bytes; data descriptors are folded into the headers.
     */
    static byte[] replaceEntry(byte[] zip, String name, byte[] content, int level) throws IOException {
        int[] records = centralRecords(zip);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream central = new ByteArrayOutputStream();
        for (int i = 0; i < records.length; i++) {
            int c = records[i];
            int nameLength = u16(zip, c + 28);
            // A central record is 46 fixed bytes plus name, extra field and comment, whose lengths
            // stand at 28, 30 and 32.
            int recordLength = 46 + nameLength + u16(zip, c + 30) + u16(zip, c + 32);
            byte[] record = new byte[recordLength];
            System.arraycopy(zip, c, record, 0, recordLength);
            byte[] data;
            if (entryName(zip, c).equals(name)) {
                data = level == 0 ? content : deflate(content, level);
                put16(record, 10, level == 0 ? 0 : 8);
                put32(record, 16, crc32(content));
                put32(record, 24, content.length);
            } else {
                int start = dataStart(zip, c);
                // Other entries keep their compressed bytes (size at 20), and their method and CRC
                // stay in the copied record.
                data = new byte[u32(zip, c + 20)];
                System.arraycopy(zip, start, data, 0, data.length);
            }
            // Bit 3 says sizes and CRC follow the data; it is cleared because they are now written
            // into both headers.
            put16(record, 8, u16(record, 8) & ~8);
            put32(record, 20, data.length);
            // The local header of this entry starts where the output currently ends, so the offset
            // is taken before anything is written.
            put32(record, 42, out.size());
            byte[] local = new byte[30];
            put32(local, 0, LOCAL);
            // Version needed, flags, method, time, date, CRC-32, sizes and name length as in
            // the central record; the local extra field is dropped.
            System.arraycopy(record, 6, local, 4, 24);
            out.write(local);
            out.write(record, 46, nameLength);
            out.write(data);
            central.write(record);
        }
        int centralOffset = out.size();
        central.writeTo(out);
        int end = endRecord(zip);
        byte[] endRecord = new byte[zip.length - end];
        System.arraycopy(zip, end, endRecord, 0, endRecord.length);
        put16(endRecord, 8, records.length);
        put16(endRecord, 10, records.length);
        put32(endRecord, 12, central.size());
        put32(endRecord, 16, centralOffset);
        out.write(endRecord);
        return out.toByteArray();
    }

    private static int endRecord(byte[] zip) throws IOException {
        // Searching backward from the last place a 22-byte end record fits finds the last
        // signature first, so a trailing archive comment is skipped.
        for (int p = zip.length - 22; p >= 0; p--) {
            if (u32(zip, p) == END) {
                return p;
            }
        }
        throw new IOException("no ZIP archive");
    }

    /**
     * The offsets of the central directory records, in archive order.
     */
    private static int[] centralRecords(byte[] zip) throws IOException {
        int end = endRecord(zip);
        // The total entry count and the central directory offset come from the end record.
        int[] records = new int[u16(zip, end + 10)];
        int p = u32(zip, end + 16);
        for (int i = 0; i < records.length; i++) {
            if (u32(zip, p) != CENTRAL) {
                throw new IOException("bad central directory");
            }
            records[i] = p;
            p += 46 + u16(zip, p + 28) + u16(zip, p + 30) + u16(zip, p + 32);
        }
        return records;
    }

    private static String entryName(byte[] zip, int record) throws IOException {
        return new String(zip, record + 46, u16(zip, record + 28), "UTF-8");
    }

    private static int dataStart(byte[] zip, int record) {
        int local = u32(zip, record + 42);
        // The local header's own name and extra lengths are used, because its extra field may
        // differ in length from the central one.
        return local + 30 + u16(zip, local + 26) + u16(zip, local + 28);
    }

    private static byte[] entryData(byte[] zip, int record) throws IOException {
        byte[] data = new byte[u32(zip, record + 24)];
        int start = dataStart(zip, record);
        if (u16(zip, record + 10) == 0) {
            System.arraycopy(zip, start, data, 0, data.length);
            return data;
        }
        ZStream z = new ZStream();
        // With nowrap set jzlib reads raw deflate data without a zlib header, which is how ZIP
        // stores it.
        z.inflateInit(true);
        z.next_in = zip;
        z.next_in_index = start;
        z.avail_in = u32(zip, record + 20);
        z.next_out = data;
        z.avail_out = data.length;
        int status;
        do {
            status = z.inflate(JZlib.Z_NO_FLUSH);
        } while (status == JZlib.Z_OK && z.avail_out > 0);
        z.inflateEnd();
        if (z.avail_out > 0) {
            throw new IOException("inflate: " + z.msg);
        }
        return data;
    }

    private static byte[] deflate(byte[] content, int level) throws IOException {
        ZStream z = new ZStream();
        z.deflateInit(level, true);
        z.next_in = content;
        z.avail_in = content.length;
        // The buffer leaves room for incompressible input: 1000 bytes get 1000 + 10 + 64 = 1074.
        z.next_out = new byte[content.length + content.length / 100 + 64];
        z.avail_out = z.next_out.length;
        // A single Z_FINISH call must finish the stream; anything but Z_STREAM_END is an error.
        int status = z.deflate(JZlib.Z_FINISH);
        z.deflateEnd();
        if (status != JZlib.Z_STREAM_END) {
            throw new IOException("deflate: " + z.msg);
        }
        byte[] data = new byte[(int) z.total_out];
        System.arraycopy(z.next_out, 0, data, 0, data.length);
        return data;
    }

    private static int crc32(byte[] data) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    // This is the reflected CRC-32 polynomial that ZIP uses.
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < data.length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
        // Starting at all ones and complementing at the end gives standard CRC-32; empty data
        // yields 0.
        return ~crc;
    }

    private static int u16(byte[] b, int p) {
        // Bytes 0x34, 0x12 give 0x1234.
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
    }

    private static int u32(byte[] b, int p) {
        // The result is an int, so a value with its top bit set comes out negative.
        return u16(b, p) | u16(b, p + 2) << 16;
    }

    private static void put16(byte[] b, int p, int v) {
        b[p] = (byte) v;
        b[p + 1] = (byte) (v >> 8);
    }

    private static void put32(byte[] b, int p, int v) {
        put16(b, p, v);
        put16(b, p + 2, v >> 16);
    }
}
