/*
 * Tests the resource manager's request-and-synchronize scheme: RM_Load and RM_Free only mark
 * entries, and RM_Synchronize does the pending work. RM_GetResourceStatus shows each stage. Every
 * test starts a fresh manager on a suspended game. Further tests cover error codes, ID-to-slot
 * mapping, string records, short archive reads and an unreadable archive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * The resource manager's rules, on the game's own archives. The running game is suspended first
 * so that only the test drives the manager.
 */
public class ResourceManagerTest {

    /**
     * IDs the tests expect to map to slots 0, 17 and 68.
     */
    static final int ACTOR_TABLE = 0x60000100, LOGO = 0x60000411, LEVEL_TABLE = 0x60000913;

    Game game;

    @Before
    public void suspendTheGameAndStartAFreshManager() {
        game = Emu.start();
        Emu.until(() -> game.curState > 0, "start-up");
        GameMidlet.bSuspended = true;
        // Waiting out the frame in progress keeps the game thread off the manager while the test
        // resets it.
        Emu.until(() -> !game.painting, "the current frame to end");
        // Clearing the status lets RM_Initialize start over; on an initialized manager it returns
        // -5.
        Game.RM_Manager_Status = 0;
        assertEquals(0, Game.RM_Initialize());
    }

    @Test
    public void requestsAreCountedAndCarriedOutBySynchronize() {
        assertEquals(-5, Game.RM_Initialize());
        assertEquals(-1, game.RM_Synchronize());
        // Statuses seen here are 0 not loaded, 2 load requested, 1 loaded and 3 free requested. A
        // repeated load or free request returns -2 or -3. A synchronize with nothing pending
        // returns -1.
        assertEquals(0, Game.RM_GetResourceStatus(ACTOR_TABLE));

        assertEquals(0, Game.RM_Load(ACTOR_TABLE));
        assertEquals(-2, Game.RM_Load(ACTOR_TABLE));
        assertEquals(2, Game.RM_Manager_Status);
        assertEquals(2, Game.RM_GetResourceStatus(ACTOR_TABLE));
        assertEquals(0, game.RM_Synchronize());
        assertEquals(1, Game.RM_GetResourceStatus(ACTOR_TABLE));
        assertEquals(28 * 11, Game.RM_Array_Data[0].length);
        assertEquals(-1, game.RM_Synchronize());

        assertEquals(0, Game.RM_Free(ACTOR_TABLE));
        assertEquals(-3, Game.RM_Free(ACTOR_TABLE));
        assertEquals(3, Game.RM_GetResourceStatus(ACTOR_TABLE));
        assertNotNull("memory is released only at the next synchronize", Game.RM_Array_Data[0]);
        assertEquals(0, game.RM_Synchronize());
        assertNull(Game.RM_Array_Data[0]);
        assertEquals(0, Game.RM_GetResourceStatus(ACTOR_TABLE));

        // A free requested before the load cancels it, and a load requested again cancels a free.
        Game.RM_Load(LOGO);
        Game.RM_Free(LOGO);
        game.RM_Synchronize();
        assertEquals(0, Game.RM_GetResourceStatus(LOGO));
        Game.RM_Load(LOGO);
        game.RM_Synchronize();
        Game.RM_Free(LOGO);
        Game.RM_Load(LOGO);
        game.RM_Synchronize();
        assertEquals(1, Game.RM_GetResourceStatus(LOGO));
        // A width above 1 means the image is loaded; an unloaded slot reads back with width 1.
        assertTrue(Game.RM_GetImage(17).getWidth() > 1);
    }

    @Test
    public void loadAllAndFreeAllCoverEveryEntryOfTheThreeArchives() {
        // Without an ID, RM_Load and RM_Free request all entries at once.
        assertEquals(0, Game.RM_Load());
        assertEquals(0, game.RM_Synchronize());
        for (int slot = 0; slot < 21; slot++) {
            assertTrue("image " + slot, Game.RM_GetImage(slot).getWidth() > 1);
        }
        assertEquals(15 * 9, Game.RM_Array_Data[68].length);
        assertEquals(0, Game.RM_Free());
        assertEquals(0, game.RM_Synchronize());
        assertNull(Game.RM_Array_Data[68]);
        assertEquals(1, Game.RM_GetImage(17).getWidth());
    }

    @Test
    public void archivesGivenInShortReadsLoadTheSame() throws Throwable {
        // The flag is reset in finally so later tests read archives normally.
        Emu.shortReads = true;
        try {
            Emu.inRun(Emu.run(Files.createTempDirectory("rms").toFile()), ResourceManagerTest.class, "loadOneEntryThenAll");
        } finally {
            Emu.shortReads = false;
        }
    }

