import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the resource archives that Game.RM_Synchronize reads (wbw, mdg, 04d) from the readable
 * sources in src/main/archives/NAME/. Each entry is a file named after its index within the
 * archive (images first), e.g. 07.bin, with one of these kinds:
 * <ul>
 * <li>.bin: data bytes written as tokens, '#' to end of line is a comment. A number (decimal or
 * 0x hex, may be negative) is one byte; le16:N and be16:N two bytes; be32:N four bytes; 'text'
 * raw ASCII bytes; "text" a string record (length byte, then the text); @N asserts that the next
 * byte is at offset N.</li>
 * <li>.img: an image in the stripped PNG form. First line "W H RGB" (a 12-bit colour, 3 hex
 * digits, or "-" for transparent), then any number of "X Y W H RGB" filled rectangles.</li>
 * <li>.mid: a one-track MIDI file. Lines of "note ticks" (note 0 is a rest); an optional first
 * line "program N".</li>
 * <li>.map: a map in the two-plane direct VQ form of RM_DirectTwinVQ_Read. Legend lines "C tile
 * code" give each character its tile id (plane 0) and collision code (plane 1); after a line
 * "grid", each row of characters is one row of cells.</li>
 * </ul>
 * An index with no file is an empty data entry, or in an image archive a 16x16 placeholder.
 * Usage: java Packer.java SOURCE_DIR OUTPUT_DIR
 */
public class Packer {

    /**
     * Each row is archive name, number of image entries, number of data entries. Images take the
     * lowest indices, so in mdg indices 0 to 20 are images and wbw holds 49 data entries.
     */
    static final String[][] ARCHIVES = {{"wbw", "0", "49"}, {"mdg", "21", "0"}, {"04d", "0", "21"}};

