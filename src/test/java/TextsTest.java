/*
 * Cross-checks string IDs between the source and the built archive. Each literal RM_GetString ID
 * in Game.java must match the expected set. Each of those IDs, plus the tutorial and credit IDs,
 * must read its expected text from the wbw file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Reads the string IDs that Game.java names from the built wbw archive. */
public class TextsTest {

    /** Returns the record at the ID's offset of its data slot in the archive. */
    static String text(byte[] wbw, int id) {
        // The archive starts with 49 four-byte entries whose first two bytes give a big-endian
        // size, then each slot's data in order. A slot starts after the table and all earlier
        // slots. The ID's low 16 bits add the record's offset within the slot, and a record is a
        // length byte followed by that many bytes.
        int slot = id >> 16;
        int offset = 49 * 4;
        for (int i = 0; i < slot; i++) {
            offset += (wbw[i * 4] & 0xFF) << 8 | wbw[i * 4 + 1] & 0xFF;
        }
        offset += id & 0xFFFF;
        return new String(wbw, offset + 1, wbw[offset] & 0xFF);
    }

    @Test
    public void everyStringIdNamedInTheCodeStartsItsText() throws IOException {
        String[] texts = {"New game", "Continue", "About", "Help", "Help", "Resume", "Restart", "Volume: High",
            "Volume: Medium", "Volume: Low", "Volume: Off", "Main menu", "Exit", "Press fire", "Level ", " ?/?", "Loading",
            "Well done!", "Game over", "You did it!", "Enable sound?", "", "Yes", "No", "Exit?", "Restart?",
            "Back to main menu?"};
        // Each offset is the previous one plus its text's length plus one length byte. For
        // example, New game at 0 takes 9 bytes, so Continue starts at 9.
        int[] offsets = {0, 9, 18, 24, 29, 34, 41, 49, 62, 77, 89, 101, 111, 116, 127, 134, 139, 147, 158, 168, 180, 194,
            195, 199, 202, 208, 217};
        Map<Integer, String> expected = new TreeMap<>();
        for (int i = 0; i < texts.length; i++) {
            expected.put(45 << 16 | offsets[i], texts[i]);
        }
        String code = new String(Files.readAllBytes(Paths.get("src/main/java/Game.java")), "UTF-8");
        Matcher named = Pattern.compile("RM_GetString\\((\\d+)\\)").matcher(code);
        TreeSet<Integer> ids = new TreeSet<>();
        while (named.find()) {
            ids.add(Integer.valueOf(named.group(1)));
        }
        assertEquals(expected.keySet(), ids);

        byte[] wbw = Files.readAllBytes(Paths.get("target/classes/wbw"));
        for (int id : ids) {
            assertEquals("string " + id, expected.get(id), text(wbw, id));
        }
        String[] tutorials = {"Flight bonus:", "Arrows: walk.", "Fire: punch.", "Ring: punch it and",
            "Cages hold friends.", "Stand at a sign and"};
        // Only the code from the tutorial table onward is searched, and its first six {id, digit}
        // pairs are checked in order.
        Matcher tutorial = Pattern.compile("\\{(\\d+), \\d\\}").matcher(code.substring(code.indexOf("s_iTutorialArray =")));
        for (String first : tutorials) {
            assertTrue(tutorial.find());
            assertEquals(first, text(wbw, Integer.parseInt(tutorial.group(1))));
        }
        assertEquals("ITEMS", text(wbw, 3145911));
        assertEquals("(support line)", text(wbw, 3080262));
        assertEquals("(version line)", text(wbw, 3080347));
    }
}