    /**
     * Emu.inRun runs this method by name in a separate run, so it performs the set-up and two
     * tests itself. Renaming it breaks the short-read test.
     */
    public static void loadOneEntryThenAll() {
        ResourceManagerTest test = new ResourceManagerTest();
        test.suspendTheGameAndStartAFreshManager();
        test.requestsAreCountedAndCarriedOutBySynchronize();
        test.suspendTheGameAndStartAFreshManager();
        test.loadAllAndFreeAllCoverEveryEntryOfTheThreeArchives();
    }

    @Test
    public void errorCodesAndMessages() {
        // 0x20000100 gives -10, and entry 49 gives -1 because 48 is the last that maps. Once the
        // status is cleared, every call gives -7.
        assertEquals(-10, Game.RM_Load(0x20000100));
        assertEquals(-10, Game.RM_Free(0x20000100));
        assertEquals(-1, Game.RM_Load(0x60000100 | 49));
        assertEquals(-1, Game.RM_GetResourceStatus(0x60000C00));
        Game.RM_Manager_Status = 0;
        assertEquals(-7, Game.RM_Load(ACTOR_TABLE));
        assertEquals(-7, Game.RM_Free());
        assertEquals(-7, game.RM_Synchronize());
        assertEquals(1, Game.RM_GetImage(17).getWidth());

        assertEquals("OK", Game.RM_GetErrorMessage(0));
        assertEquals("Error : Manager Not Initialized", Game.RM_GetErrorMessage(-7));
        assertEquals("Error : Invalid Parameter", Game.RM_GetErrorMessage(-13));
        assertEquals("Error : Unspecified", Game.RM_GetErrorMessage(-14));
        assertEquals("Error : Unspecified", Game.RM_GetErrorMessage(3));
        // Of the codes checked here, only -5 (manager already initialized) is not critical; -6 and
        // the positive 1 are.
        assertFalse(Game.RM_IsErrorCritical(-5));
        assertTrue(Game.RM_IsErrorCritical(-6));
        assertTrue(Game.RM_IsErrorCritical(1));
    }

    @Test
    public void resourceIdsMapToGlobalSlots() {
        assertEquals(0, Game.RM_ResourceID_To_Index(ACTOR_TABLE));
        assertEquals(48, Game.RM_ResourceID_To_Index(0x60000100 | 48));
        assertEquals(17, Game.RM_ResourceID_To_Index(LOGO));
        assertEquals(68, Game.RM_ResourceID_To_Index(LEVEL_TABLE));
        assertEquals(-1, Game.RM_ResourceID_To_Index(0x40000100));
        assertEquals(-1, Game.RM_ResourceID_To_Index(0x60000900 | 21));
    }

    @Test
    public void stringRecordsAreWalkedByTheirLengthBytes() {
        // Slot 46 is filled by hand with records that are each a length byte followed by that many
        // chars. "ab" sits at offset 0, an empty record at 3 and "c" at 4. The ID after 4 would be
        // 6, the end of the data, so -1 comes back.
        Game.RM_Array_Data[46] = new byte[] {2, 'a', 'b', 0, 1, 'c'};
        int first = 46 << 16;
        assertEquals("ab", Game.RM_GetString(first));
        assertEquals("", Game.RM_GetString(Game.RM_NextStringID(first)));
        assertEquals(first + 4, Game.RM_NextStringID(Game.RM_NextStringID(first)));
        assertEquals("c", Game.RM_GetString(first + 4));
        assertEquals(-1, Game.RM_NextStringID(first + 4));
        assertEquals("", Game.RM_GetString(first + 6));
        assertEquals("", Game.RM_GetString(47 << 16));
        assertEquals(-1, Game.RM_NextStringID(70 << 16));
    }

    @Test
    public void anArchiveThatCannotBeReadLeavesItsEntriesRequestedButNotLoaded() throws Exception {
        // The private static name table is patched through reflection and restored in finally for
        // later tests.
        Field names = Game.class.getDeclaredField("kRM_Archive_Names");
        names.setAccessible(true);
        String[] archives = (String[]) names.get(null);
        archives[2] = "missing";
        try {
            assertEquals(0, Game.RM_Load(LEVEL_TABLE));
            // Synchronize still returns 0, but the entry stays requested with no data, and the
            // next call does not retry it.
            assertEquals(0, game.RM_Synchronize());
            assertEquals(2, Game.RM_GetResourceStatus(LEVEL_TABLE));
            assertNull(Game.RM_Array_Data[68]);
            assertEquals("nothing is left pending", -1, game.RM_Synchronize());
        } finally {
            archives[2] = "04d";
        }
    }
}