    public static void main(String[] args) throws IOException {
        File source = new File(args[0]);
        File output = new File(args[1]);
        output.mkdirs();
        for (String[] archive : ARCHIVES) {
            int images = Integer.parseInt(archive[1]);
            int count = images + Integer.parseInt(archive[2]);
            Map<Integer, File> files = new LinkedHashMap<>();
            File[] listed = new File(source, archive[0]).listFiles();
            // A missing archive directory lists as null and is treated as empty, so every entry
            // becomes empty data or the placeholder image.
            for (File f : listed == null ? new File[0] : listed) {
                // The index is the name before the first dot. A name with no dot or a non-numeric
                // prefix throws here.
                int index = Integer.parseInt(f.getName().substring(0, f.getName().indexOf('.')));
                // Names that parse to the same index, such as 07.bin and 7.mid, count as repeats.
                if (index >= count || files.put(index, f) != null) {
                    throw new IOException(archive[0] + ": bad or repeated index " + f.getName());
                }
            }
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            ByteArrayOutputStream payloads = new ByteArrayOutputStream();
            for (int i = 0; i < count; i++) {
                File f = files.get(i);
                byte[] payload;
                int delta = 0;
                if (i < images) {
                    // A missing image index becomes a 16x16 image filled with colour 888.
                    Image image = f == null ? Image.parse("16 16 888") : Image.parse(read(f));
                    byte[] idat = image.idat();
                    payload = image.stripped(idat);
                    // The difference works out to 52 + colours + 13 when transparent, since the
                    // IDAT length cancels. For example, one opaque colour gives 72 + L rebuilt
                    // against 19 + L stripped, a delta of 53.
                    delta = image.rebuiltSize(idat.length) - payload.length;
                } else if (f == null) {
                    payload = new byte[0];
                } else {
                    String name = f.getName();
                    String text = read(f);
                    try {
                        // Any extension other than .bin or .mid is parsed as a map.
                        payload = name.endsWith(".bin") ? bytes(text) : name.endsWith(".mid") ? midi(text) : map(text);
                    } catch (RuntimeException e) {
                        // Only data entries are wrapped with their archive and file name. Image
                        // parse errors propagate as they are.
                        throw new IOException(archive[0] + "/" + name + ": " + e.getMessage(), e);
                    }
                }
                // Lengths are stored in 16 bits.
                if (payload.length > 0xFFFF) {
                    throw new IOException(archive[0] + ": entry " + i + " is too large");
                }
                // The table has 4 bytes per entry, big-endian length then delta, so wbw's table is
                // 196 bytes. Payloads follow in index order, so an entry starts at the sum of the
                // earlier lengths.
                writeShort(table, payload.length);
                writeShort(table, delta);
                payloads.write(payload);
            }
            try (FileOutputStream out = new FileOutputStream(new File(output, archive[0]))) {
                table.writeTo(out);
                payloads.writeTo(out);
            }
        }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Big-endian. ByteArrayOutputStream.write keeps only the low 8 bits, so bits above 16 are
     * dropped and -1 becomes FF FF.
     */
    static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value >> 16);
        writeShort(out, value);
    }

    /**
     * "-0x10" becomes "-10" in base 16, which is -16. Hex is parsed as a long and cast, so
     * 0xFFFFFFFF gives -1, while decimal must fit an int.
     */
    static int number(String token) {
        return token.startsWith("0x") || token.startsWith("-0x")
                ? (int) Long.parseLong(token.replace("0x", ""), 16) : Integer.parseInt(token);
    }

    /** The .bin token language. */
    static byte[] bytes(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#') {
                // The newline that ends a comment is skipped on the next pass as whitespace.
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '"' || c == '\'') {
                // There are no escapes: text ends at the next quote of the same kind. An unclosed
                // quote makes substring throw.
                int end = text.indexOf(c, i + 1);
                // Characters above U+00FF have no ISO-8859-1 byte and are encoded as '?'.
                byte[] s = text.substring(i + 1, end).getBytes(StandardCharsets.ISO_8859_1);
                if (c == '"') {
                    if (s.length > 255) {
                        throw new IllegalArgumentException("record longer than 255 bytes at offset " + out.size());
                    }
                    // A double-quoted string gets this length byte first. A single-quoted one is
                    // written raw.
                    out.write(s.length);
                }
                out.write(s, 0, s.length);
                i = end + 1;
            } else {
                // Quotes and '#' only count at the start of a token, so 5#x is one bad number
                // token.
                int end = i;
                while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
                    end++;
                }
                String token = text.substring(i, end);
                i = end;
                if (token.startsWith("@")) {
                    // Writes nothing. For example, @0x10 passes only when 16 bytes are already
                    // out.
                    if (number(token.substring(1)) != out.size()) {
                        throw new IllegalArgumentException(token + " is at offset " + out.size());
                    }
                } else if (token.startsWith("le16:")) {
                    int v = number(token.substring(5));
                    // Low byte first.
                    out.write(v);
                    out.write(v >> 8);
                } else if (token.startsWith("be16:")) {
                    writeShort(out, number(token.substring(5)));
                } else if (token.startsWith("be32:")) {
                    writeInt(out, number(token.substring(5)));
                } else {
                    // Only the low 8 bits are kept: 255 and -1 both give 0xFF, and 256 gives 0x00.
                    out.write(number(token));
                }
            }
        }
        return out.toByteArray();
    }

    /** A format 0 MIDI file with one track of notes on channel 0. */
    static byte[] midi(String text) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (String line : text.split("\n")) {
            String[] f = line.trim().split("\\s+");
            // A blank or all-space line splits to a single empty field. Trim also strips a
            // trailing '\r'.
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            if (f[0].equals("program")) {
                // Delta time 0, then a program change on channel 0.
                track.write(0);
                track.write(0xC0);
                track.write(number(f[1]));
                continue;
            }
            int note = number(f[0]);
            int ticks = number(f[1]);
            // A note-on at delta 0. A rest is a note-on with velocity 0, which MIDI treats as a
            // note-off, so it stays silent while still taking up its ticks.
            track.write(0);
            track.write(0x90);
            track.write(note);
            track.write(note == 0 ? 0 : 100);
            // The ticks are the delta before the note-off, so they set how long the note lasts.
            writeVarLength(track, ticks);
            track.write(0x80);
            track.write(note);
            track.write(0);
        }
        // The end-of-track meta event, FF 2F 00, ends the track.
        track.write(0);
        track.write(0xFF);
        track.write(0x2F);
        track.write(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('M');
        out.write('T');
        out.write('h');
        out.write('d');
        // Header length 6, format 0, one track, 96 ticks per quarter note, so "60 96" sounds note
        // 60 for one quarter note.
        writeInt(out, 6);
        writeShort(out, 0);
        writeShort(out, 1);
        writeShort(out, 96);
        out.write('M');
        out.write('T');
        out.write('r');
        out.write('k');
        // The chunk length precedes the data, which is why the track is built first.
        writeInt(out, track.size());
        out.write(track.toByteArray(), 0, track.size());
        return out.toByteArray();
    }

    /**
     * MIDI variable length uses 7 bits per byte, high bit set on all but the last. For example,
     * 200 gives 0x81 0x48 and 0 gives 0x00. Values up to 0x0FFFFFFF take at most four bytes.
     */
    static void writeVarLength(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((value >> shift) & 0x7F));
        }
        out.write(value & 0x7F);
    }

    /**
     * Header (cells per block across and down, codebook size, cells per block, blocks across and
     * down, palette size), the tile plane and the collision plane of the palette, the codebook and
     * the block map. Blocks are single cells, so the codebook maps block i to palette entry i.
     */
    static byte[] map(String text) {
        Map<Character, int[]> legend = new LinkedHashMap<>();
        List<String> rows = new ArrayList<>();
        boolean grid = false;
        for (String line : text.split("\n")) {
            if (grid) {
                // Grid rows are not trimmed. Every character, including spaces and a trailing
                // '\r', needs a legend line.
                if (!line.isEmpty()) {
                    rows.add(line);
                }
            } else if (line.trim().equals("grid")) {
                grid = true;
            } else if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] f = line.trim().split("\\s+");
                // A repeated character replaces its values but keeps its first position in the
                // palette, since LinkedHashMap keeps insertion order.
                legend.put(f[0].charAt(0), new int[] {number(f[1]), number(f[2])});
            }
        }
        // A character's palette index is its legend order, and that index is the cell byte.
        List<Character> palette = new ArrayList<>(legend.keySet());
        // A map needs at least one grid row.
        int width = rows.get(0).length();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For example, 3 legend lines and a 20x15 grid give 1 1 3 1 20 15 3.
        int[] header = {1, 1, palette.size(), 1, width, rows.size(), palette.size()};
        for (int h : header) {
            // Every header value is one byte, so at most 255 legend characters and 255 cells
            // across or down.
            if (h > 255) {
                throw new IllegalArgumentException("map header value " + h + " does not fit a byte");
            }
            out.write(h);
        }
        for (int plane = 0; plane < 2; plane++) {
            for (char c : palette) {
                // Tile ids and codes keep only their low 8 bits.
                out.write(legend.get(c)[plane]);
            }
        }
        for (int i = 0; i < palette.size(); i++) {
            out.write(i);
        }
        for (String row : rows) {
            if (row.length() != width) {
                throw new IllegalArgumentException("map rows differ in width: " + row);
            }
            for (char c : row.toCharArray()) {
                if (!legend.containsKey(c)) {
                    throw new IllegalArgumentException("no legend line for '" + c + "'");
                }
                out.write(palette.indexOf(c));
            }
        }
        return out.toByteArray();
    }

    /** A flat-colour image as 8-bit indexed pixels, index 0 transparent when its colour is "-". */
    static class Image {
        /**
         * A pixel holds an index into colours. Index 0 is the header colour, or transparency.
         */
        int width;
        int height;
        byte[] pixels;
        List<Integer> colours = new ArrayList<>();
        boolean transparent;

        static Image parse(String text) {
            Image image = new Image();
            for (String line : text.split("\n")) {
                String[] f = line.trim().split("\\s+");
                if (f[0].isEmpty() || f[0].startsWith("#")) {
                    continue;
                }
                // The first line that is not blank or a comment is the header.
                if (image.pixels == null) {
                    image.width = number(f[0]);
                    image.height = number(f[1]);
                    // New pixels are 0, so uncovered areas show the header colour or are
                    // transparent.
                    image.pixels = new byte[image.width * image.height];
                    image.transparent = f[2].equals("-");
                    // When transparent, slot 0 holds 0 only to reserve the index.
                    image.colours.add(image.transparent ? 0 : Integer.parseInt(f[2], 16));
                } else {
                    // "-" paints index 0. Later rectangles overwrite earlier ones.
                    int colour = image.colour(f[4]);
                    int x0 = number(f[0]);
                    int y0 = number(f[1]);
                    for (int y = y0; y < y0 + number(f[3]); y++) {
                        for (int x = x0; x < x0 + number(f[2]); x++) {
                            image.pixels[y * image.width + x] = (byte) colour;
                        }
                    }
                }
            }
            return image;
        }

        int colour(String rgb) {
            if (rgb.equals("-")) {
                return 0;
            }
            int value = Integer.parseInt(rgb, 16);
            int index = colours.indexOf(value);
            // A real colour 000 must not reuse the transparent slot 0, so it gets a slot of its
            // own.
            if (index < 0 || (index == 0 && transparent)) {
                colours.add(value);
                index = colours.size() - 1;
            }
            return index;
        }

        byte[] idat() {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                // Each PNG scanline starts with filter type 0 and has one byte per pixel, so a
                // 16x16 image is 272 raw bytes.
                raw.write(0);
                raw.write(pixels, y * width, width);
            }
            // The default Deflater writes a zlib stream, the form PNG's IDAT holds.
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        }

        /**
         * A PNG chunk CRC covers the chunk type and data, not the length.
         */
        static int crc(String name, byte[] data) {
            CRC32 crc = new CRC32();
            crc.update(name.getBytes(StandardCharsets.ISO_8859_1));
            crc.update(data);
            return (int) crc.getValue();
        }

        /** Packed header word, IHDR CRC, palette count, 12-bit palette, PLTE CRC, IDAT, IDAT CRC. */
        byte[] stripped(byte[] idat) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Width sits in bits 0 to 9 and height in bits 10 to 19. Each must stay under 1024, or
            // it spills into the next field.
            writeInt(out, width | height << 10 | 3 << 20 | 2 << 22 | (transparent ? 1 << 24 : 0));
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            // Only the CRC of this 13-byte IHDR is stored, not the chunk itself. The fields are
            // bit depth 8, colour type 3 (indexed), then compression, filter and interlace 0.
            ihdr.write(8);
            ihdr.write(3);
            ihdr.write(0);
            ihdr.write(0);
            ihdr.write(0);
            writeInt(out, crc("IHDR", ihdr.toByteArray()));
            // The palette count is one byte.
            out.write(colours.size());
            ByteArrayOutputStream plte = new ByteArrayOutputStream();
            for (int colour : colours) {
                // The palette is stored in 12 bits, but its CRC covers 8-bit RGB with each channel
                // times 17. For example, F80 becomes FF 88 00.
                writeShort(out, colour);
                plte.write((colour >> 8) * 255 / 15);
                plte.write(((colour >> 4) & 0xF) * 255 / 15);
                plte.write((colour & 0xF) * 255 / 15);
            }
            writeInt(out, crc("PLTE", plte.toByteArray()));
            // The limit applies to the compressed size, not the pixel count.
            if (idat.length > 8192) {
                throw new IllegalArgumentException("image data over 8192 bytes");
            }
            out.write(idat, 0, idat.length);
            writeInt(out, crc("IDAT", idat));
            return out.toByteArray();
        }

        /** Signature, IHDR, PLTE, tRNS when transparent, IDAT and IEND as RM_Synchronize writes them. */
        int rebuiltSize(int idatLength) {
            // 8 signature, IHDR 12 + 13, PLTE 12 + 3 per colour, tRNS 12 + 1, IDAT 12 + length,
            // IEND 12.
            return 8 + 25 + 12 + colours.size() * 3 + (transparent ? 13 : 0) + 12 + idatLength + 12;
        }
    }
}
