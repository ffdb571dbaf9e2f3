/*
 * Runs a full-screen MIDP platform game on one Canvas. A thread asks for a repaint about every 45
 * ms, and paint does the whole frame through an outer state machine (SysFrame_doLoop) that hands
 * play to an inner one (GameFrame_doLoop). Key events only set bits in m_keys, which Input_Tick
 * turns into one-frame edges. A static resource manager keeps request and loaded bits per resource
 * in three archives: RM_Load and RM_Free queue changes, and RM_Synchronize applies them,
 * rebuilding PNG images from a packed form. Levels come from a scene table whose actors are
 * sector-bucketed and drawn over a block-coded tile map, and progress goes to record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas so paint and the key callbacks arrive here. Runnable lets the constructor's
 * thread drive repaints, and PlayerListener lets every sound Player report to playerUpdate, which
 * ignores the events.
 */
public class Game extends Canvas implements Runnable, PlayerListener {

    /**
     * Values the code uses: 0 not initialized, 1 idle with nothing queued, 2 requests queued, 3
     * freeing and 4 loading inside RM_Synchronize. RM_Synchronize returns to 1 when done, and
     * RM_Load and RM_Free only move 1 to 2.
     */
    public static int RM_Manager_Status = 0; // Manager Internal State
    /**
     * Flat table of loaded data resources, one slot per data resource of all archives in archive
     * order (see RM_ResourceID_To_Index). A slot is null until RM_Synchronize loads it and again
     * after it is freed. Strings, tile maps, lookup tables and sound data are all read from here
     * by slot number.
     */
    public static byte[][] RM_Array_Data;
    /**
     * Flat table of decoded images in the same archive order as the data table; RM_GetImage reads
     * it with a fallback for null slots.
     */
    private static Image[] RM_Array_Image;
    /**
     * Returned by RM_GetImage for every unavailable image, so drawing code never receives null
     * from it.
     */
    private static Image RM_Image_Default = Image.createImage(1, 1);
    /**
     * Scratch buffer for rebuilding one PNG in RM_Synchronize, with the next field as its write
     * cursor. RM_WriteDWORD appends to it, and the buffer is dropped after each image is decoded.
     */
    private static byte[] RM_Data_Decompressed;
    private static int RM_Data_Index_Decompressed;
    /**
     * One status byte per resource, indexed [archive][archive-local index]: bit 1 requested, bit 2
     * loaded, and bit 4 set once the resource has been loaded (nothing in this class clears it).
     * Each row's length equals that archive's image count plus data count.
     */
    private static byte[][] RM_Resource_Status;
    /**
     * Per-archive byte counters, with fields described in RM_Initialize. The two pending counts
     * let RM_Synchronize skip archives with nothing to free or load.
     */
    private static byte[][] RM_Archive_Information;

    // ####################################################################################
    private static final String[] kRM_Archive_Names = {"wbw", "mdg", "04d"};
    /**
     * Indexed by the negated return code of the RM_ functions: 0 is success, -1 to -5 are warnings
     * and -6 to -13 are errors.
     */
    private static final String[] kRM_ErrorMessages = {"OK", "Warning : Synchronization Already Up-To-Date",
            "Warning : Resource Already Requested", "Warning : Resource Not Requested",
            "Warning : Manager Already Synchronizing", "Warning : Manager Already Initialized", "Error : Unspecified",
            "Error : Manager Not Initialized", "Error : Archive Not Found", "Error : Archive Read Failure",
            "Error : Invalid Resource ID", "Error : Unusable Resource ID", "Error : Out Of Memory",
            "Error : Invalid Parameter"};

    /**
     * Levels on the 0-100 scale that setSoundVolume passes to VolumeControl; the menus cycle them
     * high, medium, low, off and back to high.
     */
    public static final int VOL_HIGH = 100;
    public static final int VOL_MEDIUM = 70;
    public static final int VOL_LOW = 40;
    public static final int VOL_OFF = 0;

    /**
     * Maps any code outside 0..-13 to the "Unspecified" entry at index 6. For example, -8 returns
     * the archive-not-found text, while 3 or -20 return the unspecified error.
     */
    public static String RM_GetErrorMessage(int ErrorValue) // Get Meaningful Error Message
    {
        if (ErrorValue > 0 || -ErrorValue >= kRM_ErrorMessages.length) {
            return kRM_ErrorMessages[6];
        }
        return kRM_ErrorMessages[-ErrorValue];
    }

    /**
     * Only 0 and the warning codes -1 to -5 count as non-critical; positive values and everything
     * from -6 down count as critical.
     */
    public static boolean RM_IsErrorCritical(int ErrorValue) //-> Check for Critical Error
    {
        if (ErrorValue <= 0 && ErrorValue > -6) {
            return false;
        }
        return true;
    }

    /**
     * Resource ID layout read here: the top three bits must be 011 (checked against 0x60000000),
     * bits 10-13 select the archive, bits 8-9 the kind (1 means data, anything else image) and
     * bits 0-7 the archive-local index, where an archive's images come before its data. Returns
     * the flat slot in RM_Array_Image or RM_Array_Data, or -1 on invalid input or before
     * RM_Initialize.
     */
    public static int RM_ResourceID_To_Index(int Param_ResourceID) //-> Translate Resource ID to Internal Index
    {
        int kResourceID_Mask_Archive = 0x00003C00;
        int kResourceID_Mask_Type = 0x00000300;
        int kResourceID_Mask_Index = 0x000000FF;
        int kResourceID_Shift_Archive = 10;
        int kResourceID_Shift_Type = 8;

        int Array_Index_General = (Param_ResourceID & kResourceID_Mask_Index);
        int Archive_Index = (Param_ResourceID & kResourceID_Mask_Archive) >> kResourceID_Shift_Archive;

        int InformationField;
        int Loop_Archive;

        // Assert(Manager Initialized)
        if (RM_Manager_Status == 0) {
            return (-1);
        }

        // Assert(Valid Resource)
        if ((Param_ResourceID & 0xE0000000) != 0x60000000) {
            return (-1);
        }

        // Assert(Valid Archive Index)
        if (Archive_Index >= RM_Resource_Status.length) {
            return (-1);
        }

        // Assert(Valid Resource Index)
        if (Array_Index_General >= RM_Resource_Status[Archive_Index].length) {
            return (-1);
        }

        // Adjust Index Relative To Archive (Within Correct Type)
        if (((Param_ResourceID & kResourceID_Mask_Type) >> kResourceID_Shift_Type) == 1) {
            InformationField = 1;
            Array_Index_General -= RM_Archive_Information[Archive_Index][0];
        } else {
            InformationField = 0;
        }

        // Adjust Index Relative To Archive
        for (Loop_Archive = Archive_Index; Loop_Archive > 0; Loop_Archive--) {
            // Adds the same kind's counts from every earlier archive. With the counts set in
            // RM_Initialize, data at local index 5 of archive 2 gives 5 - 0 + 0 + 49 = slot 54.
            Array_Index_General += RM_Archive_Information[Loop_Archive - 1][InformationField];
        }

        return (Array_Index_General);
    }

    /**
     * Reads the same ID fields as RM_ResourceID_To_Index but indexes the status table directly.
     * Returns -7 before initialization, -10 for a bad top-bit pattern and -1 for an archive or
     * index out of range; otherwise it returns an external status from the switch below.
     */
    public static int RM_GetResourceStatus(int Param_ResourceID) // Retrieve Status of Given Resource
    {
        int kResourceID_Mask_Archive = 0x00003C00;
        int kResourceID_Mask_Index = 0x000000FF;
        int kResourceID_Shift_Archive = 10;

        int Array_Index_General = (Param_ResourceID & kResourceID_Mask_Index);
        int Archive_Index = (Param_ResourceID & kResourceID_Mask_Archive) >> kResourceID_Shift_Archive;

        // Assert(Initialized)
        if (RM_Manager_Status == 0) {
            return (-7);
        }

        // Assert(Valid Resource)
        if ((Param_ResourceID & 0xE0000000) != 0x60000000) {
            return (-10);
        }

        // Assert(Valid Archive Index)
        if (Archive_Index >= RM_Resource_Status.length) {
            return (-1);
        }

        // Assert(Valid Resource Index)
        if (Array_Index_General >= RM_Resource_Status[Archive_Index].length) {
            return (-1);
        }

        // Transform Internal Status Into External One
        switch (RM_Resource_Status[Archive_Index][Array_Index_General] & 3) {
            case 1: // Requested, Not Yet Loaded
                return (2);
            case 2: // Loaded, No Longer Requested
                return (3);
            case 3: // Requested And Loaded
                return (1);
            default:
                return (0);
        }
    }

    /**
     * Diagnostic print of every resource whose bit 4 is still clear, that is, never loaded since
     * RM_Initialize. The archive bound 3 matches the three archives built in RM_Initialize.
     */
    public static int RM_ListUnusedResources() // List Unused Resources (Diagnostic Function)
    {
        int kRM_Status_Used = 0x04;

        String ReportString;
        int Loop_Archive;
        int Loop_Resource;

        // Assert(Initialized)
        if (RM_Manager_Status == 0) {
            return (-7);
        }

        for (Loop_Archive = 0; Loop_Archive < 3; Loop_Archive++) {
            for (Loop_Resource = 0; Loop_Resource < RM_Resource_Status[Loop_Archive].length; Loop_Resource++) {
                // Unused Resources Report
                if ((RM_Resource_Status[Loop_Archive][Loop_Resource] & kRM_Status_Used) == 0) {
                    ReportString = "Unused Resource : ";
                    ReportString += "Archive = " + Loop_Archive + " (" + kRM_Archive_Names[Loop_Archive] + "), ";
                    ReportString += "ID = xxx" + Loop_Resource + ", Type = ";
                    // A local index below the archive's image count is an image; the rest of the
                    // archive is data.
                    if (Loop_Resource < RM_Archive_Information[Loop_Archive][0]) {
                        ReportString += "Image";
                    } else {
                        ReportString += "Data";
                    }
                    System.out.println(ReportString);
                }
            }
        }

        return (0);
    }

    /**
     * Same walk as RM_ListUnusedResources, printing resources whose loaded bit is set right now.
     * Returns 0 whenever the manager is initialized.
     */
    public static int RM_ListLoadedResources() // List Loaded Resources (Diagnostic Function)
    {
        String ReportString;
        int Loop_Archive;
        int Loop_Resource;

        // Assert(Initialized)
        if (RM_Manager_Status == 0) {
            return (-7);
        }

        for (Loop_Archive = 0; Loop_Archive < 3; Loop_Archive++) {
            for (Loop_Resource = 0; Loop_Resource < RM_Resource_Status[Loop_Archive].length; Loop_Resource++) {
                // Loaded Resources Report
                if ((RM_Resource_Status[Loop_Archive][Loop_Resource] & 2) > 0) {
                    ReportString = "Loaded Resource : ";
                    ReportString += "Archive = " + Loop_Archive + " (" + kRM_Archive_Names[Loop_Archive] + "), ";
                    ReportString += "ID = xxx" + Loop_Resource + ", Type = ";
                    if (Loop_Resource < RM_Archive_Information[Loop_Archive][0]) {
                        ReportString += "Image";
                    } else {
                        ReportString += "Data";
                    }
                    System.out.println(ReportString);
                }
            }
        }

        return (0);
    }

    /**
     * Takes a flat image slot, not a resource ID; callers pass slots such as 17 or 18 directly. An
     * uninitialized manager, an out-of-range slot or an unloaded image all yield the shared 1x1
     * image.
     */
    public static Image RM_GetImage(int Param_ArrayIndex) //-> Retrieve an Image
    {
        if (RM_Manager_Status == 0) {
            return (RM_Image_Default);		// Manager Not Initialized
        } else if (Param_ArrayIndex < 0 || Param_ArrayIndex >= RM_Array_Image.length) {
            return (RM_Image_Default);	// Out of Bound Resource
        } else if (RM_Array_Image[Param_ArrayIndex] == null) {
            return (RM_Image_Default);	// Resource Not Initialized
        } else {
            return (RM_Array_Image[Param_ArrayIndex]);
        }
    }

    /**
     * A string ID packs the data slot in its upper 16 bits and a byte offset in its lower 16. At
     * that offset sits one unsigned length byte followed by the string bytes, decoded with the
     * platform default encoding. For example, bytes 3,'a','b','c' at offset 10 of the slot give
     * "abc". Every invalid case returns a new empty string.
     */
    public static String RM_GetString(int Param_StringID) {
        int kStringID_Mask_Resource = 0xFFFF0000;
        int kStringID_Mask_Offset = 0x0000FFFF;
        int kStringID_Shift_Resource = 16;
        // The arithmetic shift keeps the sign, so an ID with its top bit set gives a negative slot
        // that the range check below rejects.
        int DataArray_Index = (Param_StringID & kStringID_Mask_Resource) >> kStringID_Shift_Resource;
        int Offset = Param_StringID & kStringID_Mask_Offset;

        if (RM_Manager_Status == 0) {
            return (new String());		// Manager Not Initialized
        } else if (DataArray_Index < 0 || DataArray_Index >= RM_Array_Data.length) {
            return (new String());	// Out of Bound Resource
        } else if (RM_Array_Data[DataArray_Index] == null) {
            return (new String());		// Resource Not Initialized
        } else if (Offset < 0 || Offset >= RM_Array_Data[DataArray_Index].length) {
            return (new String());	// Out of Bound Offset
        } else {
            return (new String(RM_Array_Data[DataArray_Index], Offset + 1, RM_Array_Data[DataArray_Index][Offset] & 0xFF));
        }
    }

    /**
     * Steps from one length-prefixed string to the next by adding the record size to the whole ID,
     * which works because the offset sits in the low 16 bits. Returns -1 on invalid input or when
     * the next record would start at or past the end of the slot, which is how callers find the
     * last string.
     */
    public static int RM_NextStringID(int Param_StringID) {
        int kStringID_Mask_Resource = 0xFFFF0000;
        int kStringID_Mask_Offset = 0x0000FFFF;
        int kStringID_Shift_Resource = 16;
        int DataArray_Index = (Param_StringID & kStringID_Mask_Resource) >> kStringID_Shift_Resource;
        int Offset = Param_StringID & kStringID_Mask_Offset;
        int StringLength;

        if (RM_Manager_Status == 0) {
            return (-1); // Manager Not Initialized
        } else if (DataArray_Index < 0 || DataArray_Index >= RM_Array_Data.length) {
            return (-1); // Out of Bound Resource
        } else if (RM_Array_Data[DataArray_Index] == null) {
            return (-1); // Resource Not Initialized
        } else if (Offset < 0 || Offset >= RM_Array_Data[DataArray_Index].length) {
            return (-1); // Out of Bound Offset
        } else {
            // The record size is the length byte plus one for the byte itself. A string of length
            // 3 at offset 10 gives StringLength 4, so the next ID is the current one plus 4, at
            // offset 14.
            Offset += StringLength = (RM_Array_Data[DataArray_Index][Offset] & 0xFF) + 1;

            if (Offset >= RM_Array_Data[DataArray_Index].length) {
                return (-1); // End of Resource
            } else {
                return (Param_StringID + StringLength);
            }
        }
    }

    /**
     * Header bytes read by the map functions: [0] block width and [1] block height in cells, [3]
     * cells per block (must equal [0]*[1]), and [4] and [5] the map size in blocks. The width in
     * cells is [4]*[0], so 60 blocks of 2 cells give 120. Any failure returns 0, not an error
     * code.
     */
    public static int RM_DirectVQ_GetWidth(int Param_ArrayIndex) //-> Retrieve Width of Direct VQ Image
    {
        if (RM_Manager_Status == 0) {
            return (0);// Manager Not Initialized
        } else if (Param_ArrayIndex < 0 || Param_ArrayIndex >= RM_Array_Data.length) {
            return (0);// Out of Bound Resource
        } else if (RM_Array_Data[Param_ArrayIndex] == null) {
            return (0);// Resource Not Initialized
        } else if (RM_Array_Data[Param_ArrayIndex].length <= 6) {
            return (0);// Invalid Resource Size
        } else if ((RM_Array_Data[Param_ArrayIndex][3] & 0xFF)
                != (RM_Array_Data[Param_ArrayIndex][0] & 0xFF) * (RM_Array_Data[Param_ArrayIndex][1] & 0xFF)) {
            return (0);// Invalid Resource Format
        } else {
            return ((RM_Array_Data[Param_ArrayIndex][4] & 0xFF) * (RM_Array_Data[Param_ArrayIndex][0] & 0xFF));
        }
    }

    /**
     * Same checks as RM_DirectVQ_GetWidth; the height in cells is blocks down ([5]) times block
     * height ([1]).
     */
    public static int RM_DirectVQ_GetHeight(int Param_ArrayIndex) //-> Retrieve Height of Direct VQ Image
    {
        if (RM_Manager_Status == 0) {
            return (0);// Manager Not Initialized
        } else if (Param_ArrayIndex < 0 || Param_ArrayIndex >= RM_Array_Data.length) {
            return (0);// Out of Bound Resource
        } else if (RM_Array_Data[Param_ArrayIndex] == null) {
            return (0);// Resource Not Initialized
        } else if (RM_Array_Data[Param_ArrayIndex].length <= 6) {
            return (0);// Invalid Resource Size
        } else if ((RM_Array_Data[Param_ArrayIndex][3] & 0xFF)
                != (RM_Array_Data[Param_ArrayIndex][0] & 0xFF) * (RM_Array_Data[Param_ArrayIndex][1] & 0xFF)) {
            return (0);// Invalid Resource Format
        } else {
            return ((RM_Array_Data[Param_ArrayIndex][5] & 0xFF) * (RM_Array_Data[Param_ArrayIndex][1] & 0xFF));
        }
    }

    /**
     * Looks up one cell of a block-coded map in three steps. Byte [6] is the plane size P; from
     * byte 7 come two planes of P values, then [2] codebook entries of [3] bytes each, then the
     * block map of [4]*[5] bytes. The map gives the block at (X/bw, Y/bh), the codebook that
     * block's entry at (X%bw, Y%bh), and the entry plus Param_DoubletOffset*P indexes the planes.
     * Invalid input returns 0.
     */
    public static int RM_DirectTwinVQ_Read(int Param_ArrayIndex,
            int Param_Position_X, int Param_Position_Y,
            int Param_DoubletOffset) {
        // Worked example: 2x2 blocks ([3]=4), P=10, 5 codebook entries and a map 3 blocks wide.
        // Cell (3,1) reads map byte 7+20+20+1=48. If that holds block 2, the codebook byte is
        // 7+20+8+1+2=38. If that holds 6, plane 1 returns the byte at 7+6+10=23.
        if (RM_Manager_Status == 0) {
            return (0);// Manager Not Initialized
        } else if (Param_ArrayIndex < 0 || Param_ArrayIndex >= RM_Array_Data.length) {
            return (0);// Out of Bound Resource
        } else if (RM_Array_Data[Param_ArrayIndex] == null) {
            return (0);// Resource Not Initialized
        } else if (RM_Array_Data[Param_ArrayIndex].length <= 7) {
            return (0); // Invalid Resource Size
        } else if ((RM_Array_Data[Param_ArrayIndex][3] & 0xFF)
                != (RM_Array_Data[Param_ArrayIndex][0] & 0xFF) * (RM_Array_Data[Param_ArrayIndex][1] & 0xFF)) {
            return (0); // Invalid Resource Format
        } else if (Param_Position_X < 0
                || Param_Position_X
                >= (RM_Array_Data[Param_ArrayIndex][4] & 0xFF) * (RM_Array_Data[Param_ArrayIndex][0] & 0xFF)) {
            return (0); // Out of Bound X Position
        } else if (Param_Position_Y < 0
                || Param_Position_Y
                >= (RM_Array_Data[Param_ArrayIndex][5] & 0xFF) * (RM_Array_Data[Param_ArrayIndex][1] & 0xFF)) {
            return (0); // Out of Bound Y Position
        } else {
            // Block Map -> Block Codebook -> Doublet Palette
            return RM_Array_Data[Param_ArrayIndex][7 + (RM_Array_Data[Param_ArrayIndex][7
                    + ((RM_Array_Data[Param_ArrayIndex][6] & 0xff) << 1) + (RM_Array_Data[Param_ArrayIndex][7
                    + ((RM_Array_Data[Param_ArrayIndex][6] & 0xff) << 1)
                    + (RM_Array_Data[Param_ArrayIndex][2] & 0xff) * (RM_Array_Data[Param_ArrayIndex][3] & 0xff)
                    + Param_Position_X / (RM_Array_Data[Param_ArrayIndex][0] & 0xff) + Param_Position_Y
                    / (RM_Array_Data[Param_ArrayIndex][1] & 0xff) * (RM_Array_Data[Param_ArrayIndex][4] & 0xff)] & 0xff)
                    * (RM_Array_Data[Param_ArrayIndex][3] & 0xff)
                    + Param_Position_X % (RM_Array_Data[Param_ArrayIndex][0] & 0xff) + Param_Position_Y
                    % (RM_Array_Data[Param_ArrayIndex][1] & 0xff) * (RM_Array_Data[Param_ArrayIndex][0] & 0xff)] & 0xff)
                    + Param_DoubletOffset * (RM_Array_Data[Param_ArrayIndex][6] & 0xff)] & 0xff;
        }
    }

    // ####################################################################################

    /**
     * Initialize the Manager and its per-archive information.
     */
    public static int RM_Initialize() {
        // Check State and Initialize Manager
        if (RM_Manager_Status != 0) {
            // A second call returns the already-initialized warning and leaves every table
            // untouched; nothing here sets the status back to 0.
            return (-5);
        } else {
            // 1 means initialized with nothing queued yet.
            RM_Manager_Status = 1;

            // Step 1 : Initialize Arrays First Level
            RM_Array_Image = new Image[21];
            // These sizes are the totals of the per-archive counts set below: 21 images, all in
            // archive 1, and 49 + 21 = 70 data resources. Changing an archive's counts means
            // changing these sizes and the status row lengths together.
            RM_Array_Data = new byte[70][];

            // Step 2 : Initialize Manager Internal Arrays
            // Information fields: [0] image count, [1] data count, [2] pending frees, [3] pending loads
            RM_Resource_Status = new byte[3][];
            // Only fields [0] and [1] are fixed here. The pending counts [2] and [3] start at zero
            // and are moved by RM_Load, RM_Free and RM_Synchronize.
            RM_Archive_Information = new byte[3][4];

            // Archive 0 holds 49 data resources, archive 1 holds 21 images and archive 2 holds 21
            // data resources; each status row is as long as its archive's two counts together.
            RM_Archive_Information[0][0] = 0;
            RM_Archive_Information[0][1] = 49;
            RM_Resource_Status[0] = new byte[49];

            RM_Archive_Information[1][0] = 21;
            RM_Archive_Information[1][1] = 0;
            RM_Resource_Status[1] = new byte[21];

            RM_Archive_Information[2][0] = 0;
            RM_Archive_Information[2][1] = 21;
            RM_Resource_Status[2] = new byte[21];

            return (0);
        }
    }

    /**
     * Request The Loading of a SINGLE Resource, Should Be Synchronized Later.
     *
     * @param Param_ResourceID
     */
    public static int RM_Load(int Param_ResourceID) // Request Load of a Single Resource
    {
        int kResourceID_Mask_Archive = 0x00003C00;
        int kResourceID_Mask_Index = 0x000000FF;
        int kResourceID_Shift_Archive = 10;

        int Array_Index_General = (Param_ResourceID & kResourceID_Mask_Index);
        int Archive_Index = (Param_ResourceID & kResourceID_Mask_Archive) >> kResourceID_Shift_Archive;

        // Assert(Manager Initialized)
        if (RM_Manager_Status == 0) {
            return (-7);
        }

        // Assert(Valid Resource)
        if ((Param_ResourceID & 0xE0000000) != 0x60000000) {
            return (-10);
        }

        // Assert(Valid Archive Index)
        if (Archive_Index >= RM_Resource_Status.length) {
            return (-1);
        }

        // Assert(Valid Resource Index)
        if (Array_Index_General >= RM_Resource_Status[Archive_Index].length) {
            return (-1);
        }

        // Assert(Not Already Requested)
        if ((RM_Resource_Status[Archive_Index][Array_Index_General] & 1) == 0) {
            RM_Resource_Status[Archive_Index][Array_Index_General] |= 1;

            if ((RM_Resource_Status[Archive_Index][Array_Index_General] & 2) == 0) {
                RM_Archive_Information[Archive_Index][3]++;
            } else {
                RM_Archive_Information[Archive_Index][2]--;
            }

            // Only status 1 is moved to 2; during a synchronization (3 or 4) the status is left
            // for RM_Synchronize to reset.
            if (RM_Manager_Status == 1) {
                RM_Manager_Status = 2;
            }

            return (0);
        } else {
            return (-2);
        }
    }

    /**
     * Request The Loading of ALL Resources, Should Be Synchronized Later.
     */
    public static int RM_Load() // Request Load of ALL Resources
    {
        int Loop_Archive;
        int Loop_Resource;

        // Assert(Manager Initialized)
        if (RM_Manager_Status == 0) {
            return (-7);
        }

        for (Loop_Archive = 0; Loop_Archive < 3; Loop_Archive++) {
            for (Loop_Resource = 0; Loop_Resource < RM_Resource_Status[Loop_Archive].length; Loop_Resource++) {

                // Assert(Not Already Requested)
                if ((RM_Resource_Status[Loop_Archive][Loop_Resource] & 1) == 0) {
                    RM_Resource_Status[Loop_Archive][Loop_Resource] |= 1;

                    RM_Archive_Information[Loop_Archive][3]++;

                    if (RM_Manager_Status == 1) {
                        RM_Manager_Status = 2;
                    }
                }
            }

            // Every resource in the archive is now requested, so none can be waiting to be freed.
            RM_Archive_Information[Loop_Archive][2] = 0;
        }

        return (0);
    }

    /**
     * Request The Freeing of a SINGLE Resource, Should Be Synchronized Later.
     *
     * @param Param_ResourceID
     */
    public static int RM_Free(int Param_ResourceID) // Request Free of a Single Resource
    {
        int kResourceID_Mask_Archive = 0x00003C00;
        int kResourceID_Mask_Index = 0x000000FF;
        int kResourceID_Shift_Archive = 10;

        int Array_Index_General = (Param_ResourceID & kResourceID_Mask_Index);
        int Archive_Index = (Param_ResourceID & kResourceID_Mask_Archive) >> kResourceID_Shift_Archive;

        // Assert(Manager Initialized)
        if (RM_Manager_Status == 0) {
            return (-7);
        }

        // Assert(Valid Resource)
        if ((Param_ResourceID & 0xE0000000) != 0x60000000) {
            return (-10);
        }

        // Assert(Valid Archive Index)
        if (Archive_Index >= RM_Resource_Status.length) {
            return (-1);
        }

        // Assert(Valid Resource Index)
        if (Array_Index_General >= RM_Resource_Status[Archive_Index].length) {
            return (-1);
        }

        // Assert(Requested Resource)
        if ((RM_Resource_Status[Archive_Index][Array_Index_General] & 1) > 0) {
            RM_Resource_Status[Archive_Index][Array_Index_General] &= ~1;

            if ((RM_Resource_Status[Archive_Index][Array_Index_General] & 2) > 0) {
                RM_Archive_Information[Archive_Index][2]++;
            } else {
                RM_Archive_Information[Archive_Index][3]--;
            }

            if (RM_Manager_Status == 1) {
                RM_Manager_Status = 2;
            }

            return (0);
        } else {
            return (-3);
        }
    }

    /**
     * Request The Freeing of ALL Resources, Should Be Synchronized Later.
     */
    public static int RM_Free() // Request Free of ALL Resources
    {
        int Loop_Archive;
        int Loop_Resource;

        // Assert(Manager Initialized)
        if (RM_Manager_Status == 0) {
            return (-7);
        }

        for (Loop_Archive = 0; Loop_Archive < 3; Loop_Archive++) {
            for (Loop_Resource = 0; Loop_Resource < RM_Resource_Status[Loop_Archive].length; Loop_Resource++) {

                // Assert(Requested Resource)
                if ((RM_Resource_Status[Loop_Archive][Loop_Resource] & 1) > 0) {
                    RM_Resource_Status[Loop_Archive][Loop_Resource] &= ~1;

                    RM_Archive_Information[Loop_Archive][2]++;

                    if (RM_Manager_Status == 1) {
                        RM_Manager_Status = 2;
                    }
                }
            }

            RM_Archive_Information[Loop_Archive][3] = 0;
        }

        return (0);
    }

    // ------------------------------------------------------------------------------------
    private static void RM_WriteDWORD(int Value) {
        // Writes the value big-endian, as PNG requires, so 0x0000000D becomes 00 00 00 0D. The
        // caller must have sized RM_Data_Decompressed for every byte written.
        RM_Data_Decompressed[RM_Data_Index_Decompressed++] = (byte) (Value >> 24);
        RM_Data_Decompressed[RM_Data_Index_Decompressed++] = (byte) (Value >> 16);
        RM_Data_Decompressed[RM_Data_Index_Decompressed++] = (byte) (Value >> 8);
        RM_Data_Decompressed[RM_Data_Index_Decompressed++] = (byte) (Value);
    }

    /**
     * This Function Will Perform Tasks According to The Requests.
     */
    public int RM_Synchronize() // Synchronize The Manager, Resource Load/Free Operation
    {
        int Temp_DWORD;
        int Temp_WORD;

        int Data_Size_Archived;
        short Data_Size_CompressionDelta;
        int Data_Index_Archived;

        int DeChunk_Header;

        byte[] Data_Archived;
        byte[] HeaderTable;
        DataInputStream Archive_InputStream;
        int Index_Image;
        int Index_Data;
        int File_CurrentOffset;
        int File_DestOffset;
        int File_TableOffset;

        int Loop_Archive;
        int Loop_Resource;

        // Assert(Manager Initialized)
        if (RM_Manager_Status == 0) {
            return (-7);
        } // Assert(Something To Synchronize)
        else if (RM_Manager_Status == 1) {
            return (-1);
        } // Assert(Manager NOT Already Synchronizing)
        else if (RM_Manager_Status != 2) {
            return (-4);
        }
        // Marks the free pass; a re-entrant call from here on returns -4.
        RM_Manager_Status = 3;

        // Step 1 (Free Resources)
        Index_Image = 0;
        // The flat slot counters follow the archive order of RM_ResourceID_To_Index. Each resource
        // advances one of them, and a skipped archive advances them by its whole image and data
        // counts, so they stay aligned with the tables.
        Index_Data = 0;
        for (Loop_Archive = 0; Loop_Archive < 3; Loop_Archive++) {
            if (RM_Archive_Information[Loop_Archive][2] > 0) {
                for (Loop_Resource = 0; Loop_Resource < RM_Resource_Status[Loop_Archive].length; Loop_Resource++) {
                    // Low bits equal to 2 mean loaded but no longer requested; only these are
                    // released, and their loaded bit is cleared.
                    if ((RM_Resource_Status[Loop_Archive][Loop_Resource] & 3) == 2) {
                        // Free Resource
                        if (Loop_Resource < RM_Archive_Information[Loop_Archive][0]) {
                            RM_Array_Image[Index_Image] = null;
                        } else {
                            RM_Array_Data[Index_Data] = null;
                        }

                        RM_Resource_Status[Loop_Archive][Loop_Resource] &= ~2;
                    }

                    // Counters advance for every resource, freed or not, so later slots keep their
                    // positions.
                    if (Loop_Resource < RM_Archive_Information[Loop_Archive][0]) {
                        Index_Image++;
                    } else {
                        Index_Data++;
                    }
                }

                RM_Archive_Information[Loop_Archive][2] = 0;
            } else {
                Index_Image += RM_Archive_Information[Loop_Archive][0];
                Index_Data += RM_Archive_Information[Loop_Archive][1];
            }
        }

        // Collects the freed arrays before the load pass allocates new ones.
        System.gc();

        // Step 2 (Load Resources)
        RM_Manager_Status = 4;

        // Same alignment rule as the free pass: every archive advances the flat counters, loaded
        // or not.
        Index_Image = 0;
        Index_Data = 0;
        for (Loop_Archive = 0; Loop_Archive < 3; Loop_Archive++) {
            if (RM_Archive_Information[Loop_Archive][3] > 0) {
                try {
                    // Archive file names come from kRM_Archive_Names by archive number and are
                    // opened as class resources.
                    Archive_InputStream = new DataInputStream(getClass().getResourceAsStream(kRM_Archive_Names[Loop_Archive]));

                    // Each archive starts with a header of 4 bytes per resource (a 2-byte
                    // big-endian stored size and a 2-byte signed size delta), then the stored data
                    // of all resources in index order. File_CurrentOffset tracks the stream
                    // position and File_DestOffset the start of the current resource's data.
                    File_CurrentOffset = (RM_Resource_Status[Loop_Archive].length) * 4;
                    File_DestOffset = File_CurrentOffset;
                    File_TableOffset = 0;

                    HeaderTable = new byte[File_CurrentOffset];

                    Archive_InputStream.readFully(HeaderTable);

                    for (Loop_Resource = 0; Loop_Resource < RM_Resource_Status[Loop_Archive].length; Loop_Resource++) {
                        // Get Archived Data Size and Decompressed Delta
                        Data_Size_Archived = ((HeaderTable[File_TableOffset++] & 0xFF) << 8) + (HeaderTable[File_TableOffset++] & 0xFF);
                        // The delta is signed. An image's rebuilt PNG size is the stored size plus
                        // the delta, which covers the signature, chunk headers and palette growth
                        // that the archive leaves out.
                        Data_Size_CompressionDelta = (short) (((HeaderTable[File_TableOffset++] & 0xFF) << 8) + (HeaderTable[File_TableOffset++] & 0xFF));

                        // Assert(Requested And Not Loaded)
                        if ((RM_Resource_Status[Loop_Archive][Loop_Resource] & 3) == 1) {
                            // Resources not being loaded are never read, so the stream skips
                            // forward to this one. Example: with 3 resources the header is 12
                            // bytes; stored sizes of 100 and 50 before a requested third resource
                            // give File_DestOffset 162 against File_CurrentOffset 12, so 150 bytes
                            // are skipped.
                            if (File_DestOffset > File_CurrentOffset) {
                                Archive_InputStream.skipBytes(File_DestOffset - File_CurrentOffset);
                                File_CurrentOffset = File_DestOffset;
                            }
                            // Archive-local indexes below the archive's image count are images.
                            if (Loop_Resource < RM_Archive_Information[Loop_Archive][0]) {
                                Data_Archived = new byte[Data_Size_Archived];
                                RM_Data_Decompressed = new byte[Data_Size_Archived + Data_Size_CompressionDelta];

                                Archive_InputStream.readFully(Data_Archived, 0, Data_Size_Archived);

                                // Rebuild a PNG file from the stripped archive data
                                RM_Data_Index_Decompressed = 0;
                                Data_Index_Archived = 0;

                                RM_WriteDWORD(0x89504E47); // PNG Signature
                                RM_WriteDWORD(0x0D0A1A0A);
                                RM_WriteDWORD(0x0000000D); // IHDR Chunk Size (Always 13)
                                RM_WriteDWORD(0x49484452); // IHDR Chunk Name

                                // Packed header bits: 0-9 width, 10-19 height, 20-21 log2 of the
                                // bit depth, and 22-23 colour kind (0 grayscale, 2 carries a
                                // palette, any nonzero kind becomes PNG colour type 3). Bit 24
                                // adds a transparency chunk and bit 25 splits the image data into
                                // 8192-byte chunks. Example: 0x00A080F0 gives width 240, height
                                // 32, depth 4 and kind 2.
                                DeChunk_Header = (((Data_Archived[Data_Index_Archived++] & 0xFF) << 24)
                                        | ((Data_Archived[Data_Index_Archived++] & 0xFF) << 16)
                                        | ((Data_Archived[Data_Index_Archived++] & 0xFF) << 8)
                                        | (Data_Archived[Data_Index_Archived++] & 0xFF));

                                RM_WriteDWORD(DeChunk_Header & 0x000003FF);		// Width
                                RM_WriteDWORD((DeChunk_Header >> 10) & 0x000003FF);	// Height
                                // Stored as a power of two, so the depth byte is 1, 2, 4 or 8.
                                RM_Data_Decompressed[RM_Data_Index_Decompressed++] = (byte) (1 << ((DeChunk_Header >> 20) & 0x00000003));		// Bit-Depth
                                Temp_DWORD = (DeChunk_Header >> 22) & 0x00000003;
                                RM_Data_Decompressed[RM_Data_Index_Decompressed++] = (byte) ((Temp_DWORD == 0) ? 0 : 3);		// Grayscale or Indexed
                                // The three bytes are skipped, not written; a new Java array is
                                // all zeros, so compression, filter and interlace come out as 0.
                                RM_Data_Index_Decompressed += 3;		// Compression, Filter, Interlace (all zero)
                                // The IHDR CRC is copied from the archive, not computed here.
                                RM_WriteDWORD(((Data_Archived[Data_Index_Archived++] & 0xFF) << 24) | ((Data_Archived[Data_Index_Archived++] & 0xFF) << 16) | ((Data_Archived[Data_Index_Archived++] & 0xFF) << 8) | (Data_Archived[Data_Index_Archived++] & 0xFF));

                                // Only kind 2 emits a PLTE chunk.
                                if (Temp_DWORD == 2) {
                                    // The count byte holds the number of entries, with 0 standing
                                    // for 256. The chunk length is entries times 3, so 16 entries
                                    // give 48 bytes and 0 gives 768.
                                    Temp_DWORD = (Data_Archived[Data_Index_Archived++] & 0xFF) * 3;
                                    if (Temp_DWORD == 0) {
                                        Temp_DWORD = 768;
                                    }
                                    RM_WriteDWORD(Temp_DWORD);
                                    RM_WriteDWORD(0x504C5445);	// PLTE Chunk Name

                                    // Palette stored as 4-bit per channel, expand to 8-bit
                                    for (; Temp_DWORD > 0; Temp_DWORD -= 3) {
                                        // Each entry is two stored bytes: red comes from the high
                                        // byte, and green and blue from the two nibbles of the low
                                        // byte, each scaled by 255/15, so 15 becomes 255 and 8
                                        // becomes 136. Each pass writes three output bytes.
                                        Temp_WORD = ((Data_Archived[Data_Index_Archived++] & 0xFF) << 8) + (Data_Archived[Data_Index_Archived++] & 0xFF);

                                        RM_Data_Decompressed[RM_Data_Index_Decompressed++] = (byte) ((Temp_WORD >> 8) * 255 / 15);
                                        RM_Data_Decompressed[RM_Data_Index_Decompressed++] = (byte) (((Temp_WORD >> 4) & 0xF) * 255 / 15);
                                        RM_Data_Decompressed[RM_Data_Index_Decompressed++] = (byte) ((Temp_WORD & 0xF) * 255 / 15);
                                    }

                                    // Stored PLTE CRC, copied like the IHDR one.
                                    RM_WriteDWORD(((Data_Archived[Data_Index_Archived++] & 0xFF) << 24)
                                            | ((Data_Archived[Data_Index_Archived++] & 0xFF) << 16)
                                            | ((Data_Archived[Data_Index_Archived++] & 0xFF) << 8)
                                            | (Data_Archived[Data_Index_Archived++] & 0xFF));
                                }

                                if ((DeChunk_Header & 0x01000000) > 0) {
                                    // One-entry tRNS chunk: palette index 0 is fully transparent
                                    RM_WriteDWORD(0x00000001);
                                    RM_WriteDWORD(0x74524E53);	// tRNS Chunk Name
                                    // The one-byte payload is left as the array's initial zero,
                                    // giving alpha 0 to palette entry 0. The constant CRC that
                                    // follows matches only this fixed payload.
                                    RM_Data_Index_Decompressed += 1;
                                    RM_WriteDWORD(0x40E6D866);	// tRNS CRC
                                }

                                // IDAT data, split in 8192 byte chunks when flagged
                                do {
                                    // Everything left except the 4-byte CRC that follows each
                                    // stored data chunk. When the split bit is set, each pass
                                    // emits at most 8192 bytes and the loop repeats while a full
                                    // chunk was written. Example: 20012 stored bytes remaining
                                    // give chunks of 8192, 8192 and 3616, each followed by its own
                                    // copied CRC.
                                    Temp_DWORD = Data_Size_Archived - Data_Index_Archived - 4;

                                    if (Temp_DWORD > 8192 && (DeChunk_Header & 0x02000000) > 0) {
                                        Temp_DWORD = 8192;
                                    }

                                    RM_WriteDWORD(Temp_DWORD);
                                    RM_WriteDWORD(0x49444154);	// IDAT Chunk Name

                                    System.arraycopy(Data_Archived, Data_Index_Archived,
                                            RM_Data_Decompressed, RM_Data_Index_Decompressed, Temp_DWORD);

                                    RM_Data_Index_Decompressed += Temp_DWORD;
                                    Data_Index_Archived += Temp_DWORD;

                                    RM_WriteDWORD(((Data_Archived[Data_Index_Archived++] & 0xFF) << 24) | ((Data_Archived[Data_Index_Archived++] & 0xFF) << 16) | ((Data_Archived[Data_Index_Archived++] & 0xFF) << 8) | (Data_Archived[Data_Index_Archived++] & 0xFF));
                                } while (Temp_DWORD == 8192);

                                // The standard empty IEND chunk with its fixed CRC closes the
                                // file.
                                RM_WriteDWORD(0x00000000);
                                RM_WriteDWORD(0x49454E44);	// IEND Chunk Name
                                RM_WriteDWORD(0xAE426082);	// IEND CRC

                                // Only the bytes actually written are passed to the platform
                                // decoder.
                                RM_Array_Image[Index_Image] = Image.createImage(RM_Data_Decompressed, 0, RM_Data_Index_Decompressed);
                                RM_Data_Decompressed = null;
                                Data_Archived = null;
                            } else if (Data_Size_CompressionDelta == 0) {
                                RM_Array_Data[Index_Data] = new byte[Data_Size_Archived];
                                Archive_InputStream.readFully(RM_Array_Data[Index_Data], 0, Data_Size_Archived);
                            }

                            // Mark Loaded And Used
                            RM_Resource_Status[Loop_Archive][Loop_Resource] |= 6;

                            // The stream has now consumed this resource, so the position catches
                            // up before the next one.
                            File_CurrentOffset += Data_Size_Archived;

                            System.gc();
                        }

                        // Every resource's data start advances, loaded or not, which is what lets
                        // the skip above jump over unrequested ones.
                        File_DestOffset += Data_Size_Archived;

                        if (Loop_Resource < RM_Archive_Information[Loop_Archive][0]) {
                            Index_Image++;
                        } else {
                            Index_Data++;
                        }
                    }
                    Archive_InputStream.close();
                } catch (Exception E) {
                    // A failure stops this archive's walk: the message is printed and the
                    // pending-load count is still cleared below, so resources not yet reached stay
                    // requested but unloaded.
                    System.out.println("Resource Manager Sync Exception >" + E.toString());
                }

                RM_Archive_Information[Loop_Archive][3] = 0;

                Archive_InputStream = null;
                HeaderTable = null;

                System.gc();
            } else {
                Index_Image += RM_Archive_Information[Loop_Archive][0];
                Index_Data += RM_Archive_Information[Loop_Archive][1];
            }
        }

        // Back to idle once every archive has been processed, whatever happened inside the catch
        // blocks.
        RM_Manager_Status = 1;
        return (0);
    }

    /**
     * One of the VOL_ levels. It is read from and written to the sound store and applied to every
     * Player through setSoundVolume.
     */
    static int SoundVolume = VOL_MEDIUM;
    Image g_imgBackBuffer = null;
    /**
     * paint assigns the frame's own Graphics here on each call, so all drawing through this field
     * goes straight to the frame being painted.
     */
    Graphics g_graBackBuffer = null;
    static Graphics g_BB;
    /**
     * One Player per sound; slot i is built by InitSounds from data slot 23 + i.
     */
    Player[] m_SoundPlayer = new Player[22];
    boolean m_bSoundPlaying;
    int m_iCurrentSound;
    long m_lLastSoundTime;
    short[][] m_sDataImages = new short[21][];
    int[] m_iDataImagesWidth = new int[21];
    /**
     * Set while paint runs. paint returns at once if it is already set, and run skips its repaint
     * request while it is set.
     */
    volatile boolean painting;
    /**
     * The player actor, set by Actor_create when a type-0 actor is built; the camera, HUD, text
     * box and save code all read it.
     */
    static Actor pRayman;
    /**
     * Fist_num is the next slot to fill. It wraps at 2, so a third fist actor would replace slot
     * 0.
     */
    static Actor[] pFist = new Actor[2];
    static int Fist_num = 0;
    static int s_iCageTotal; // Number of Cages in The Level
    static int s_iCageOpened; // Number of Cages Opened/Freed
    static int s_iLumsTotal; // Number of Lums on The Map
    static int s_iLumsTaken; // Number of Lums Taken
    static Actor s_actorCheckpoint = null; // Last Checkpoint Actor
    /**
     * Row 0 holds the totals and rows 1-9 the levels. A -1 in a level's total columns means the
     * level was never saved, which the sign text box shows as a placeholder.
     */
    static byte[][] s_synopsis = null; // Lums taken/total and cages opened/total per level, [0] is the sum
    static int s_iLeftToDie; // Number of Actors Which Will Die Before Exiting The Current Level
    /**
     * Sector size in pixels, the same 240x320 as the screen, followed by the grid size in sectors.
     */
    short m_sectors_width;
    short m_sectors_height;
    byte m_sectors_nbrWidth;
    byte m_sectors_nbrHeight;
    /**
     * Four sector numbers around the camera, refreshed by AM_setCurrentSector on every AM_step.
     */
    byte[] m_sectors_activeSector;
    /**
     * For each sector, the indexes into actors of the bucketed actors whose position fell in it
     * when AM_initSectors ran; nothing here re-buckets actors as they move.
     */
    byte[][] m_sectors_actorIds;
    /**
     * Actors of the current level. Indexes below m_actors_1stAlwaysActive are sector-bucketed, and
     * the rest are stepped every frame wherever the camera is.
     */
    Actor[] actors;
    int m_actors_1stAlwaysActive;
    static int m_gameFrame_prevState; // Main State Machine
    /**
     * Inner state values: 0 load or reload, 1 run, 2 game over, 3 level left, 4 exit confirmation,
     * 6 new game, 7 change level, 8 resume, 9 restart.
     */
    static int m_gameFrame_curState; // Main State Machine
    static boolean m_gameFrame_paused; // Is The Game Paused
    static int m_gameFrame_msgId; // Message ID
    static int m_gameFrame_msgPar; // Message Parameter
    static byte m_gameFrame_curLevel;  // Current Level Index (-1 For Home)
    static byte m_gameFrame_unlockedLevel; // Total Number of Unlocked Levels
    static byte m_gameFrame_nbLevels;           // Total Number of Levels
    static byte m_gameFrame_nLife; // Total Number of Lives For Rayman
    static byte m_gameFrame_nEnergy; // Total Number of Energy Points For Rayman
    /**
     * Title-screen progress in outer state 2: 0 until the sound prompt is answered, 1 loads the
     * home screen and 2 waits for a key. It reaches 3 on that key, and Menu_DoAI ignores keys
     * until then.
     */
    byte m_byMainLoadingState;
    /**
     * Level last built by GameFrame_loadLevel. It starts at -2 so the first call always loads, and
     * is set to -1 to force a reload of any level other than home.
     */
    static int m_iPrevLevel;
    /**
     * Sub-step inside the current inner state, raised once per frame. States draw a loading
     * message at step 0 and do the heavy work on a later step, so the message is on screen before
     * the frame blocks.
     */
    static int m_gameStateStep = 0;
    /**
     * Up to 8 menu entries, holding the labels and the action ids that Menu_DoAI switches on;
     * m_gameMenu_nItem counts the filled ones.
     */
    String[] m_gameMenu_items_pStr = new String[8];
    short[] m_gameMenu_items_id = new short[8];
    AnimData m_gameMenu_pData;
    Anim[] m_gameMenu_pAnims;
    /**
     * Current menu page (0 main, 1 pause, 3 credits, 4 help) and selected entry; on the help page
     * the selection is the page of help text.
     */
    int m_gameMenu_idCurPage;
    int m_gameMenu_idCurSel;
    int m_gameMenu_nItem;
    /**
     * Number of help strings, counted by Menu_LoadHelp and used to clamp help pages.
     */
    byte m_byHelpLength;
    /**
     * Set when leaving the pause page for restart or the main menu, so the next init frame redraws
     * the game frame under the loading text.
     */
    static boolean m_bClearBackMenu = false;

    /**
     * Outer state used by SysFrame_doLoop: 0 startup, 1 logo, 2 title, 3 game, 4 game over, 5
     * level left, 6 ending, 7 credits.
     */
    int curState;
    /**
     * Start time of the logo or level-complete display. The next field is the time a level
     * started; keyPressed drops presses for 200 ms after it.
     */
    long lStartMill;
    long lStartMillForKeyDelay;
    /**
     * Counts painted frames. The help page and the tutorial box also reset it and use it as their
     * frame timer.
     */
    static int m_iGlobalTicker;
    /**
     * Bounce direction, +1 or -1, of each menu arrow.
     */
    byte m_byMenuRArrowDirection = 1;
    byte m_byMenuLArrowDirection = 1;
    byte m_byMenuVArrowDirection = 1;

    /**
     * Credits scroll position in pixels, advanced by 2 per frame.
     */
    static int m_iAboutTicker;
    /**
     * One flag per save-store record, with index = record id - 1: records 1-9 hold per-level actor
     * states, 10 the synopsis and 11 the level-0 state. A record's content is read back only when
     * its flag is 1, and the flags persist in their own store.
     */
    static byte[] m_RecordUsedFlag = new byte[11];
    /**
     * Set to 1 by paint when SysFrame_doLoop asks to exit; run then saves the volume and destroys
     * the MIDlet on its next pass.
     */
    private char m_chExitRequested;
    /**
     * Map size in 16-pixel tiles.
     */
    short m_sBackgroundHeight;
    short m_sBackgroundWidth;
    /**
     * Camera top-left in world pixels.
     */
    public int m_iBackgroundX;
    public int m_iBackgroundY;
    /**
     * Tiles per row of the tileset image, used to find a tile id's source rectangle.
     */
    public int m_iBackgroundTileCountX;
    public int m_iBackgroundLeftUpX;
    public int m_iBackgroundLeftUpY;
    public boolean m_bBackgroundFastMode;
    /**
     * Aligned tile rectangle already drawn into the background buffer; an X0 below 0 (set by
     * Fast_Init) forces a full redraw.
     */
    int m_iBackgroundPrevMapX0,
            m_iBackgroundPrevMapY0,
            m_iBackgroundPrevMapX1,
            m_iBackgroundPrevMapY1;
    /**
     * Wrap-around tile buffer one tile larger than the screen in each direction, created by
     * setFastMode.
     */
    Image m_imgBackground = null;
    Graphics m_graBackground = null;

    Font m_fontGeneral;
    public int m_iImageResID;
    int m_iBackgroundDataIndex;
    /**
     * While true, drawImageEx subtracts the camera position, so coordinates are world pixels.
     * Screen-space drawing clears it for a moment and restores it.
     */
    static boolean m_bBackgroundUsed;
    /**
     * Three HUD panels: 0 energy and lives, 1 cages, 2 lums. The second array counts frames spent
     * in each panel's current display state.
     */
    static byte[] m_byStatusDisplay = new byte[3];
    static byte[] m_byStatusDisplayCounter = new byte[3];
    /**
     * Keeps every panel pinned in its shown state; any key press clears it.
     */
    boolean m_bUpdateStatus;
    /**
     * Logical key codes from Input_Tick: the code held this frame, and the codes newly pressed and
     * newly released.
     */
    public short currentKey;
    public short pressedKey;
    public short releasedKey;
    /**
     * Set to 2 by every key event. paint calls Input_Tick while it is positive, so the first tick
     * reports the edge and the second clears pressedKey again.
     */
    int m_iKeyCheckCounter;
    public boolean showDebug = false;
    /**
     * Raw code of the last key pressed.
     */
    public int realKeyCode;
    public String exceptionInfo = new String();
    public String[] debugString = new String[5];
    /**
     * Start time of the last frame, for the 45 ms pacing in run.
     */
    static long _nUpdateTimer;

    /**
     * Draws a w by h piece of an image slot at (dstx, dsty). Normally the whole image is drawn
     * offset under a clip; with flag 0x4000 the piece is mirrored horizontally through drawRegion.
     * The clip is left set to the piece.
     */
    void drawImageEx(int dstx, int dsty, int w, int h,
            int iImageIndex, int sx, int sy, int flag) {
        // While a background is in use, coordinates are world pixels and the camera is subtracted
        // here.
        if (m_bBackgroundUsed) {
            dstx = dstx - m_iBackgroundX;
            dsty = dsty - m_iBackgroundY;
        }
        g_graBackBuffer.setClip(dstx, dsty, w, h);
        if ((flag & 0x4000) == 0) {
            g_graBackBuffer.drawImage(RM_GetImage(iImageIndex), dstx - sx, dsty - sy, Graphics.TOP | Graphics.LEFT);
        } else {
            g_graBackBuffer.drawRegion(RM_GetImage(iImageIndex), sx, sy, w, h, Sprite.TRANS_MIRROR, dstx, dsty, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Order matters: the manager is initialized before anything can request resources, and the
     * thread starts last so that run and paint see every field set.
     */
    public Game() {
        this.setFullScreenMode(true);
        RM_Initialize();
        this.SysFrame_PhysicalInitI();
        m_fontGeneral = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // -2 differs from the home value -1, so the first GameFrame_loadLevel call always loads.
        m_iPrevLevel = -2;
        m_bBackgroundUsed = false;
        this.InitSound();
        Display.getDisplay(GameMidlet.Instance_Midlet).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Once the canvas is hidden, paint does nothing, sound stops and all key state is cleared, so
     * a key released while hidden cannot stay held.
     */
    protected void hideNotify() {
        GameMidlet.bSuspended = true;
        StopSound();
        currentKey = 0;
        pressedKey = 0;
        releasedKey = 0;
        m_keys = 0;
    }

    protected void showNotify() {
        GameMidlet.bSuspended = false;
        currentKey = 0;
        pressedKey = 0;
        releasedKey = 0;
        m_keys = 0;
        // On returning to the screen during play in a level, the pause page opens instead of play
        // resuming directly.
        if (m_gameFrame_curLevel >= 0 && this.curState == 3) {
            Game.m_gameFrame_paused = true;
            Menu_SetCurrentPage(1);
            this.pressedKey = 0;
        }
    }

    /**
     * All game logic runs inside paint. Input is ticked first so this frame's states see fresh key
     * edges, the frame's Graphics becomes the drawing target, and a nonzero return from the state
     * machine requests exit.
     */
    public void paint(Graphics graFrontBuffer) {
        if (painting || GameMidlet.bSuspended) {
            return;
        }
        painting = true;

        m_iGlobalTicker++;
        if (m_iKeyCheckCounter > 0) {
            Input_Tick();
        }
        if (g_graBackBuffer != graFrontBuffer) {
            g_graBackBuffer = graFrontBuffer;
        }
        if (SysFrame_doLoop() != 0) {
            m_chExitRequested = 1;
        }
        // The star key, which Input_Tick reports as 0x400, toggles the debug flag.
        if ((pressedKey & 0x400) != 0) {
            if (!showDebug) {
                showDebug = true;
            } else {
                showDebug = false;
            }
        }

        painting = false;
    }

    /**
     * Clears the suspended flag and asks for a repaint.
     */
    public void start() {
        if (GameMidlet.bSuspended) {
            GameMidlet.bSuspended = false;
        }

        repaint();
    }

    /**
     * Frame loop. It exits when asked; otherwise it requests a repaint and waits for it unless one
     * is running, then spins with yield until 45 ms have passed since the previous frame began,
     * about 22 frames per second.
     */
    public void run() {
        while (true) {
            if (m_chExitRequested == 1) {
                GameFrame_SaveSound();
                GameMidlet.Instance_Midlet.destroyApp(true);
                return;
            }
            if (!painting) {
                this.repaint();
                this.serviceRepaints();
            }

            while (System.currentTimeMillis() - _nUpdateTimer < 45) {
                Thread.yield();
            }
            _nUpdateTimer = System.currentTimeMillis();
        }
    }

    /**
     * Reads little-endian, low byte first, so bytes 0x34, 0x12 give 0x1234. The result is a short,
     * so values above 0x7FFF come back negative.
     */
    static short ReadUnsignedShort(byte[] buf, int nOff) {
        return (short) (buf[nOff] & 0xff | (buf[nOff + 1] & 0xff) << 8);
    }

    /**
     * Wraps new Actor and records special actors by objType: the player, the two fist slots, and
     * lum and cage counts that become the level's totals, which Scene_Load zeroes first.
     */
    Actor Actor_create(byte[] data) {
        Actor obj = new Actor(data);
        switch (obj.objType) {
            case 0: // Rayman
                pRayman = obj;
                break;
            case 1: // Rayman fist
                pFist[Fist_num++] = obj;
                if (Game.Fist_num == 2) {
                    Game.Fist_num = 0;
                }
                break;
            case 2: // Lums
                s_iLumsTotal++;
                break;
            case 12: // Cage
                s_iCageTotal++;
                break;
            case 22: // Morph collectible
                // A type-22 actor whose V[5] names another actor type gets a companion actor of
                // that type. That type's image, animation data and build steps run with a sync
                // after each. Then an 11-byte descriptor (6 header bytes plus 5 zero parameter
                // bytes) with id 0 and type V[5] reuses bytes 2-5 of this actor's data.
                if (obj.V[5] != 0 && obj.V[5] != 22) {
                    // Load morphed animation
                    for (int i = 1; i < 4; i++) {
                        this.flagActorType(obj.V[5], i);
                        this.RM_Synchronize();
                    }
                    byte[] morphData = new byte[11];
                    morphData[0] = 0;
                    morphData[1] = (byte) obj.V[5];
                    morphData[2] = data[2];
                    morphData[3] = data[3];
                    morphData[4] = data[4];
                    morphData[5] = data[5];
                    obj.actorReference = new Actor(morphData);
                    obj.stateFlag |= 0x20;
                    obj.m_sInitStateFlag |= 0x20;
                }
                break;
            default:
                break;
        }
        return obj;
    }

    /**
     * The order is required: counters reset before Actor_create counts lums and cages, the sectors
     * need the finished actor array, and saved level state is applied to those actors last.
     */
    void Scene_Load(int iSceneIndex) {
        Game.s_iCageTotal = 0;
        Game.s_iLumsTotal = 0;
        Game.s_iLeftToDie = 0;
        m_gameFrame_nEnergy = 5;

        AM_actorFactory(RM_Array_Data[iSceneIndex], 0);

        AM_initSectors();
        GameFrame_LoadLevelInfo(m_gameFrame_curLevel);
    }

    /**
     * Splits the world into screen-sized sectors and lists the bucketed actors by their position
     * at this moment. The grid has one extra row and column: a map 100 tiles wide is 1600 px,
     * giving 1600/240 + 1 = 7 columns. Two passes over the actors count per sector and then fill
     * exact-size arrays. actorIndex is a byte, so stored indexes stop at 127.
     */
    void AM_initSectors() {
        int i, x, y, sectorIndex;

        m_sectors_width = 240;
        m_sectors_height = 320;
        m_sectors_nbrWidth = (byte) (((m_sBackgroundWidth << 4) / m_sectors_width) + 1);
        m_sectors_nbrHeight = (byte) (((m_sBackgroundHeight << 4) / m_sectors_height) + 1);

        m_sectors_activeSector = new byte[4];

        byte actorIndex;
        byte[] sectorLength = new byte[m_sectors_nbrWidth * m_sectors_nbrHeight];
        for (i = 0; i < sectorLength.length; i++) {
            sectorLength[i] = 0;
        }

        for (actorIndex = 0; actorIndex < m_actors_1stAlwaysActive; actorIndex++) {
            // Actor x and y hold pixel positions times 256.
            x = (int) (actors[actorIndex].x >> 8);
            y = (int) (actors[actorIndex].y >> 8);
            sectorIndex = AM_getSector(x, y);
            sectorLength[sectorIndex]++;
        }

        m_sectors_actorIds = new byte[m_sectors_nbrWidth * m_sectors_nbrHeight][];
        for (i = 0; i < m_sectors_actorIds.length; i++) {
            m_sectors_actorIds[i] = new byte[sectorLength[i]];
            // From here the count array becomes the fill position of each sector.
            sectorLength[i] = 0; // reused as fill index from here
        }

        for (actorIndex = 0; actorIndex < m_actors_1stAlwaysActive; actorIndex++) {
            x = (int) (actors[actorIndex].x >> 8);
            y = (int) (actors[actorIndex].y >> 8);
            sectorIndex = AM_getSector(x, y);
            m_sectors_actorIds[sectorIndex][sectorLength[sectorIndex]++] = actorIndex;
        }

        sectorLength = null;
    }

    /**
     * Row-major sector number with no range check: (500, 700) with 7 columns is column 2, row 2,
     * sector 16.
     */
    int AM_getSector(int x, int y) {
        int sectorColumn = x / m_sectors_width;
        int sectorRow = y / m_sectors_height;
        return (sectorRow * m_sectors_nbrWidth + sectorColumn);
    }

    /**
     * The view is exactly one sector in size, so the camera's sector plus the sectors to its
     * right, below and below-right cover everything on screen. Example: sector 16 with 7 columns
     * gives 16, 17, 23 and 24. Numbers past the grid are skipped by AM_step's length check.
     */
    void AM_setCurrentSector(int camX, int camY) {
        m_sectors_activeSector[0] = (byte) AM_getSector(camX, camY);
        m_sectors_activeSector[1] = (byte) (m_sectors_activeSector[0] + 1);
        m_sectors_activeSector[2] = (byte) (m_sectors_activeSector[0] + m_sectors_nbrWidth);
        m_sectors_activeSector[3] = (byte) (m_sectors_activeSector[2] + 1);
    }

    static int raymanFrameId = 0;
    static int raymanModuleX = 0;
    static int raymanDraw = 0;

    /**
     * Updates and draws actors for one frame: first the bucketed actors in the four active
     * sectors, each list walked from its end, then every always-active actor. An actor with flag
     * 0x40 stands in for its actorReference, and one with flag 8 is skipped. While paused, actors
     * are drawn but not stepped, and only actors that overlap the view are drawn.
     */
    void AM_step(int camX, int camY, int camW, int camH) {
        int i;
        int sector;
        int j;
        Actor actor;
        raymanFrameId = 0;
        this.AM_setCurrentSector(camX, camY);
        for (j = 0; j < m_sectors_activeSector.length; j++) {
            sector = m_sectors_activeSector[j];
            // Skips sector numbers beyond the grid, which appear at the right and bottom edges.
            if (m_sectors_actorIds.length > sector && m_sectors_actorIds[sector] != null) {
                for (i = m_sectors_actorIds[sector].length - 1; i >= 0; i--) {
                    actor = actors[m_sectors_actorIds[sector][i]];
                    if ((actor.stateFlag & 0x40) != 0) {
                        actor = actor.actorReference;
                    }
                    if (actor != null && (actor.stateFlag & 8) == 0) {
                        if (!m_gameFrame_paused) {
                            actor.step();
                            actor.ai();
                        }
                        if (this.Camera_IsVisible(actor)) {
                            actor.draw();
                        }
                    }
                }
            }
        }
        raymanDraw = 1;
        for (i = m_actors_1stAlwaysActive; i < actors.length; i++) {
            actor = actors[i];
            if ((actor.stateFlag & 0x40) != 0) {
                actor = actor.actorReference;
            }
            if (actor != null && (actor.stateFlag & 8) == 0) {
                if (!m_gameFrame_paused) {
                    actor.step();
                    actor.ai();
                }
                if (this.Camera_IsVisible(actor)) {
                    actor.draw();
                }
            }
        }
    }

    /**
     * Builds the level's actors from a scene buffer. It loads a resource around the work and frees
     * it at the end, clears old actor references, unpacks the column layout, reloads asset sets
     * per actor type, creates the actors, partitions them and links type-22 actors to type-25
     * ones.
     */
    void AM_actorFactory(byte[] pBuf, int nStartOffset) {
        int i, actorCount, j;
        this.RM_Load(1610612992);
        this.RM_Synchronize();

        s_actorCheckpoint = null;
        pRayman = null;
        pFist[0] = null;
        pFist[1] = null;

        if (this.actors != null) {
            for (i = 0; i < this.actors.length; i++) {
                this.actors[i] = null;
            }
        }
        this.actors = null;

        byte[][] tempData;
        int Offset_Parameters;

        // One unsigned byte of actor count, so at most 255 actors.
        actorCount = pBuf[nStartOffset++] & 0xFF;
        this.actors = new Actor[actorCount];

        tempData = new byte[actorCount][];

        // Seven interleaved columns (parameter count, id, type, ...), then the parameters
        Offset_Parameters = nStartOffset + actorCount * 7;

        // Column c of actor i sits at column start + i + count*c, and each actor's parameters
        // follow the previous actor's in one run after the columns. Example: 3 actors starting at
        // offset 1 put actor 1's type (column 2) at 1 + 1 + 3*2 = 8. tempData[i][0] is the id and
        // [1] the type.
        for (i = 0; i < actorCount; i++) {
            int NbParameters = pBuf[nStartOffset] & 0xFF;
            tempData[i] = new byte[6 + NbParameters];

            tempData[i][0] = pBuf[nStartOffset + actorCount * 1];
            tempData[i][1] = pBuf[nStartOffset + actorCount * 2];
            tempData[i][2] = pBuf[nStartOffset + actorCount * 3];
            tempData[i][3] = pBuf[nStartOffset + actorCount * 4];
            tempData[i][4] = pBuf[nStartOffset + actorCount * 5];
            tempData[i][5] = pBuf[nStartOffset + actorCount * 6];

            for (j = 0; j < NbParameters; j++) {
                tempData[i][6 + j] = pBuf[Offset_Parameters++];
            }

            nStartOffset++;
        }

        // Release all actor types first
        for (i = 0; i < 28; i++) {
            // Every type's assets are released first. RM_Load on a resource still loaded cancels
            // its pending free, so assets shared with the previous level stay in memory across the
            // rounds below.
            this.flagActorType(i, 0);
        }

        // Round 1 requests images, round 2 animation data, and round 3 frees that data again while
        // building animations from it. The sync after each round means round 3 finds its data
        // loaded. Type 26 is always included, and repeated requests for one type only return
        // warnings.
        for (i = 1; i < 4; i++) {
            for (j = 0; j < actorCount; j++) {
                this.flagActorType(tempData[j][1], i);
            }
            // Preload particles
            this.flagActorType(26, i);
            this.RM_Synchronize();
        }
        // Destroy unused actor data
        for (i = 0; i < 28; i++) {
            // Animations whose flag bit 2 is clear were released by flagActorType above and are
            // dropped.
            if (Actor.aniData[i] != null && (Actor.aniData[i].flag & 2) == 0) {
                Actor.aniData[i] = null;
            }
        }
        System.gc();

        // Types 0, 1, 10, 11 and 25 fill the array from the end and all others from the front, and
        // m_actors_1stAlwaysActive marks the split. Example: types 3, 0, 7, 25, 4 end up in the
        // order 3, 7, 4, 25, 0, with the split at 3.
        int firstFree = 0;
        int lastFree = actorCount - 1;
        for (i = 0; i < actorCount; i++) {
            Actor actor = this.Actor_create(tempData[i]);
            switch (tempData[i][1]) {
                case 0:
                case 1:
                case 10:
                case 11:
                case 25:
                    // These actors have to be updated always
                    this.actors[lastFree--] = actor;
                    break;

                default:
                    this.actors[firstFree++] = actor;
                    break;
            }
            tempData[i] = null;
        }
        tempData = null;
        this.m_actors_1stAlwaysActive = lastFree + 1;

        // Link actors of type 22 to the V[0]-th actor of type 25
        for (i = 0; i < this.actors.length; i++) {
            switch (this.actors[i].objType) {
                case 22: {
                    // V[0] counts from zero among type-25 actors in final array order and is
                    // replaced by that actor's array index, also stored in m_iInitV so resets keep
                    // it. V[0] = 1 picks the second type-25 actor; with no match, V[0] stays as it
                    // was.
                    int actorRef = this.actors[i].V[0];

                    for (j = 0; j < this.actors.length; j++) {
                        if (this.actors[j].objType == 25 && (--actorRef) < 0) {
                            this.actors[i].V[0] = j;
                            this.actors[i].m_iInitV[0] = j;
                            break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        this.RM_Free(1610612992);
    }

    /**
     * Each actor type has an 11-byte record in data slot 0: a 4-byte image resource ID, the image
     * index byte, a 4-byte data resource ID and the data index byte. A -1 in any field marks a
     * type with no assets. State 0 releases the assets, 1 requests the image, 2 the animation
     * data, and 3 frees the data and builds the animation.
     */
    void flagActorType(int iActorType, int iLoadState) {
        int kImage_ResourceID = 0;
        int kData_ResourceID = 0;
        int kImage_Index = 0;
        int kData_Index = 0;

        byte[] actorArray = RM_Array_Data[0];
        int offset = 11 * iActorType;
        kImage_ResourceID = this.ReadInt(actorArray, offset + 0);
        kImage_Index = actorArray[offset + 4];
        kData_ResourceID = this.ReadInt(actorArray, offset + 5);
        kData_Index = actorArray[offset + 9];

        if (kImage_ResourceID == -1 || kData_ResourceID == -1 || kImage_Index == -1 || kData_Index == -1) {
            return;
        }
        switch (iLoadState) {
            case 0: // Destroy
                this.RM_Free(kImage_ResourceID);
                this.RM_Free(kData_ResourceID);
                if (Actor.aniData[iActorType] != null) {
                    Actor.aniData[iActorType].flag &= ~2;
                }
                break;
            case 1: // Load Image data
                this.RM_Load(kImage_ResourceID);
                break;
            case 2: // Load Animation data
                this.RM_Load(kData_ResourceID);
                break;
            case 3: // Build animation from loaded data
                // The free only takes effect at the next sync, so the data is still present for
                // AniLoad on the next line.
                this.RM_Free(kData_ResourceID);
                Actor.AniLoad(kData_Index, kImage_Index);
                break;
            default:
                break;
        }
    }

    /**
     * Resets the inner state machine to state 0 and sets fresh new-game values.
     */
    boolean GameFrame_PhysicalInitI() {
        m_gameStateStep = 0;
        this.lStartMillForKeyDelay = System.currentTimeMillis();
        Game.m_gameFrame_curState = 0;

        GameFrame_InitNewGame();
        return true;
    }

    /**
     * New game values: level -1 (home), one level unlocked, 3 lives and 5 energy.
     */
    void GameFrame_InitNewGame() {
        m_gameFrame_curLevel = -1;
        m_gameFrame_unlockedLevel = 1;
        m_gameFrame_nLife = 3;
        m_gameFrame_nEnergy = 5;
    }

    /**
     * Reads big-endian, unlike ReadUnsignedShort.
     */
    int ReadInt(byte[] data, int offset) {
        return (((data[offset++] & 0xFF) << 24) | ((data[offset++] & 0xFF) << 16) | ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF));
    }

    /**
     * Rebuilds assets only when the level differs from m_iPrevLevel; any call for a level of 0 or
     * more then resets the actors and camera. The scene table in data slot 68 has 15 bytes per
     * row: three 4-byte resource IDs at 0, 5 and 10, each followed by an index byte at 4, 9 and
     * 14. Returns true on every path, including after an exception.
     */
    boolean GameFrame_loadLevel(int iLevel) {
        int offset, i, iActorLoop;
        byte[] sceneMapData;
        System.gc();

        try {
            if (iLevel != m_iPrevLevel) {
                this.RM_Load(1610615059);
                this.RM_Synchronize();
                m_bBackgroundUsed = false;

                // 15 bytes per level: actors id, index, scene id, index, image id, index
                sceneMapData = RM_Array_Data[68];
                // One row more than the count of numbered levels, because row 0 is level 0: 10
                // rows give 9.
                m_gameFrame_nbLevels = (byte) ((sceneMapData.length / 15) - 1);

                // Every level's resources are freed first, so only the target level's are loaded
                // below.
                offset = 0;
                for (i = 0; i < sceneMapData.length / 15; i++) {
                    this.RM_Free(ReadInt(sceneMapData, offset + 0));
                    this.RM_Free(ReadInt(sceneMapData, offset + 5));
                    this.RM_Free(ReadInt(sceneMapData, offset + 10));
                    offset += 15;
                }
                this.RM_Synchronize();
                offset = iLevel * 15;

                // Level -1 would point before the table, so only levels of 0 or more use the row
                // offset.
                if (iLevel != -1)   // Not In Home
                {
                    this.StopSound();
                    Menu_Free(true);
                    this.RM_Load(ReadInt(sceneMapData, offset + 0));
                    this.RM_Load(ReadInt(sceneMapData, offset + 5));
                    this.RM_Load(ReadInt(sceneMapData, offset + 10));
                    Status_ShowAll();
                    this.RM_Synchronize();

                    // Byte 14 selects the tileset image slot and byte 4 the map data slot. The map
                    // is set up before the scene because AM_initSectors sizes its grid from the
                    // map.
                    CreateTiledBackground(sceneMapData[offset + 14], sceneMapData[offset + 4]);
                    setFastMode(true, 240, 320);
                    Scene_Load(sceneMapData[offset + 9]);
                    // The scene resource is freed once Scene_Load has copied its actors out.
                    this.RM_Free(ReadInt(sceneMapData, offset + 5));

                    if (iLevel != 0 && iLevel != 1) {
                        this.RM_Free(1610613040);
                    } else {
                        this.RM_Load(1610613040);
                    }
                } else {
                    // Home screen: the menu draws from animation set 26, and the main-menu assets
                    // load only if image slot 18 is missing.
                    Actor.AniLoad(7, 5);

                    this.m_gameMenu_pData = Actor.aniData[26];
                    if (RM_Array_Image[18] == null) {
                        Menu_LoadMain();
                    }
                    Menu_SetCurrentPage(0);
                }
                this.RM_Free(1610615059);
                this.RM_Synchronize();
                // Recorded only after a complete load; an exception leaves the old value, so the
                // next call tries again.
                m_iPrevLevel = iLevel;
            }
            if (iLevel >= 0 && this.actors != null) {
                // Reset actors to their initial values
                for (iActorLoop = 0; iActorLoop < this.actors.length; iActorLoop++) {
                    // Referenced companion actors are reset along with their owners.
                    this.actors[iActorLoop].Actor_Reset();
                    if (this.actors[iActorLoop].actorReference != null) {
                        this.actors[iActorLoop].actorReference.Actor_Reset();
                    }
                }
                this.pFocusActor = pRayman;
                // The camera starts with the player 40 px from the left and 80 px from the top
                // (240/6 and 320/4) before setCameraPos clamps it, and Fast_Init forces a full
                // background redraw.
                this.setCameraPos((int) ((pRayman.x >> 8) - 240 / 6), (int) ((pRayman.y >> 8) - 320 / 4), pFocusActor);
                this.Fast_Init();
                return true;
            }
        } catch (Exception e) {
            System.out.println("GameFrame_loadLevel Exception : " + e.toString());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * One gameplay frame: background, actors, then HUD and text box unless paused. Module 23 of
     * animation set 26 is drawn at the bottom-right (modules[n][2] and [3] serve as width and
     * height) once the state is past its first step, in inner state 1 or outer state 4.
     */
    void GameCore() {
        if (Game.m_gameFrame_curLevel >= 0) {
            this.fastDraw(g_graBackBuffer, 240, 320);
        }
        if (m_bBackgroundUsed) {
            AM_step(m_iBackgroundX, m_iBackgroundY, 240, 320);
        }
        if (!Game.m_gameFrame_paused) {
            Status_Draw();
            IngameTextbox_Draw();
        }
        if (m_gameStateStep != 0 && (m_gameFrame_curState == 1 || this.curState == 4)) {
            // m_bBackgroundUsed is the flag drawImageEx uses to subtract the camera; it is cleared
            // around screen-space drawing and restored after.
            boolean bBackgroundState = m_bBackgroundUsed;
            m_bBackgroundUsed = false;
            Actor.drawModule(Actor.aniData[26], 23,
                    240 - Actor.aniData[26].modules[23][2],
                    320 - Actor.aniData[26].modules[23][3], 0, this.g_graBackBuffer);

            m_bBackgroundUsed = bBackgroundState;
        }
    }

    /**
     * Either plays the level (camera, then GameCore) or, when paused or on the home screen, draws
     * the menu over the frozen level and starts sound 36 unless paused. It then handles the one
     * posted message and clears it: 1 costs a life, 2 changes level unless it is already current,
     * 4 opens exit confirmation and 5 returns home.
     */
    void GameFrame_StateRun() {
        if (!Game.m_gameFrame_paused && Game.m_gameFrame_curLevel >= 0) {
            this.Camera_Tick();
            this.GameCore();
        } else {
            if (Game.m_gameFrame_curLevel >= 0) {
                this.fastDraw(g_graBackBuffer, 240, 320);
            }
            this.Menu_Draw();
            if (!Game.m_gameFrame_paused) {
                this.PlaySound(36, false, 255);
            }
            Actor.drawModule(Actor.aniData[26], 23,
                    240 - Actor.aniData[26].modules[23][2],
                    320 - Actor.aniData[26].modules[23][3] - Menu_GetVArrowPos(),
                    0, this.g_graBackBuffer);
        }
        switch (m_gameFrame_msgId) {
            case 1:
                // With lives left, the same level reloads; m_iPrevLevel is unchanged, so only
                // actors and camera are reset. Without lives, the game-over state follows.
                if (m_gameFrame_nLife > 0) {
                    m_gameFrame_nLife--;
                    m_gameFrame_nEnergy = 5;
                    m_gameStateStep = 0;
                    m_gameFrame_prevState = 1;
                    m_gameFrame_curState = 0;
                } else {
                    m_gameFrame_prevState = 1;
                    m_gameFrame_curState = 2;
                }
                break;

            case 2:
                if (m_gameFrame_msgPar == m_gameFrame_curLevel) {
                    break;
                }
                m_gameFrame_prevState = 1;
                m_gameFrame_curState = 7;
                break;

            case 4:
                m_gameFrame_prevState = 1;
                m_gameFrame_curState = 4;
                break;

            case 5:
                m_gameFrame_curLevel = -1;
                m_gameStateStep = 0;
                m_gameFrame_prevState = 1;
                m_gameFrame_curState = 0;
                break;

            default:
                break;
        }
        m_gameFrame_msgId = 0;
    }

    /**
     * Step 0 only draws the loading text over what is on screen. The next frame loads the level,
     * starts the music, clears input and some player V slots, and starts the 200 ms key delay
     * before switching to the run state. Pausing is cleared on every call.
     */
    void GameFrame_StateInit() {
        m_gameFrame_paused = false;

        if (m_gameStateStep == 0) {
            StopSound();
            if (m_iPrevLevel == -1 && RM_GetImage(18) != null) {
                g_graBackBuffer.setClip(0, 0, 240, 320);
                g_graBackBuffer.drawImage(RM_GetImage(18),
                        (240) >> 1, (320) >> 1, Graphics.VCENTER | Graphics.HCENTER);
            } else if (m_bClearBackMenu) {
                this.fastDraw(g_graBackBuffer, 240, 320);
                m_bClearBackMenu = false;
            }
            g_graBackBuffer.setFont(this.m_fontGeneral);
            // Text height depends on context: from home with the pause page recorded it is 110,
            // from home otherwise 263, and in a level 110.
            if (m_iPrevLevel == -1) {
                if (m_gameMenu_idCurPage == 1) {
                    Menu_DrawString(RM_GetString(2949259), (240
                            - Menu_GetStringWidth(RM_GetString(2949259))) >> 1,
                            110, 0);
                } else {
                    Menu_DrawString(RM_GetString(2949259), (240
                            - Menu_GetStringWidth(RM_GetString(2949259))) >> 1,
                            263, 0);
                }
            } else {
                Menu_DrawString(RM_GetString(2949259), (240
                        - Menu_GetStringWidth(RM_GetString(2949259))) >> 1,
                        110, 0);
            }
        } else {
            boolean isLoadSuccess = GameFrame_loadLevel(m_gameFrame_curLevel);
            if (isLoadSuccess) {
                // Level 0 music is started with 255 loops; other levels start sound 27 once,
                // stopping the current sound.
                if (m_gameFrame_curLevel == 0) {
                    this.PlaySound(35, false, 255);
                } else {
                    this.PlaySound(27, true);
                }
                Status_ShowAll();
                currentKey = 0;
                pressedKey = 0;
                releasedKey = 0;
                m_keys = 0;
                pRayman.V[5] = 0;
                pRayman.V[4] = 0;
                pRayman.V[3] = 0;
                this.lStartMillForKeyDelay = System.currentTimeMillis();
                m_gameFrame_prevState = 0;
                m_gameFrame_curState = 1;
            }
        }
        m_gameStateStep++;
    }

    /**
     * Takes three frames: draw the loading screen, reset the save data, then start level 0. If a
     * save exists, its flags are cleared; without one the save store is created with its 11
     * records and the flag store is created before clearing.
     */
    void GameFrame_StateNewGame() {
        if (m_gameStateStep == 0) {
            g_graBackBuffer.setClip(0, 0, 240, 320);
            g_graBackBuffer.drawImage(RM_GetImage(18),
                    (240) >> 1, (320) >> 1, Graphics.VCENTER | Graphics.HCENTER);
            Menu_DrawString(RM_GetString(2949259), (240
                    - Menu_GetStringWidth(RM_GetString(2949259))) >> 1,
                    263, 0);
        } else if (m_gameStateStep == 1) {
            if (GameFrame_IsSavedFileExists()) {
                s_synopsis = null;
                for (int i = 0; i < 11; i++) {
                    m_RecordUsedFlag[i] = 0;
                }
                GameFrame_SaveRecordFlag();
            } else {
                GameFrame_CreateSaveGame();
                this.GameFrame_LoadRecordFlag();
                for (int i = 0; i < 11; i++) {
                    m_RecordUsedFlag[i] = 0;
                }
                GameFrame_SaveRecordFlag();
            }
        } else if (m_gameStateStep == 2) {
            Status_ShowAll();
            int iLeftLevel = -1;
            m_gameFrame_curLevel = 0;
            // Saving with -1 stores no level's statistics. It loads a default synopsis if none is
            // in memory and writes it with level 0 as current.
            GameFrame_Save(iLeftLevel);
            GameFrame_SaveRecordFlag();
            m_gameStateStep = 0;
            m_gameFrame_prevState = 1;
            m_gameFrame_curState = 0;
        }
        m_gameStateStep++;
    }

    static int contBug = -1;

    /**
     * Runs the inner state once per frame and returns the state afterwards; SysFrame_doLoop reacts
     * to 2 (game over), 3 (level left) and 4 (exit confirmation). States 1 to 4 all run
     * GameFrame_StateRun.
     */
    int GameFrame_doLoop() {
        switch (m_gameFrame_curState) {
            case 0:
                try {
                    // Each init frame sleeps 300 ms on the paint thread before doing its step.
                    Thread.sleep(300);
                } catch (Exception e) {
                }
                this.GameFrame_StateInit();
                break;

            case 6: // New game
                this.GameFrame_StateNewGame();
                break;

            case 7: // Go to another level
                // Step 0 either draws the loading text over a still frame or plays one more
                // unpaused frame. Step 1 does nothing, and step 2 stores progress, switches the
                // current level to the posted target and enters state 3.
                if (m_gameStateStep == 0) {
                    if (pRayman.anim.curAction == 37) {
                        Menu_DrawString(RM_GetString(2949259), (240
                                - Menu_GetStringWidth(RM_GetString(2949259))) >> 1,
                                110, 0);
                    } else {
                        GameCore();
                        m_gameFrame_paused = false;
                    }
                } else if (m_gameStateStep == 2) {
                    Status_ShowAll();
                    int iLeftLevel = m_gameFrame_curLevel;
                    m_gameFrame_curLevel = (byte) m_gameFrame_msgPar;
                    // Save gets the level being left while m_gameFrame_curLevel already holds the
                    // target, which is how leaving level 0 loads the target's statistics.
                    this.GameFrame_Save(iLeftLevel);
                    this.GameFrame_SaveRecordFlag();
                    m_gameFrame_prevState = 7;
                    m_gameFrame_curState = 3;
                }
                m_gameStateStep++;
                break;

            case 8: // Resume saved game
                if (m_gameStateStep == 0) {
                    g_graBackBuffer.setClip(0, 0, 240, 320);
                    g_graBackBuffer.drawImage(RM_GetImage(18),
                            (240) >> 1, (320) >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    Menu_DrawString(RM_GetString(2949259), (240
                            - Menu_GetStringWidth(RM_GetString(2949259))) >> 1,
                            263, 0);
                } else if (m_gameStateStep == 1) {
                    // Resume reads the flags first, because LoadSynopsis trusts the synopsis
                    // record only when its flag is set. The synopsis then also restores the level,
                    // the unlocked count and the lives.
                    this.GameFrame_LoadRecordFlag();
                    m_iPrevLevel = -1;
                    this.GameFrame_LoadSynopsis(true);
                    m_gameStateStep = 0;
                    m_gameFrame_prevState = 8;
                    m_gameFrame_curState = 0;
                }
                m_gameStateStep++;
                break;

            case 9: // Restart from the saved state
                // Waits until the confirmation screen shown by SysFrame_doLoop is accepted, which
                // sets bConfirmExit back to true.
                if (!bConfirmExit) {
                    break;
                }
                if (m_gameStateStep == 0) {
                    fastDraw(g_graBackBuffer, 240, 320);
                    Menu_DrawString(RM_GetString(2949259), (240
                            - Menu_GetStringWidth(RM_GetString(2949259))) >> 1,
                            110, 0);
                } else if (m_gameStateStep == 1) {
                    // Restart drops the checkpoint, forces a reload and restores the saved level,
                    // counters and lives.
                    s_actorCheckpoint = null;
                    m_iPrevLevel = -1;
                    GameFrame_LoadSynopsis(true);
                    m_gameStateStep = 0;
                    m_gameFrame_prevState = 9;
                    m_gameFrame_curState = 0;
                }
                m_gameStateStep++;
                break;

            default:
                GameFrame_StateRun();
                break;
        }

        return m_gameFrame_curState;
    }

    /**
     * One message slot: a second post before GameFrame_StateRun runs overwrites the first.
     */
    static void GameFrame_PostMessage(int id, int par) {
        m_gameFrame_msgId = id;
        m_gameFrame_msgPar = par;
    }

    /**
     * A save counts only when the save, flag and sound stores all exist. An exception returns
     * whatever was found before it.
     */
    boolean GameFrame_IsSavedFileExists() {
        boolean bSaveStoreFound = false, bFlagStoreFound = false, bSoundStoreFound = false;
        try {
            String[] sRecordList = RecordStore.listRecordStores();
            if (sRecordList != null) {
                for (int i = 0; i < sRecordList.length; i++) {
                    if (sRecordList[i].compareTo("RaymanSave") == 0) {
                        bSaveStoreFound = true;
                    }
                    if (sRecordList[i].compareTo("RECORDFLAG") == 0) {
                        bFlagStoreFound = true;
                    }
                    if (sRecordList[i].compareTo("SOUND") == 0) {
                        bSoundStoreFound = true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return (bSaveStoreFound && bFlagStoreFound && bSoundStoreFound);
    }

    /**
     * Initial size of each of the 11 save records, in record-id order.
     */
    static int[] actorsLen = {32, 64, 71, 5, 55, 69, 74, 5, 58, 40, 35};
    Actor pFocusActor;

    /**
     * Adds 11 zero-filled records. On a new store these get ids 1 to 11, which the save code
     * addresses directly. Exceptions are swallowed.
     */
    void GameFrame_CreateSaveGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("RaymanSave", true);
            int i = 0;
            for (i = 0; i < 11; i++) {
                byte[] data = new byte[actorsLen[i]];
                rs.addRecord(data, 0, data.length);
                m_RecordUsedFlag[i] = 0;
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        }
    }

    /**
     * Reads the 11 flags from record 1 of the flag store. If the store does not exist yet, it is
     * created with one empty record (a null array is allowed for zero length) so later
     * setRecord(1) calls succeed, and the flags keep their values.
     */
    void GameFrame_LoadRecordFlag() {
        try {
            boolean isFileExists = false;
            String[] sRecordList = RecordStore.listRecordStores();
            if (sRecordList != null) {
                for (int i = 0; i < sRecordList.length; i++) {
                    if (sRecordList[i].compareTo("RECORDFLAG") == 0) {
                        isFileExists = true;
                        break;
                    }
                }
            }
            byte[] data = null;
            RecordStore rs;
            if (isFileExists) {
                rs = RecordStore.openRecordStore("RECORDFLAG", false);
                data = rs.getRecord(1);
            } else {
                rs = RecordStore.openRecordStore("RECORDFLAG", true);
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, 0);
                }
            }
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < 11; i++) {
                    m_RecordUsedFlag[i] = dis.readByte();
                }
                data = null;
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        }
    }

    /**
     * Writes the 11 flags to record 1. The store is opened without create, so this only succeeds
     * once GameFrame_LoadRecordFlag has created it; errors are ignored.
     */
    void GameFrame_SaveRecordFlag() {
        try {
            RecordStore rs = RecordStore.openRecordStore("RECORDFLAG", false);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < 11; i++) {
                dos.writeByte(m_RecordUsedFlag[i]);
            }
            byte[] data = baos.toByteArray();
            rs.setRecord(1, data, 0, data.length);
            data = null;
            baos = null;
            dos = null;
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        }
    }

    /**
     * Clears the in-memory flag of every record that holds data (getRecord gives null for an empty
     * record) and drops the cached synopsis. The flag store itself is not written here.
     */
    void GameFrame_ClearSaveGame() {
        try {
            s_synopsis = null;
            RecordStore rs = RecordStore.openRecordStore("RaymanSave", false);
            for (int iRecordId = 1; iRecordId <= 11; iRecordId++) {
                byte[] data = rs.getRecord(iRecordId);
                if (data != null) {
                    m_RecordUsedFlag[iRecordId - 1] = 0;
                }
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the whole save store; the flags in memory keep their values.
     */
    void GameFrame_DeleteSaveGame() {
        s_synopsis = null;
        try {
            RecordStore.deleteRecordStore("RaymanSave");
        } catch (Exception e) {
        }
    }

    /**
     * Stores SoundVolume as a 4-byte big-endian int in record 1 of the sound store, which
     * GameFrame_LoadSound creates at startup. run calls this on exit.
     */
    void GameFrame_SaveSound() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SOUND", false);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(SoundVolume);
            byte[] data = baos.toByteArray();
            rs.setRecord(1, data, 0, data.length);

            data = null;
            baos = null;
            dos = null;
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        }
    }

    /**
     * Reads the volume back. When the store is new, it is created with one empty record and
     * SoundVolume keeps its current value; a short record makes readInt throw, and the exception
     * is swallowed.
     */
    void GameFrame_LoadSound() {
        try {
            boolean isSaveSoundFileExists = false;
            String[] sRecordList = RecordStore.listRecordStores();
            if (sRecordList != null) {
                for (int i = 0; i < sRecordList.length; i++) {
                    if (sRecordList[i].compareTo("SOUND") == 0) {
                        isSaveSoundFileExists = true;
                    }
                }
            }

            byte[] data = null;
            RecordStore rs;
            if (isSaveSoundFileExists) {
                rs = RecordStore.openRecordStore("SOUND", false);
                data = rs.getRecord(1);
            } else {
                rs = RecordStore.openRecordStore("SOUND", true);
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, 0);
                }
            }
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                SoundVolume = new DataInputStream(bais).readInt();
                data = null;
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        }
    }

    /**
     * Saves on leaving a level. Leaving levels 1-9 writes the level's counters into its row and
     * adds them to the totals, and the counters then hold the new totals: with 10 lums in total
     * and 4 taken, the row gets 4, the total becomes 14 and s_iLumsTaken 14. Leaving level 0
     * reverses this for the entered level: totals of 14 with 4 in it become 10 and the counter 4,
     * so the level is only counted once.
     */
    void GameFrame_Save(int p_iLeftLevel) {
        try {
            GameFrame_SaveLevelInfo(p_iLeftLevel);
            if (s_synopsis == null) {
                GameFrame_LoadSynopsis(false);
            }
            if (0 < p_iLeftLevel && p_iLeftLevel <= 9) {
                // Store the level's counters and add them to the totals
                s_iLumsTaken = s_synopsis[0][0] += s_synopsis[p_iLeftLevel][0] = (byte) s_iLumsTaken;
                s_iLumsTotal = s_synopsis[0][1] += s_synopsis[p_iLeftLevel][1] = (byte) s_iLumsTotal;
                s_iCageOpened = s_synopsis[0][2] += s_synopsis[p_iLeftLevel][2] = (byte) s_iCageOpened;
                s_iCageTotal = s_synopsis[0][3] += s_synopsis[p_iLeftLevel][3] = (byte) s_iCageTotal;
            } else if (p_iLeftLevel == 0) {
                // A level never saved has -1 totals, which are reset to 0 before being subtracted.
                if (s_synopsis[m_gameFrame_curLevel][1] == -1
                        || s_synopsis[m_gameFrame_curLevel][3] == -1) {
                    s_synopsis[m_gameFrame_curLevel][1] = 0;
                    s_synopsis[m_gameFrame_curLevel][3] = 0;
                }
                // Entering a level: take its counters back out of the totals
                s_synopsis[0][0] -= s_iLumsTaken = s_synopsis[m_gameFrame_curLevel][0];
                s_synopsis[0][1] -= s_iLumsTotal = s_synopsis[m_gameFrame_curLevel][1];
                s_synopsis[0][2] -= s_iCageOpened = s_synopsis[m_gameFrame_curLevel][2];
                s_synopsis[0][3] -= s_iCageTotal = s_synopsis[m_gameFrame_curLevel][3];
            }

            GameFrame_SaveSynopsis();
        } catch (Exception e) {
        }
    }

    /**
     * Record 10 layout: 4 bytes per synopsis row for 10 rows, then current level, unlocked count
     * and lives, 43 bytes in all. Only the in-memory flag is set here; callers write the flags
     * separately.
     */
    void GameFrame_SaveSynopsis() {
        try {
            RecordStore rs = RecordStore.openRecordStore("RaymanSave", false);
            byte[] data = new byte[s_synopsis.length * 4 + 3];
            int offset = 0;
            for (int i = 0; i < s_synopsis.length; i++) {
                data[offset++] = s_synopsis[i][0];
                data[offset++] = s_synopsis[i][1];
                data[offset++] = s_synopsis[i][2];
                data[offset++] = s_synopsis[i][3];
            }
            data[offset++] = m_gameFrame_curLevel;
            data[offset++] = m_gameFrame_unlockedLevel;
            data[offset++] = m_gameFrame_nLife;
            rs.setRecord(10, data, 0, data.length);
            m_RecordUsedFlag[9] = 1;
            data = null;
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        }
    }

    /**
     * Always builds a fresh 10-row table, and uses the stored one only when its flag is set;
     * otherwise totals are 0 and every level is unknown. With bGetGameInfo, the current counters
     * come from the row of the saved current level.
     */
    void GameFrame_LoadSynopsis(boolean bGetGameInfo) {
        try {
            int offset = 0;
            s_synopsis = new byte[10][4];

            RecordStore rs = RecordStore.openRecordStore("RaymanSave", false);
            byte[] data = rs.getRecord(10);
            if (data != null && m_RecordUsedFlag[9] == 1) {
                for (int i = 0; i < s_synopsis.length; i++) {
                    s_synopsis[i][0] = data[offset++];
                    s_synopsis[i][1] = data[offset++];
                    s_synopsis[i][2] = data[offset++];
                    s_synopsis[i][3] = data[offset++];
                }
                if (bGetGameInfo) {
                    m_gameFrame_curLevel = data[offset++];
                    m_gameFrame_unlockedLevel = data[offset++];
                    m_gameFrame_nLife = data[offset++];
                    s_iLumsTaken = s_synopsis[m_gameFrame_curLevel][0];
                    s_iLumsTotal = s_synopsis[m_gameFrame_curLevel][1];
                    s_iCageOpened = s_synopsis[m_gameFrame_curLevel][2];
                    s_iCageTotal = s_synopsis[m_gameFrame_curLevel][3];
                }
                data = null;
            } else {
                // No save yet: totals at zero, levels unknown (-1)
                s_synopsis[0][0] = s_synopsis[0][1] = s_synopsis[0][2] = s_synopsis[0][3] = 0;
                // Unknown levels keep 0 taken and -1 totals.
                for (int i = 1; i < s_synopsis.length; i++) {
                    s_synopsis[i][0] = s_synopsis[i][2] = 0;
                    s_synopsis[i][1] = s_synopsis[i][3] = -1;
                }
            }

            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        }
    }

    /**
     * Levels 1 to m_gameFrame_nbLevels store one bit per actor in their own record, eight actors
     * per byte from bit 0, so with actors 0 and 9 disabled the bytes start 0x01, 0x02. Level 0
     * stores the player's start X and Y as 8-byte big-endian values, then one byte per actor with
     * bit 0 set for disabled, in record 11.
     */
    void GameFrame_SaveLevelInfo(int pLevel) {
        try {
            RecordStore rs = RecordStore.openRecordStore("RaymanSave", false);

            int offset = 0;
            if (0 < pLevel && pLevel <= m_gameFrame_nbLevels) {
                // One bit per actor: set when the actor is disabled
                byte[] data = new byte[this.actors.length];
                // The data array holds one byte per actor; bytes past the packed bits stay zero.
                int mask, i = 0;
                byte buffer;

                while (i < this.actors.length) {
                    buffer = 0;
                    mask = 1;
                    // The inner loop packs eight actors: the mask runs 1 to 128 and stops when it
                    // reaches 256 or when the actors run out.
                    do {
                        if ((this.actors[i].stateFlag & 8) != 0) {
                            buffer |= mask;
                        }
                        i++;
                    } while (i < this.actors.length && (mask <<= 1) < 256);
                    data[offset++] = buffer;
                }
                rs.setRecord(pLevel, data, 0, data.length);
                m_RecordUsedFlag[pLevel - 1] = 1;

                data = null;
            } else if (pLevel == 0) {
                // Rayman start position, then one byte per actor
                byte[] data = new byte[2 * 8 + this.actors.length];
                long tempV = pRayman.m_lInitX;
                data[offset] = (byte) (0xFF & (tempV >> 56));
                data[offset + 1] = (byte) (0xFF & (tempV >> 48));
                data[offset + 2] = (byte) (0xFF & (tempV >> 40));
                data[offset + 3] = (byte) (0xFF & (tempV >> 32));
                data[offset + 4] = (byte) (0xFF & (tempV >> 24));
                data[offset + 5] = (byte) (0xFF & (tempV >> 16));
                data[offset + 6] = (byte) (0xFF & (tempV >> 8));
                data[offset + 7] = (byte) (0xFF & tempV);
                offset += 8;
                tempV = pRayman.m_lInitY;
                data[offset] = (byte) (0xFF & (tempV >> 56));
                data[offset + 1] = (byte) (0xFF & (tempV >> 48));
                data[offset + 2] = (byte) (0xFF & (tempV >> 40));
                data[offset + 3] = (byte) (0xFF & (tempV >> 32));
                data[offset + 4] = (byte) (0xFF & (tempV >> 24));
                data[offset + 5] = (byte) (0xFF & (tempV >> 16));
                data[offset + 6] = (byte) (0xFF & (tempV >> 8));
                data[offset + 7] = (byte) (0xFF & tempV);
                offset += 8;
                byte mask, buffer;
                mask = 1;
                for (int i = 0; i < this.actors.length; i++) {
                    buffer = 0;
                    if ((this.actors[i].stateFlag & 8) != 0) {
                        buffer |= mask;
                    }
                    data[offset++] = buffer;
                }
                rs.setRecord(11, data, 0, data.length);
                m_RecordUsedFlag[10] = 1;
                data = null;
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        }
    }

    /**
     * Reverse of GameFrame_SaveLevelInfo: it only sets flag 8 on actors marked in the record and
     * never clears it, and it restores the player's start position for level 0. It only trusts a
     * record whose flag is set.
     */
    void GameFrame_LoadLevelInfo(int pLevel) {
        try {
            RecordStore rs = RecordStore.openRecordStore("RaymanSave", false);

            int offset = 0;
            if (0 < pLevel && pLevel <= m_gameFrame_nbLevels) {
                byte[] data = rs.getRecord(pLevel);

                if (data != null && m_RecordUsedFlag[pLevel - 1] == 1) {
                    int mask, i = 0;
                    byte buffer;

                    while (i < this.actors.length) {
                        buffer = data[offset++];
                        mask = 1;
                        do {
                            if ((buffer & mask) != 0) {
                                this.actors[i].stateFlag |= 8;
                            }
                            i++;
                        } while (i < this.actors.length && (mask <<= 1) < 256);
                    }
                    data = null;
                }
            } else if (pLevel == 0) {
                byte[] data = rs.getRecord(11);

                if (data != null && m_RecordUsedFlag[10] == 1) {
                    byte byte0 = data[offset++];
                    byte byte1 = data[offset++];
                    byte byte2 = data[offset++];
                    byte byte3 = data[offset++];
                    byte byte4 = data[offset++];
                    byte byte5 = data[offset++];
                    byte byte6 = data[offset++];
                    byte byte7 = data[offset++];
                    pRayman.m_lInitX = ((long) (byte0 & 0xFF) << 56 | (long) (byte1 & 0xFF) << 48 | (long) (byte2 & 0xFF) << 40 | (long) (byte3 & 0xFF) << 32 | (long) (byte4 & 0xFF) << 24 | (long) (byte5 & 0xFF) << 16 | (long) (byte6 & 0xFF) << 8 | (long) (byte7 & 0xFF));
                    byte0 = data[offset++];
                    byte1 = data[offset++];
                    byte2 = data[offset++];
                    byte3 = data[offset++];
                    byte4 = data[offset++];
                    byte5 = data[offset++];
                    byte6 = data[offset++];
                    byte7 = data[offset++];
                    pRayman.m_lInitY = ((long) (byte0 & 0xFF) << 56 | (long) (byte1 & 0xFF) << 48 | (long) (byte2 & 0xFF) << 40 | (long) (byte3 & 0xFF) << 32 | (long) (byte4 & 0xFF) << 24 | (long) (byte5 & 0xFF) << 16 | (long) (byte6 & 0xFF) << 8 | (long) (byte7 & 0xFF));
                    byte buffer;
                    byte mask = 1;
                    for (int i = 0; i < this.actors.length; i++) {
                        buffer = data[offset++];
                        if ((buffer & mask) != 0) {
                            this.actors[i].stateFlag |= 8;
                        }
                    }
                }
                data = null;
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        }
        // The taken and opened counters always come from the synopsis, but the totals only for
        // level 0, since Actor_create has just counted them elsewhere. For other levels the table
        // is released until GameFrame_Save reloads it.
        s_iLumsTaken = s_synopsis[pLevel][0];
        s_iCageOpened = s_synopsis[pLevel][2];
        if (pLevel == 0) {
            s_iLumsTotal = s_synopsis[0][1];
            s_iCageTotal = s_synopsis[0][3];
        } else {
            s_synopsis = null;
        }
    }

    /**
     * Moves the camera toward a target set by the focus actor. Normally the target puts the actor
     * 80 px from the left edge when its facing is confirmed, else 160 px, and 213 px below the
     * top; some player actions change the aim below.
     */
    void Camera_Tick() {
        Actor pActor = this.pFocusActor;

        if (pActor != null && pRayman != null) {
            int tx = (int) ((pActor.x >> 8) + -(240 * (pRayman.xDirectionConfirmed ? 1 : 2)) / 3);
            int ty = (int) ((pActor.y >> 8) + -213L);

            switch (pRayman.anim.curAction) {
                case 3:
                case 4:
                case 5:
                    // These actions aim vertically from the actor's collision box top; others use
                    // V[16] as a reference height in pixels.
                    ty = (int) (pActor.y >> 8) + pActor.colBox[1] - 80;
                    break;

                case 7:
                case 8:
                    ty = pActor.V[16] - 213;
                    break;

                case 9:
                case 34:
                case 35:
                case 36:
                    // With V[7] at -1 the camera leads 16 px in the direction of vertical movement
                    // and 16 px toward the confirmed facing, centred on the actor.
                    if (pRayman.V[7] == -1) {
                        if (pActor.dy <= 0) {
                            ty = (int) ((pActor.y >> 8) + -213L - 16L);
                        } else if (pActor.dy > 0) {
                            ty = (int) ((pActor.y >> 8) + -213L + 16L);
                        }
                        tx = (int) ((pActor.x >> 8) - 120L);
                        if (pActor.xDirectionConfirmed) {
                            tx += 16;
                        } else {
                            tx -= 16;
                        }
                    } else if (pRayman.y > pRayman.V[16] << 8) {
                        ty = (int) (pActor.y >> 8) + pActor.colBox[1];
                    } else if (pActor.yDirectionConfirmed == 0) {
                        ty = pActor.V[16] - 213;
                    } else if (pActor.yDirectionConfirmed == 1) {
                        ty = pActor.V[16] + pActor.colBox[1] - 16;
                    } else if (pActor.yDirectionConfirmed == -1) {
                        ty = pActor.V[16] - 320;
                    }
                    break;

                case 10:
                case 11:
                    if (pRayman.y > pRayman.V[16] << 8) {
                        ty = (int) (pActor.y >> 8) + pActor.colBox[1];
                    } else {
                        ty = pActor.V[16] - 213;
                    }
                    break;

                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    ty = (int) ((pActor.y >> 8) + -213L);
                    break;

                case 27:
                    tx = pActor.V[13] + ((pActor.colBox[0] + pActor.colBox[2]) >> 1)
                            + -(240 * (pRayman.xDirectionConfirmed ? 1 : 2)) / 3;
                    ty = pActor.V[14] + ((pActor.colBox[1] + pActor.colBox[3]) >> 1) - 213;
                    break;

                default:
                    break;
            }

            // Move the camera part of the way towards the target, limited to 8 pixels per tick
            int dx = tx - m_iBackgroundX >> 1;
            // The horizontal step is half the distance. The vertical step is halved too, except in
            // action 11, and quartered in action 9. Example: a target 50 px to the right gives 25,
            // capped to 8; action 27 has no horizontal cap.
            int dy = ty - m_iBackgroundY;
            if (pRayman.anim.curAction != 11) {
                dy >>= 1;
            }
            if (pRayman.anim.curAction == 9) {
                dy >>= 1;
            }

            if (dx < -8 && pRayman.anim.curAction != 27) {
                dx = -8;
            } else if (dx > 8 && pRayman.anim.curAction != 27) {
                dx = 8;
            }

            if (dy < -8) {
                dy = -8;
            } else if (dy > 8) {
                dy = 8;
            }
            this.setCameraPos(this.m_iBackgroundX + dx, this.m_iBackgroundY + dy, pRayman);
            return;
        }
        // Without a focus actor, the camera goes to the world origin.
        if (m_bBackgroundUsed) {
            this.setCameraPos(0, 0, null);
        }
    }

    /**
     * Clamps the camera to the world (map tiles times 16, minus the 240x320 view and 1). Unless
     * the actor is in action 27, it keeps the actor's collision box inside the view horizontally
     * and its bottom edge inside it vertically. colBox holds left, top, right and bottom offsets
     * from the actor. Example: a map 100 tiles wide allows x up to 1359. Negative results become 0
     * last.
     */
    void setCameraPos(int sx, int sy, Actor pActor) {
        int posX, posY;

        sx = Math.min(sx, (this.m_sBackgroundWidth << 4) - 240 - 1);
        sy = Math.min(sy, (this.m_sBackgroundHeight << 4) - 320 - 1);

        if (pActor != null && pActor.anim.curAction != 27) {
            posX = (int) (pActor.x >> 8);
            posY = (int) (pActor.y >> 8);
            // Keep the actor's collision box on screen
            if (sx > posX + pActor.colBox[0]) {
                // The box's left edge is kept at or right of the view's left edge, and its right
                // edge at or left of the view's right edge.
                sx = posX + pActor.colBox[0];
            } else if ((sx + 240) < (posX + pActor.colBox[2])) {
                sx = (posX + pActor.colBox[2]) - 240;
            }

            if ((sy + 320) < (posY + pActor.colBox[3])) {
                sy = (posY + pActor.colBox[3]) - 320;
            }

            sx = Math.min(sx, (this.m_sBackgroundWidth << 4) - 240 - 1);
            sy = Math.min(sy, (this.m_sBackgroundHeight << 4) - 320 - 1);
        }
        if (sx < 0) {
            sx = 0;
        }
        if (sy < 0) {
            sy = 0;
        }

        this.m_iBackgroundX = sx;
        this.m_iBackgroundY = sy;
    }

    /**
     * Visible means the actor's box overlaps the 240x320 view.
     */
    boolean Camera_IsVisible(Actor pActor) {
        return pActor.GameObj_isCollideBox(m_iBackgroundX, m_iBackgroundY, 240, 320);
    }

    public static int KS_NUM2 = 2;
    public static int KS_NUM4 = 4;
    public static int KS_NUM6 = 32;
    public static int KS_NUM8 = 64;
    int keyState;

    /**
     * Turns the physical bits in m_keys into one logical code per frame. Only the highest set bit
     * is kept, then combinations give diagonals, with logical codes that follow keypad positions
     * and 32 for fire. Example: left and up held set 0x14; the highest bit is 0x10, and up being
     * present gives 2, the up-left code. Edges come from comparing with currentKey.
     */
    void Input_Tick() {
        int nKey = this.m_keys;
        int nKeyCode;
        // Keep only the highest pressed key bit
        int mask = 512 * 1024;
        // Bits 0-19 are scanned. A higher bit alone keeps its value for the switch, but any lower
        // bit wins over it.
        while (mask != 0) {
            if ((mask & nKey) != 0) {
                nKey = mask;
                break;
            }
            mask >>= 1;
        }
        switch (nKey) {
            case 1:
                nKeyCode = 1;
                break;
            case 2:
                nKeyCode = 2;
                break;
            case 4:
                // Up with key 1 or left gives 2; with key 3 or right it gives 8.
                if ((m_keys & 0x12) != 0) {
                    nKeyCode = 2;
                    break;
                }
                if ((m_keys & 0x28) != 0) {
                    nKeyCode = 8;
                    break;
                }
                nKeyCode = 4;
                break;
            case 8:
                nKeyCode = 8;
                break;
            case 16:
                if ((this.m_keys & 6) != 0) {
                    nKeyCode = 2;
                } else if ((this.m_keys & 0xc0) != 0) {
                    nKeyCode = 128;
                } else {
                    nKeyCode = 16;
                }
                break;
            case 32:
                // Right with up or key 3 gives 8; with down or key 9 it gives 512.
                if ((this.m_keys & 0xc) != 0) {
                    nKeyCode = 8;
                } else if ((this.m_keys & 0x180) != 0) {
                    nKeyCode = 512;
                } else {
                    nKeyCode = 64;
                }
                break;
            case 64:
                nKeyCode = 128;
                break;
            case 128:
                // Down with left or key 7 gives 128; with right or key 9 it gives 512.
                if ((this.m_keys & 0x50) != 0) {
                    nKeyCode = 128;
                } else if ((this.m_keys & 0x120) != 0) {
                    nKeyCode = 512;
                } else {
                    nKeyCode = 256;
                }
                break;
            case 256:
                nKeyCode = 512;
                break;
            case 512:
                nKeyCode = 32;
                break;
            case 1024:
                nKeyCode = 1024;
                break;
            case 2048:
                nKeyCode = 2048;
                break;
            case 131072:
                nKeyCode = 4096;
                break;
            case 262144:
                nKeyCode = 8192;
                break;
            case 33554432:
                nKeyCode = 32768;
                break;
            default:
                nKeyCode = 0;
                break;
        }
        // A code is pressed when it was not current on the last tick and released when it stops
        // being current. Only one code is current at a time, so switching keys reports a release
        // and a press together.
        this.pressedKey = (short) (~this.currentKey & nKeyCode);
        this.releasedKey = (short) (this.currentKey & ~nKeyCode);
        this.currentKey = (short) (nKeyCode);
        this.m_iKeyCheckCounter--;
        // Either code 0x1000 or 0x2000 (raw codes -6 and -7) pauses a running level and opens the
        // pause page.
        if (Game.m_gameFrame_curLevel >= 0 && (this.pressedKey & 0x3000) != 0
                && !Game.m_gameFrame_paused && this.curState == 3) {
            Game.m_gameFrame_paused = true;
            Menu_SetCurrentPage(1);
            this.pressedKey = 0;
            this.StopSound();
        }
    }

    boolean SysFrame_PhysicalInitI() {
        this.lStartMill = System.currentTimeMillis();
        this.curState = 0;

        this.releasedKey = 0;
        this.pressedKey = 0;
        this.currentKey = 0;
        GameFrame_PhysicalInitI();
        return true;
    }

    /**
     * bConfirm skips one frame of the exit prompt, so the key that chose Exit cannot also answer
     * it. bConfirmExit is false while the restart or main-menu prompt is showing, and
     * bConfirmToMainMenu selects the main-menu wording and action.
     */
    boolean bSoundBegin = false;
    boolean bEnableSound = false;
    boolean bConfirm = true;
    boolean bConfirmExit = true;
    boolean bConfirmToMainMenu = false;

    /**
     * Outer state machine, called once per paint. Returns 1 only when exit is confirmed; every
     * other path returns 0.
     */
    int SysFrame_doLoop() {
        this.g_graBackBuffer.setFont(this.m_fontGeneral);
        long lCurMill;

        switch (this.curState) {
            case 0:
                // Startup reads the volume and requests two resources, and LoadSound's sync
                // applies them with the sounds. A Player is then made for each loaded sound before
                // the volume is applied.
                this.GameFrame_LoadSound();
                this.RM_Load(1610613777);
                this.RM_Load(1610613037);
                this.LoadSound(0);
                this.InitSounds();

                this.setSoundVolume(SoundVolume);
                this.curState = 1;
                break;

            case 1: // Logo Screen
                this.g_graBackBuffer.setClip(0, 0, 240, 320);
                this.g_graBackBuffer.setColor(0x000000);
                this.g_graBackBuffer.fillRect(0, 0, 240, 320);
                // Shows the logo from image slot 17 for up to 5 seconds or until a key is pressed.
                this.g_graBackBuffer.drawImage(RM_GetImage(17), (240) >> 1, (320) >> 1, Graphics.VCENTER | Graphics.HCENTER);

                lCurMill = System.currentTimeMillis();
                if (this.pressedKey == 0 && lCurMill - this.lStartMill <= 5000L) {
                    break;
                }
                this.curState = 2;
                break;

            case 2: {
                if (this.m_byMainLoadingState == 0) {
                    Menu_LoadMain();
                    // Until the sound prompt is answered, Menu_LoadMain runs again each frame, and
                    // repeated requests only return warnings. Code 0x1000 (raw -6) turns sound
                    // off; 0x2000 keeps the saved volume, or sets medium if it was off.
                    if (!bSoundBegin) {
                        // Ask whether sound should be enabled
                        this.g_graBackBuffer.setClip(0, 0, 240, 320);
                        this.g_graBackBuffer.setColor(0x000000);
                        this.g_graBackBuffer.fillRect(0, 0, 240, 320);

                        Menu_DrawString(RM_GetString(2949300), (240
                                - Menu_GetStringWidth(RM_GetString(2949300))) >> 1,
                                128, 0);
                        Menu_DrawString(RM_GetString(2949314), (240
                                - Menu_GetStringWidth(RM_GetString(2949314))) >> 1,
                                144, 0);
                        Menu_DrawString(RM_GetString(2949319), 0, 299, 0);
                        Menu_DrawString(RM_GetString(2949315), 240 - Menu_GetStringWidth(RM_GetString(2949315)), 299, 0);

                        if ((pressedKey & 0x3000) != 0) {
                            if ((pressedKey & 0x1000) != 0) {
                                bEnableSound = false;
                            } else {
                                bEnableSound = true;
                            }
                            if (bEnableSound && SoundVolume == VOL_OFF) {
                                SoundVolume = VOL_MEDIUM;
                            } else if (!bEnableSound) {
                                SoundVolume = VOL_OFF;
                                bEnableSound = true;
                            }
                            bSoundBegin = true;
                        }
                        break;
                    }

                    m_byMainLoadingState++;
                } else if (m_byMainLoadingState == 1) {
                    // Loads the home screen, including the scene table, and starts sound 36 with
                    // 255 loops.
                    RM_Load(1610615059);
                    this.RM_Synchronize();
                    this.GameFrame_loadLevel(-1);
                    this.PlaySound(36, true, 255);
                    m_byMainLoadingState++;
                } else {
                    this.g_graBackBuffer.setClip(0, 0, 240, 320);
                    this.g_graBackBuffer.drawImage(RM_GetImage(18),
                            (240) >> 1, (320) >> 1, Graphics.VCENTER | Graphics.HCENTER);

                    Actor.drawModule(Actor.aniData[26], 23,
                            240 - Actor.aniData[26].modules[23][2],
                            320 - Actor.aniData[26].modules[23][3] - Menu_GetVArrowPos(),
                            0, this.g_graBackBuffer);

                    // Any key starts the inner machine in state 1 (home menu) and raises the
                    // loading state to 3, which enables Menu_DoAI.
                    if (this.pressedKey != 0) {
                        m_gameFrame_curState = 1;
                        this.curState = 3;
                        this.StopSound();
                        m_byMainLoadingState++;
                        this.m_keys = 0;
                    }
                }
                // Requested on every frame of this state; after the first time the load returns a
                // warning and the sync returns -1 at once.
                RM_Load(1610615060);
                this.RM_Synchronize();
                break;
            }

            case 3: {
                int ret = this.GameFrame_doLoop();
                // Game over: wait 300 ms, switch to the game-over state and start sound 33.
                if (ret == 2) {
                    try {
                        Thread.sleep(300);
                    } catch (Exception e) {
                    }
                    this.curState = 4;
                    this.PlaySound(33, true);
                    break;
                }
                if (ret == 3) {
                    // Leaving level 8 plays the ending instead of the level-complete screen: the
                    // player is placed at (120, 170) px with flag 8 cleared. m_iPrevLevel still
                    // holds the level left, because the next level is not loaded yet.
                    if (m_iPrevLevel != 8) {
                        this.lStartMill = System.currentTimeMillis();
                        this.curState = 5;
                    } else {
                        curState = 6;
                        pRayman.anim.newAction = 38;
                        m_bBackgroundUsed = false;
                        pRayman.x = 120 << 8;
                        pRayman.y = 170 << 8;
                        pRayman.stateFlag &= ~8;
                    }
                    if (m_iPrevLevel > 0 && pRayman.anim.curAction != 37) {
                        PlaySound(34, true, 1);
                    }
                    break;
                }
                if (ret == 4) // Exit confirmation
                {
                    bConfirmExit = false;
                    this.g_graBackBuffer.setClip(0, 0, 240, 320);
                    this.g_graBackBuffer.setColor(0x000000);
                    this.g_graBackBuffer.fillRect(0, 0, 240, 320);
                    Menu_DrawString(RM_GetString(2949322), (240
                            - Menu_GetStringWidth(RM_GetString(2949322))) >> 1,
                            128, 0);
                    Menu_DrawString(RM_GetString(2949319), 0, 299, 0);
                    Menu_DrawString(RM_GetString(2949315), 240 - Menu_GetStringWidth(RM_GetString(2949315)), 299, 0);
                    // Answers are ignored while bConfirm is false. 0x2000 exits, and 0x1000
                    // returns to the previous inner state.
                    if ((pressedKey & 0x3000) != 0 && bConfirm) {
                        if ((pressedKey & 0x1000) == 0) {
                            return 1;
                        }
                        m_gameFrame_curState = m_gameFrame_prevState;
                        bConfirmExit = true;
                    }
                    bConfirm = true;
                    break;
                }
                // Restart or main-menu prompt drawn over the frame. 0x1000 cancels back; 0x2000
                // accepts, posting message 5 for the main menu, while restart carries on in inner
                // state 9 once bConfirmExit is true.
                if (!bConfirmExit) {
                    this.g_graBackBuffer.setClip(0, 0, 240, 320);
                    this.g_graBackBuffer.setColor(0x000000);
                    this.g_graBackBuffer.fillRect(0, 0, 240, 320);
                    if (!bConfirmToMainMenu) {
                        Menu_DrawString(RM_GetString(2949328),
                                (240 - Menu_GetStringWidth(RM_GetString(2949328))) >> 1,
                                128, 0);
                    } else {
                        Menu_DrawString(RM_GetString(2949337),
                                (240 - Menu_GetStringWidth(RM_GetString(2949337))) >> 1,
                                128, 0);
                    }

                    Menu_DrawString(RM_GetString(2949319), 0, 299, 0);
                    Menu_DrawString(RM_GetString(2949315), 240 - Menu_GetStringWidth(RM_GetString(2949315)), 299, 0);
                    if ((pressedKey & 0x3000) != 0) {
                        if ((pressedKey & 0x1000) != 0) {
                            m_gameFrame_curState = m_gameFrame_prevState;
                        } else if (bConfirmToMainMenu) {
                            GameFrame_PostMessage(5, 0);
                        }
                        bConfirmExit = true;
                        bConfirmToMainMenu = false;
                    }
                }
                break;
            }

            case 4: { // Game over
                this.GameFrame_doLoop();
                // The inner machine keeps running under the game-over text, since state 2 falls
                // through to GameFrame_StateRun; any key starts a new game from the home screen.
                if (this.pressedKey != 0) {
                    m_gameStateStep = 0;
                    m_gameFrame_curState = 0;
                    this.curState = 3;
                    this.StopSound();
                    GameFrame_InitNewGame();
                    break;
                }
                Menu_DrawString(RM_GetString(2949278),
                        (240 - Menu_GetStringWidth(RM_GetString(2949278))) >> 1, 110, 0);
                break;
            }

            case 5: // Level complete
                // After leaving a level above 0 (and not in action 37), the message shows for up
                // to 3 seconds or until a key, then one paused frame is drawn before reloading;
                // otherwise the next level loads at once.
                if (m_iPrevLevel > 0 && pRayman.anim.curAction != 37) {
                    lCurMill = System.currentTimeMillis();
                    if (this.pressedKey == 0 && lCurMill - this.lStartMill <= 3000L) {
                        Menu_DrawString(RM_GetString(2949267), (240
                                - Menu_GetStringWidth(RM_GetString(2949267))) >> 1, 110, 0);
                        break;
                    }
                    m_gameFrame_paused = true;
                    this.GameCore();
                    this.StopSound();
                    m_gameStateStep = 0;
                    m_gameFrame_curState = 0;
                    this.curState = 3;
                    break;
                }
                m_gameStateStep = 0;
                m_gameFrame_curState = 0;
                this.curState = 3;
                break;

            case 6: // Ending
                this.g_graBackBuffer.setClip(0, 0, 240, 320);
                this.g_graBackBuffer.setColor(0x000000);
                this.g_graBackBuffer.fillRect(0, 0, 240, 320);

                Actor.drawModule(Actor.aniData[26], 23,
                        240 - Actor.aniData[26].modules[23][2],
                        320 - Actor.aniData[26].modules[23][3],
                        0, this.g_graBackBuffer);

                // Any key loads the credits and re-enables the background flag.
                if (this.pressedKey != 0) {
                    m_bBackgroundUsed = true;
                    m_iAboutTicker = 0;
                    Menu_LoadCredits();
                    this.curState = 7;
                    break;
                }
                // Each time the player's animation ends, bit 0 of its flags toggles and bit 2 is
                // cleared; the cast through byte drops any bits above 7.
                if (pRayman.Ani_CheckEnd()) {
                    if ((pRayman.stateFlag & 1) == 0) {
                        pRayman.stateFlag = (short) (byte) (1 | pRayman.stateFlag & ~5);
                    } else {
                        pRayman.stateFlag = (short) (byte) (0 | pRayman.stateFlag & ~5);
                    }
                }
                pRayman.step();
                pRayman.draw();
                Menu_DrawString(RM_GetString(2949288),
                        (240 - Menu_GetStringWidth(RM_GetString(2949288))) >> 1,
                        170, 0);
                break;

            case 7: // Credits
                this.g_graBackBuffer.setClip(0, 0, 240, 320);
                this.g_graBackBuffer.setColor(0x000000);
                this.g_graBackBuffer.fillRect(0, 0, 240, 320);

                DrawCreditsPage();
                // Any key starts a new game from the home screen.
                if (this.pressedKey != 0) {
                    StopSound();
                    m_bBackgroundUsed = true;
                    m_gameStateStep = 0;
                    m_gameFrame_curState = 0;
                    this.curState = 3;
                    this.GameFrame_InitNewGame();
                }
                break;

            default:
                break;
        }

        return 0;
    }

    /**
     * Width in pixels in the general menu font, used to centre text on the 240-px screen.
     */
    int Menu_GetStringWidth(String pStr) {
        return this.m_fontGeneral.stringWidth(pStr);
    }

    /**
     * The outline is the text drawn 1 px off in four directions. nColor 0 selects the default
     * yellow, so black cannot be requested.
     */
    void Menu_DrawString(String pStr,
            int x, int y, int nColor) {
        // Outline first, then the text itself
        this.g_graBackBuffer.setClip(0, 0, 240, 320);
        // The clip is reset first because drawImageEx and other draws leave it narrowed.
        this.g_graBackBuffer.setColor(0x731810);
        this.g_graBackBuffer.drawString(pStr, x + 1, y, Graphics.TOP | Graphics.LEFT);
        this.g_graBackBuffer.drawString(pStr, x, y + 1, Graphics.TOP | Graphics.LEFT);
        this.g_graBackBuffer.drawString(pStr, x - 1, y, Graphics.TOP | Graphics.LEFT);
        this.g_graBackBuffer.drawString(pStr, x, y - 1, Graphics.TOP | Graphics.LEFT);
        if (nColor != 0) {
            this.g_graBackBuffer.setColor(nColor);
        } else {
            this.g_graBackBuffer.setColor(0xF8E109);
        }
        this.g_graBackBuffer.drawString(pStr, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Bouncing offset of 0 to 3 taken from the frame counter. It rises 0, 1, 2, 3, flips direction
     * at 3, then reads 3, 2, 1, 0 and flips at 0, an 8-frame cycle when called on every frame.
     */
    byte Menu_GetRArrowPos() {
        byte byValue;

        if (m_byMenuRArrowDirection > 0) {
            byValue = (byte) (m_iGlobalTicker & 3);
            if (byValue == 3) {
                m_byMenuRArrowDirection *= -1;
            }
        } else {
            byValue = (byte) (3 - (m_iGlobalTicker & 3));
            if (byValue == 0) {
                m_byMenuRArrowDirection *= -1;
            }
        }
        return byValue;
    }

    /**
     * Same ping-pong as Menu_GetRArrowPos, with its own direction field.
     */
    byte Menu_GetLArrowPos() {
        byte byValue;

        if (m_byMenuLArrowDirection > 0) {
            byValue = (byte) (m_iGlobalTicker & 3);
            if (byValue == 3) {
                m_byMenuLArrowDirection *= -1;
            }
        } else {
            byValue = (byte) (3 - (m_iGlobalTicker & 3));
            if (byValue == 0) {
                m_byMenuLArrowDirection *= -1;
            }
        }
        return byValue;
    }

    /**
     * Same ping-pong again, for the vertical arrow.
     */
    byte Menu_GetVArrowPos() {
        byte byValue;

        if (m_byMenuVArrowDirection > 0) {
            byValue = (byte) (m_iGlobalTicker & 3);
            if (byValue == 3) {
                m_byMenuVArrowDirection *= -1;
            }
        } else {
            byValue = (byte) (3 - (m_iGlobalTicker & 3));
            if (byValue == 0) {
                m_byMenuVArrowDirection *= -1;
            }
        }
        return byValue;
    }

    /**
     * Centres the label. The selected one gets module 13 to its left and module 14 to its right,
     * each 4 px away plus a bouncing offset, so both arrows move outward and back; they are drawn
     * in screen space.
     */
    void Menu_DrawItem(String pStr, int y, int id) {
        int w, x;
        if (id == this.m_gameMenu_idCurSel) {
            w = Menu_GetStringWidth(pStr);
            x = (240 - w) / 2;

            Menu_DrawString(pStr, x, y - 5 + 2, 0);
            boolean bBackgroundState = m_bBackgroundUsed;
            m_bBackgroundUsed = false;
            Actor.drawModule(m_gameMenu_pData, 13,
                    x - Actor.aniData[26].modules[13][2] - 4 - Menu_GetRArrowPos(), y,
                    0, this.g_graBackBuffer);
            Actor.drawModule(m_gameMenu_pData, 14, x + w + 4 + Menu_GetLArrowPos(), y, 0, this.g_graBackBuffer);
            m_bBackgroundUsed = bBackgroundState;
        } else {
            w = Menu_GetStringWidth(pStr);
            x = (240 - Menu_GetStringWidth(pStr)) / 2;

            Menu_DrawString(pStr, x, y - 5 + 2, 0);
        }
    }

    /**
     * Page 0 shows only the selected entry, at y 268, which up and down change. Page 1 and other
     * pages list every entry 21 px apart and centred, so 5 entries start at (320 - 105) / 2 = 107.
     * Credits and help pass through a loading message and an asset-loading frame before the text
     * page.
     */
    void Menu_DrawPage() {
        String strTitle = "";
        int iColor = 0;
        switch (m_gameMenu_idCurPage) {
            case 0: // Main Menu
                this.Menu_DrawItem(this.m_gameMenu_items_pStr[this.m_gameMenu_idCurSel], 268,
                        m_gameMenu_idCurSel);
                break;

            case 3: // Credits
                // Credits steps with m_gameStateStep: step 0 shows loading text, step 1 loads, and
                // later steps draw the scrolling page.
                if (m_gameStateStep == 0) {
                    Menu_DrawString(RM_GetString(2949259), (240
                            - Menu_GetStringWidth(RM_GetString(2949259))) >> 1, 263, 0);
                } else if (m_gameStateStep == 1) {
                    this.Menu_LoadCredits();
                } else {
                    strTitle = RM_GetString(2949138);
                    this.g_graBackBuffer.setClip(0, 0, 240, 320);
                    this.g_graBackBuffer.setColor(0x5209E3);
                    this.g_graBackBuffer.fillRect(0, 0, 240, 320);

                    Menu_DrawString(strTitle, (240 - Menu_GetStringWidth(strTitle)) >> 1, 6, iColor);
                    this.Menu_DrawPageText();
                }

                m_gameStateStep++;
                break;

            case 4: // Help
                // Help counts with m_iGlobalTicker, which is reset when the page opens: frames 0-2
                // show loading text, frame 3 loads, and later frames draw the page.
                if (m_iGlobalTicker >= 0 && m_iGlobalTicker < 3) {
                    Menu_DrawString(RM_GetString(2949259), (240
                            - Menu_GetStringWidth(RM_GetString(2949259))) >> 1, 263, 0);
                } else if (m_iGlobalTicker == 3) {
                    Menu_LoadHelp();
                } else if (m_iGlobalTicker > 3) {
                    iColor = 0xffffff;
                    strTitle = RM_GetString(2949149);
                    this.g_graBackBuffer.setClip(0, 0, 240, 320);
                    this.g_graBackBuffer.setColor(0x5209E3);
                    this.g_graBackBuffer.fillRect(0, 0, 240, 320);
                    Menu_DrawString(strTitle, (240 - Menu_GetStringWidth(strTitle)) >> 1, 6, iColor);
                    this.Menu_DrawPageText();
                }
                break;

            default: {
                int iStartMenuY = ((320 - m_gameMenu_nItem * 21) >> 1);

                if (iStartMenuY < 0) {
                    iStartMenuY = 0;
                }
                for (int i = 0; i < m_gameMenu_nItem; i++) {
                    Menu_DrawItem(m_gameMenu_items_pStr[i], iStartMenuY + i * 21, i);
                }
                break;
            }
        }
    }

    /**
     * Appends at m_gameMenu_nItem; the arrays hold 8 entries and Menu_UpdatePage adds at most 6.
     */
    void Menu_InsertOption(String pStr, int iID) {
        this.m_gameMenu_items_id[m_gameMenu_nItem] = (short) iID;
        this.m_gameMenu_items_pStr[m_gameMenu_nItem] = pStr;
        m_gameMenu_nItem++;
    }

    /**
     * Rebuilds the entries of the current page. Ids are fixed per action, so Menu_DoAI works
     * whatever the position. On page 0, resume (1) appears only with a save, followed by new game
     * 0, volume 2, credits 3, help 4 and exit 5. Page 1 has continue 0, restart 1, volume 2, main
     * menu 3 and exit 4. The volume entry's label follows SoundVolume.
     */
    void Menu_UpdatePage() {
        this.m_gameMenu_nItem = 0;
        switch (this.m_gameMenu_idCurPage) {
            case 0:
                if (GameFrame_IsSavedFileExists()) {
                    Menu_InsertOption(RM_GetString(2949129), 1);
                }
                Menu_InsertOption(RM_GetString(2949120), 0);
                if (SoundVolume == VOL_HIGH) {
                    Menu_InsertOption(RM_GetString(2949169), 2);
                } else if (SoundVolume == VOL_MEDIUM) {
                    Menu_InsertOption(RM_GetString(2949182), 2);
                } else if (SoundVolume == VOL_LOW) {
                    Menu_InsertOption(RM_GetString(2949197), 2);
                } else if (SoundVolume == VOL_OFF) {
                    Menu_InsertOption(RM_GetString(2949209), 2);
                }
                Menu_InsertOption(RM_GetString(2949138), 3);
                Menu_InsertOption(RM_GetString(2949144), 4);
                Menu_InsertOption(RM_GetString(2949231), 5);
                break;

            case 1:
                Menu_InsertOption(RM_GetString(2949154), 0);
                Menu_InsertOption(RM_GetString(2949161), 1);
                if (SoundVolume == VOL_HIGH) {
                    Menu_InsertOption(RM_GetString(2949169), 2);
                } else if (SoundVolume == VOL_MEDIUM) {
                    Menu_InsertOption(RM_GetString(2949182), 2);
                } else if (SoundVolume == VOL_LOW) {
                    Menu_InsertOption(RM_GetString(2949197), 2);
                } else if (SoundVolume == VOL_OFF) {
                    Menu_InsertOption(RM_GetString(2949209), 2);
                }
                Menu_InsertOption(RM_GetString(2949221), 3);
                Menu_InsertOption(RM_GetString(2949231), 4);
                break;

            default:
                break;
        }
    }

    /**
     * Swaps one resource for the three main-menu resources and builds the menu animation set.
     */
    void Menu_LoadMain() {
        this.RM_Free(1610613777);
        this.RM_Load(1610613778);
        this.RM_Load(1610613765);
        this.RM_Load(1610612999);
        this.RM_Synchronize();
        Actor.AniLoad(7, 5);
    }

    /**
     * Drops the help animations and requests the release of help and credit resources, plus the
     * main-menu ones when asked, then syncs. Freeing something not requested only returns a
     * warning.
     */
    void Menu_Free(boolean bFreeMainMenu) {
        if (m_gameMenu_pAnims != null) {
            for (int i = 0; i < m_gameMenu_pAnims.length; i++) {
                m_gameMenu_pAnims[i] = null;
            }
            m_gameMenu_pAnims = null;
        }
        this.RM_Free(1610613771);
        this.RM_Free(1610613769);
        this.RM_Free(1610613763);
        this.RM_Free(1610613014);
        this.RM_Free(1610613013);
        this.RM_Free(1610613009);
        this.RM_Free(1610612993);
        this.RM_Free(1610613004);
        this.RM_Free(1610612996);
        this.RM_Free(1610613039);
        this.RM_Free(1610613040);

        if (bFreeMainMenu) {
            this.RM_Free(1610613778);
            this.RM_Free(1610613765);
            this.RM_Free(1610612999);
        }
        this.RM_Synchronize();
    }

    /**
     * Releases the other menu assets and loads the credits resource.
     */
    void Menu_LoadCredits() {
        this.Menu_Free(false);
        RM_Load(1610613039);
        this.RM_Synchronize();
    }

    /**
     * Loads the help assets and builds the animation sets and seven animations for the icon lines
     * "_0" to "_6".
     */
    void Menu_LoadHelp() {
        this.Menu_Free(false);
        this.RM_Load(1610613040);
        this.RM_Load(1610613771);
        this.RM_Load(1610613763);
        this.RM_Load(1610613014);
        this.RM_Load(1610613013);
        this.RM_Load(1610613009);
        this.RM_Load(1610613000);
        this.RM_Load(1610612993);
        this.RM_Load(1610612996);
        this.RM_Load(1610613011);
        this.RM_Synchronize();

        Actor.AniLoad(17, 11);
        Actor.AniLoad(22, 11);
        Actor.AniLoad(21, 11);
        Actor.AniLoad(8, 11);
        Actor.AniLoad(1, 11);
        Actor.AniLoad(19, 11);
        Actor.AniLoad(4, 3);

        m_gameMenu_pAnims = new Anim[7];

        for (int i = 0; i < this.m_gameMenu_pAnims.length; i++) {
            m_gameMenu_pAnims[i] = new Anim();
        }

        (this.m_gameMenu_pAnims[0]).build(2, 0);
        (this.m_gameMenu_pAnims[1]).build(5, 0);
        (this.m_gameMenu_pAnims[2]).build(24, 0);
        (this.m_gameMenu_pAnims[3]).build(3, 0);
        (this.m_gameMenu_pAnims[4]).build(12, 0);
        (this.m_gameMenu_pAnims[5]).build(9, 0);
        (this.m_gameMenu_pAnims[6]).build(4, 0);

        // Count help lines
        m_byHelpLength = 0;
        // Counts help strings by stepping from the first help ID until RM_NextStringID returns -1.
        for (int iID = 3145728; iID != -1; iID = RM_NextStringID(iID)) {
            m_byHelpLength++;
        }
    }

    /**
     * The selection always restarts at entry 0.
     */
    void Menu_SetCurrentPage(int id) {
        this.m_gameMenu_idCurPage = id;
        this.m_gameMenu_idCurSel = 0;
        Menu_UpdatePage();
    }

    void Menu_DoAI() {
        boolean bStillPlay = false;
        if (!bConfirmExit) {
            return;
        }
        if (this.m_byMainLoadingState < 3) {
            return;
        }
        if ((this.m_keys & 0x1e) != 0) {
            this.PlaySound(31, true);
            if (this.m_gameMenu_idCurPage == 4) {
                this.m_gameMenu_idCurSel--;
            } else if (--this.m_gameMenu_idCurSel < 0) {
                this.m_gameMenu_idCurSel = this.m_gameMenu_nItem - 1;
            }
        } else if ((this.m_keys & 0x1e1) != 0) {
            this.PlaySound(31, true);
            if (this.m_gameMenu_idCurPage == 4) {
                this.m_gameMenu_idCurSel++;
            } else if (++this.m_gameMenu_idCurSel >= this.m_gameMenu_nItem) {
                this.m_gameMenu_idCurSel = 0;
            }
        } else if ((this.m_keys & 0x60200) != 0) {
            if (m_gameMenu_idCurPage == 0) {
                switch (this.m_gameMenu_items_id[m_gameMenu_idCurSel]) {
                    case 0: // New game
                        this.StopSound();
                        m_gameStateStep = 0;
                        m_gameFrame_prevState = 1;
                        m_gameFrame_curState = 6;
                        this.GameFrame_InitNewGame();
                        break;

                    case 1: // Resume game
                        m_gameStateStep = 0;
                        m_gameFrame_prevState = 1;
                        m_gameFrame_curState = 8;
                        break;

                    case 2: // Sound volume
                        if (SoundVolume == VOL_HIGH) {
                            SoundVolume = VOL_MEDIUM;
                        } else if (SoundVolume == VOL_MEDIUM) {
                            SoundVolume = VOL_LOW;
                        } else if (SoundVolume == VOL_LOW) {
                            SoundVolume = VOL_OFF;
                        } else if (SoundVolume == VOL_OFF) {
                            SoundVolume = VOL_HIGH;
                        }
                        Menu_UpdatePage();
                        if (SoundVolume == VOL_OFF) {
                            this.StopSound();
                        } else {
                            this.setSoundVolume(SoundVolume);
                        }
                        this.GameFrame_SaveSound();
                        break;

                    case 3: // Credits
                        m_iAboutTicker = 0;
                        m_gameStateStep = 0;
                        this.Menu_SetCurrentPage(3);
                        break;

                    case 4: // Help
                        m_iGlobalTicker = 0;
                        this.Menu_SetCurrentPage(4);
                        break;

                    case 5: // Exit
                        this.StopSound();
                        GameFrame_PostMessage(4, 0);
                        m_gameFrame_prevState = 1;
                        this.bConfirm = false;
                        break;

                    default:
                        break;
                }
            } else if (this.m_gameMenu_idCurPage == 1) {
                this.StopSound();
                switch (this.m_gameMenu_items_id[this.m_gameMenu_idCurSel]) {
                    case 0: // Continue
                        m_bBackgroundUsed = true;
                        m_gameFrame_paused = false;
                        if (pRayman != null && pRayman.V[3] == 32) {
                            releasedKey = 32;
                            this.GameCore();
                        }

                        if (m_gameFrame_curLevel == 0) {
                            this.PlaySound(35, true, 255);
                            bStillPlay = true;
                        }
                        break;

                    case 1: // Restart
                        m_gameStateStep = 0;
                        m_gameFrame_prevState = 1;
                        m_gameFrame_curState = 9;
                        bConfirmExit = false;
                        break;

                    case 2: // Sound volume
                        if (SoundVolume == VOL_HIGH) {
                            SoundVolume = VOL_MEDIUM;
                        } else if (SoundVolume == VOL_MEDIUM) {
                            SoundVolume = VOL_LOW;
                        } else if (SoundVolume == VOL_LOW) {
                            SoundVolume = VOL_OFF;
                        } else if (SoundVolume == VOL_OFF) {
                            SoundVolume = VOL_HIGH;
                        }
                        Menu_UpdatePage();
                        if (m_gameFrame_curLevel == 0 && this.m_SoundPlayer == null) {
                            this.PlaySound(35, true, 255);
                        }
                        if (SoundVolume == VOL_OFF) {
                            this.StopSound();
                        }
                        setSoundVolume(SoundVolume);
                        this.GameFrame_SaveSound();
                        break;

                    case 3: // Back to main menu
                        m_gameFrame_prevState = 1;
                        bConfirmExit = false;
                        bConfirmToMainMenu = true;
                        break;

                    case 4: // Exit
                        this.StopSound();
                        GameFrame_PostMessage(4, 0);
                        m_gameFrame_prevState = 1;
                        this.bConfirm = false;
                        break;

                    default:
                        break;
                }

                switch (m_gameMenu_items_id[m_gameMenu_idCurSel]) {
                    case 0:
                        this.m_keys = 0;
                        break;

                    case 1:
                    case 3:
                        this.m_keys = 0;
                        m_bClearBackMenu = true;
                        break;

                    default:
                        break;
                }
            } else if (this.m_gameMenu_idCurPage == 4) // Help Page
            {
                this.Menu_SetCurrentPage(0);
            } else if (this.m_gameMenu_idCurPage == 3) // Credits Page
            {
                this.Menu_SetCurrentPage(0);
            }

            if (!bStillPlay) {
                this.PlaySound(32, true);
            }
        }
    }

    void Menu_Draw() {
        this.g_graBackBuffer.setClip(0, 0, 240, 320);
        if (m_gameMenu_idCurPage != 1) {
            this.g_graBackBuffer.drawImage(RM_GetImage(18), (240) >> 1, (320) >> 1, Graphics.VCENTER | Graphics.HCENTER);
            if (m_gameMenu_pAnims != null) {
                for (int i = 0; i < this.m_gameMenu_pAnims.length; i++) {
                    if (m_gameMenu_pAnims[i] != null) {
                        this.m_gameMenu_pAnims[i].step(false);
                    }
                }
            }
        }

        this.Menu_DrawPage();
    }

    void Menu_DrawPageText() {
        String[] strArray = new String[13];
        int iBoxY = 34;

        if (iBoxY - 2 < 21) {
            iBoxY = 23;
        }
        DrawParchment(10, iBoxY - 2, 220, 272, false);

        this.g_graBackBuffer.setClip(10, iBoxY, 220, 268);
        this.g_graBackBuffer.setColor(0x330099);

        if (this.m_gameMenu_idCurPage == 3) // credits
        {
            int total_credits_lines = 91;
            m_iAboutTicker += 2;

            // Scrolling text: skip the lines already scrolled out
            int iStart = (m_iAboutTicker / 21) % total_credits_lines;
            int iID = 3080192;
            for (int iLoop = 0; iLoop < iStart; iLoop++) {
                iID = RM_NextStringID(iID);
                if (iID == -1) {
                    break;
                }
            }
            if (iID == -1) {
                return;
            }
            int iLoop = 0;
            for (; iLoop < 13 && iID != -1; iID = RM_NextStringID(iID), iLoop++) {
                strArray[iLoop] = RM_GetString(iID);
                int supportmail_iID = 3080262;
                if (iID == supportmail_iID) {
                    strArray[iLoop] = "support@studio.example";
                }
                int version_iID = 3080347;
                if (iID == version_iID) {
                    strArray[iLoop] = "Version " + ReadVersionFromManifest();
                }
            }

            for (int iIndex = 0; iIndex < 13; iIndex++) {
                iStart = -(m_iAboutTicker % 21);
                if (strArray[iIndex] != null) {
                    this.g_graBackBuffer.drawString(strArray[iIndex], (240 - this.m_fontGeneral.stringWidth(strArray[iIndex])) >> 1, iBoxY + iStart + iIndex * 21, Graphics.TOP | Graphics.LEFT);
                    strArray[iIndex] = null;
                }
            }
        } else if (this.m_gameMenu_idCurPage == 4) // help
        {
            iBoxY += 12;
            boolean bLast = false;

            if (this.m_gameMenu_idCurSel < 0) {
                this.m_gameMenu_idCurSel = 0;
            } else if (this.m_gameMenu_idCurSel >= ((this.m_byHelpLength - 1) / 12)) {
                this.m_gameMenu_idCurSel = ((this.m_byHelpLength - 1) / 12);
                bLast = true;
            }

            // 12 lines per help page
            int iStart = this.m_gameMenu_idCurSel * 12;
            int iID = 3145728;
            for (int iLoop = 0; iLoop < iStart; iLoop++) {
                iID = RM_NextStringID(iID);
                if (iID == -1) {
                    break;
                }
            }
            if (iID == -1) {
                return;
            }

            for (int iLoop = 0; iLoop < 12; iLoop++) {
                if (iID == -1) {
                    bLast = true;
                    break;
                }

                strArray[iLoop] = RM_GetString(iID);
                iID = RM_NextStringID(iID);
            }
            for (int iIndex = 0; iIndex < 12; iIndex++) {
                if (strArray[iIndex] != null) {
                    // "_N" lines are replaced by icon animation N
                    if (strArray[iIndex].length() == 2 && strArray[iIndex].charAt(0) == '_') {
                        int iIcon = 0;
                        int iAdjust = -4;
                        switch (strArray[iIndex].charAt(1)) {
                            case '0':
                                iIcon = 0;
                                break;
                            case '1':
                                iIcon = 1;
                                break;
                            case '2':
                                iIcon = 2;
                                break;
                            case '3':
                                iIcon = 3;
                                break;
                            case '4':
                                iIcon = 4;
                                break;
                            case '5':
                                iAdjust = 1;
                                iIcon = 5;
                                break;
                            case '6':
                                iIcon = 6;
                                break;
                            default:
                                break;
                        }

                        m_gameMenu_pAnims[iIcon].draw(240 >> 1, iBoxY + ((iIndex + 1) * 21) + iAdjust, 0);
                        this.g_graBackBuffer.setClip(0, iBoxY, 240, 252);
                    } else {
                        int iAdjust = -6;
                        if (iID == 3145911) {
                            iAdjust = -12;
                        }
                        this.g_graBackBuffer.drawString(strArray[iIndex], (240 - this.m_fontGeneral.stringWidth(strArray[iIndex])) >> 1, iBoxY + (iIndex * 21) + iAdjust, Graphics.TOP | Graphics.LEFT);
                    }
                    strArray[iIndex] = null;
                }
            }

            if (m_gameMenu_idCurSel != 0) {
                Actor.drawModule(m_gameMenu_pData, 14, 0 + Menu_GetLArrowPos(), 8, 0, this.g_graBackBuffer);
            }
            if (!bLast) {
                Actor.drawModule(m_gameMenu_pData, 13,
                        240 - Actor.aniData[26].modules[13][2] - Menu_GetRArrowPos(), 8, 0, this.g_graBackBuffer);
            }
        }

        strArray = null;
    }

    void DrawCreditsPage() {
        String[] strArray = new String[13];
        int iBoxY = 34;

        if (iBoxY - 2 < 21) {
            iBoxY = 23;
        }
        DrawParchment(10, iBoxY - 2, 220, 272, false);

        this.g_graBackBuffer.setClip(10, iBoxY, 220, 268);
        this.g_graBackBuffer.setColor(0x330099);

        int total_credits_lines = 91;
        m_iAboutTicker += 2;

        int iStart = (m_iAboutTicker / 21) % total_credits_lines;
        int iID = 3080192;
        for (int iLoop = 0; iLoop < iStart; iLoop++) {
            iID = RM_NextStringID(iID);
            if (iID == -1) {
                break;
            }
        }
        if (iID == -1) {
            return;
        }

        int iLoop = 0;
        for (; iLoop < 13 && iID != -1; iID = RM_NextStringID(iID), iLoop++) {
            strArray[iLoop] = RM_GetString(iID);
            int supportmail_iID = 3080262;
            if (iID == supportmail_iID) {
                strArray[iLoop] = "support@studio.example";
            }
            int version_iID = 3080347;
            if (iID == version_iID) {
                strArray[iLoop] = "Version " + ReadVersionFromManifest();
            }
        }

        for (int iIndex = 0; iIndex < 13; iIndex++) {
            iStart = -(m_iAboutTicker % 21);
            if (strArray[iIndex] != null) {
                this.g_graBackBuffer.drawString(strArray[iIndex], (240 - this.m_fontGeneral.stringWidth(strArray[iIndex])) >> 1, iBoxY + iStart + iIndex * 21, Graphics.TOP | Graphics.LEFT);
                strArray[iIndex] = null;
            }
        }
        boolean bBackgroundState = m_bBackgroundUsed;
        m_bBackgroundUsed = false;
        Actor.drawModule(Actor.aniData[26], 23, 240 - Actor.aniData[26].modules[23][2],
                320 - Actor.aniData[26].modules[23][3], 0, this.g_graBackBuffer);
        m_bBackgroundUsed = bBackgroundState;
    }

    String ReadVersionFromManifest() {
        return (GameMidlet.Instance_Midlet.getAppProperty("MIDlet-Version"));
    }

    String ReadLine(InputStream s) {
        String line = "";
        int next;

        try {
            while ((next = s.read()) != '\n' && next != -1) {
                line += (char) next;
            }

            if (line == "" && next == -1) {
                return null;
            }

            if (line.charAt(0) == '\r') {
                line = line.substring(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return line;
    }

    void DrawParchment(int iX, int iY, int iW, int iH, boolean bInGame) {
        if (bInGame) {
            this.g_graBackBuffer.setColor(0x5209E3);
        } else {
            this.g_graBackBuffer.setColor(0x000000);
        }
        this.g_graBackBuffer.fillRoundRect(iX, iY, iW, iH, 8, 8);
        this.g_graBackBuffer.setColor(0xF6F3F0);
        this.g_graBackBuffer.fillRoundRect(iX + 1, iY + 1, iW - 2, iH - 2, 8, 8);
    }

    public static void Status_ShowLock() {
        Status_ShowAll();
        GameMidlet.Instance_Game.m_bUpdateStatus = true;
    }

    public static void Status_ShowAll() {
        Status_Show(0);
        Status_Show(2);
        Status_Show(1);
    }

    // Display states: 0 hidden, 1 sliding in, 2 shown, 3 sliding out
    public static void Status_Show(int statusType) {
        switch (m_byStatusDisplay[statusType]) {
            case 1:
                break;

            case 2:
                m_byStatusDisplayCounter[statusType] = 0;
                break;

            case 3:
                m_byStatusDisplay[statusType] = 1;
                break;

            default:
                m_byStatusDisplayCounter[statusType] = 0;
                m_byStatusDisplay[statusType] = 1;
                break;
        }
    }

    int Status_DrawNumber(int iNumber, int iX, int iY, boolean bRightAlign) {
        int iCurrentX = iX, iToken;

        if (bRightAlign) {
            do {
                iToken = iNumber % 10;
                iCurrentX -= Actor.aniData[26].modules[0 + iToken][2];

                Actor.drawModule(m_gameMenu_pData, 0 + iToken, iCurrentX, iY, 0, this.g_graBackBuffer);

                iNumber = iNumber / 10;
            } while (iNumber != 0);
        } else {
            boolean bStarted = false;
            for (int i = 1000; true; i /= 10) {
                iToken = iNumber / i;
                if (iToken != 0 || bStarted || i == 1) {
                    bStarted = true;
                    Actor.drawModule(m_gameMenu_pData, 0 + iToken, iCurrentX, iY, 0, this.g_graBackBuffer);

                    iCurrentX += Actor.aniData[26].modules[0 + iToken][2];

                    iNumber -= iToken * i;
                }
                if (i == 1) {
                    break;
                }
            }
        }
        return iCurrentX;
    }

    void Status_Draw() {
        boolean bBackgroundState = m_bBackgroundUsed;

        for (byte statusType = 0; statusType < 3; statusType++) {
            if (m_bUpdateStatus && m_byStatusDisplay[statusType] != 1) {
                m_byStatusDisplay[statusType] = 2;
            }

            if (m_byStatusDisplay[statusType] != 0) {
                int iPosY = 0;
                m_byStatusDisplayCounter[statusType]++;
                switch (m_byStatusDisplay[statusType]) {
                    case 1:
                        iPosY = -((10 - m_byStatusDisplayCounter[statusType])
                                * Actor.aniData[26].modules[15][3]) / 10;
                        if (m_byStatusDisplayCounter[statusType] > 10) {
                            m_byStatusDisplayCounter[statusType] = 0;
                            m_byStatusDisplay[statusType]++;
                        }
                        break;

                    case 2:
                        if (m_byStatusDisplayCounter[statusType] > 30) {
                            m_byStatusDisplayCounter[statusType] = 0;
                            m_byStatusDisplay[statusType]++;
                        }
                        break;

                    case 3:
                        iPosY = -(m_byStatusDisplayCounter[statusType]
                                * Actor.aniData[26].modules[15][3]) / 10;
                        if (m_byStatusDisplayCounter[statusType] > 10) {
                            m_byStatusDisplayCounter[statusType] = 0;
                            m_byStatusDisplay[statusType]++;
                        }
                        break;

                    default:
                        break;
                }
                m_byStatusDisplay[statusType] = (byte) (m_byStatusDisplay[statusType] % 4);
                m_bBackgroundUsed = false;
                int iX;
                int iY;
                switch (statusType) {
                    case 0: { // energy and lives
                        iX = 3;
                        iY = 3 + iPosY;

                        Actor.drawModule(m_gameMenu_pData, 15, iX, iY, 0, this.g_graBackBuffer);

                        iX += Actor.aniData[26].modules[15][2] + 3;

                        Actor.drawModule(m_gameMenu_pData, 17 + m_gameFrame_nEnergy, iX, iY, 0, this.g_graBackBuffer);

                        iY += Actor.aniData[26].modules[17][3] + 3 + Actor.aniData[26].modules[0][3] - Actor.aniData[26].modules[11][3];

                        Actor.drawModule(m_gameMenu_pData, 11, iX, iY, 0, this.g_graBackBuffer);

                        iX += Actor.aniData[26].modules[11][2] + 3;
                        iY += Actor.aniData[26].modules[11][3] - Actor.aniData[26].modules[0][3];

                        Status_DrawNumber(m_gameFrame_nLife, iX, iY, false);
                        break;
                    }

                    case 1: { // cages, placed below the lums panel
                        iY = 3 + iPosY;

                        switch (m_byStatusDisplay[2]) {
                            case 1:
                                iY += m_byStatusDisplayCounter[2] * Actor.aniData[26].modules[16][3] / 10;
                                break;

                            case 2:
                                iY += Actor.aniData[26].modules[16][3];
                                break;

                            case 3:
                                iY += (10 - m_byStatusDisplayCounter[2]) * Actor.aniData[26].modules[16][3] / 10;
                                break;

                            default:
                                break;
                        }

                        iX = 237 - Actor.aniData[26].modules[12][2];

                        Actor.drawModule(m_gameMenu_pData, 12, iX, iY, 0, this.g_graBackBuffer);

                        iX -= 3;

                        iX = Status_DrawNumber(s_iCageTotal, iX, iY, true) - Actor.aniData[26].modules[10][2];

                        Actor.drawModule(m_gameMenu_pData, 10, iX, iY, 0, this.g_graBackBuffer);

                        Status_DrawNumber(s_iCageOpened, iX, iY, true);
                        break;
                    }

                    case 2: { // lums
                        iX = 237 - Actor.aniData[26].modules[16][2];
                        iY = 3 + iPosY;

                        Actor.drawModule(m_gameMenu_pData, 16, iX, iY, 0, this.g_graBackBuffer);

                        iX -= 3;

                        iX = Status_DrawNumber(s_iLumsTotal & 0xFF, iX, iY, true) - Actor.aniData[26].modules[10][2];

                        Actor.drawModule(m_gameMenu_pData, 10, iX, iY, 0, this.g_graBackBuffer);

                        Status_DrawNumber(s_iLumsTaken & 0xFF, iX, 3 + iPosY, true);
                        break;
                    }

                    default:
                        break;
                }
            }
        }

        m_bBackgroundUsed = bBackgroundState;
    }

    // Tutorial texts: first string ID and number of lines
    static final int[][] s_iTutorialArray = {{3146206, 3}, {3145750, 3}, {3145799, 5}, {3146140, 3}, {3146023, 4},
            {3146251, 4}};
    int m_keys;

    void IngameTextbox_Draw() {
        boolean bBackgroundState = m_bBackgroundUsed;
        m_bBackgroundUsed = false;
        if (pRayman.actorReference != null && pRayman.actorReference.objType == 6) {
            int iW;
            int iH;
            int iX;
            int iY;
            int iPosY;

            if (pRayman.actorReference.anim.curAction == 2
                    && pRayman.anim.curAction != 37
                    && pRayman.anim.curAction != 9) {
                // Level sign
                int levelID = pRayman.actorReference.V[0];

                String sTitle = RM_GetString(2949247) + levelID;

                String sLums;
                if (s_synopsis[levelID][1] != -1) {
                    sLums = " " + s_synopsis[levelID][0] + "/" + s_synopsis[levelID][1];
                } else {
                    sLums = RM_GetString(2949254);
                }
                String sCages;
                if (s_synopsis[levelID][3] != -1) {
                    sCages = " " + s_synopsis[levelID][2] + "/" + s_synopsis[levelID][3];
                } else {
                    sCages = RM_GetString(2949254);
                }

                iW = 230;
                iH = 23 + Actor.aniData[26].modules[12][3] + 2 - 5;
                iX = 5;
                iY = 320 - iH - 240;
                this.g_graBackBuffer.setClip(iX, iY, iW + 1, iH + 1);

                DrawParchment(iX, iY, iW, iH, true);

                iX += 2;
                iY += 2;
                iW -= 4;
                iH -= 4;

                this.g_graBackBuffer.setColor(0x330099);

                int iPosX = 120;
                iPosY = iY - 2;
                this.g_graBackBuffer.setClip(iX, iY, iW, iH);
                String sSignTip = RM_GetString(2949236);

                if ((byte) levelID == m_gameFrame_unlockedLevel) {
                    if (m_iGlobalTicker % 20 < 10) {
                        this.g_graBackBuffer.drawString(sTitle, iPosX, iPosY, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        this.g_graBackBuffer.drawString(sSignTip, iPosX, iPosY, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    this.g_graBackBuffer.drawString(sTitle, iPosX, iPosY, Graphics.HCENTER | Graphics.TOP);
                }

                iPosX = iX + 5;
                iPosY = (iY + iH) - Actor.aniData[26].modules[16][3];

                Actor.drawModule(m_gameMenu_pData, 16, iPosX, iPosY, 0, this.g_graBackBuffer);

                iPosX += Actor.aniData[26].modules[16][2];

                iPosY = (iY + iH);

                this.g_graBackBuffer.setClip(iX, iY, iW, iH);

                this.g_graBackBuffer.drawString(sLums, iPosX, iPosY, Graphics.LEFT | Graphics.BOTTOM);

                iPosX = 130;
                iPosY = (iY + iH) - Actor.aniData[26].modules[12][3];

                Actor.drawModule(m_gameMenu_pData, 12, iPosX, iPosY, 0, this.g_graBackBuffer);

                iPosX += Actor.aniData[26].modules[12][2];

                iPosY = (iY + iH);

                this.g_graBackBuffer.setClip(iX, iY, iW, iH);

                this.g_graBackBuffer.drawString(sCages, iPosX, iPosY, Graphics.LEFT | Graphics.BOTTOM);

            } else if (pRayman.actorReference.anim.curAction == 3) {
                // Tutorial text, scrolled when longer than two lines
                int tutorialID = pRayman.actorReference.V[0];
                int iID = s_iTutorialArray[tutorialID][0];
                int iNbrStrings = s_iTutorialArray[tutorialID][1];
                int iSkipLines = 0;

                if (m_iGlobalTicker >= (iNbrStrings + 3 - 1) * 21) {
                    m_iGlobalTicker = 0;
                }
                iSkipLines = (iNbrStrings <= 2 ? 0 : m_iGlobalTicker / 21 - 2);

                int i;
                for (i = 0; i < iSkipLines; i++) {
                    iID = RM_NextStringID(iID);
                }
                String[] sTutorial = new String[3];
                for (i = 0; i < 3; i++) {
                    if (0 <= iSkipLines + i && iSkipLines + i < iNbrStrings && iID != -1) {
                        sTutorial[i] = RM_GetString(iID);
                        iID = RM_NextStringID(iID);
                    } else {
                        sTutorial[i] = "";
                    }
                }
                iW = 230;
                iH = 41;
                iX = 5;
                iY = 320 - iH - 240;
                this.g_graBackBuffer.setClip(iX, iY, iW, iH);

                DrawParchment(iX, iY, iW, iH, true);

                iPosY = iY + (iNbrStrings <= 2 ? 2 : -(m_iGlobalTicker % 21));

                this.g_graBackBuffer.setColor(0x330099);

                for (int j = 0; j < 3; j++) {
                    this.g_graBackBuffer.drawString(sTutorial[j], 120, iPosY, Graphics.HCENTER | Graphics.TOP);
                    iPosY += 21;
                }
            }
        }
        m_bBackgroundUsed = bBackgroundState;
    }

    protected void keyPressed(int keyCode) {
        if (m_gameFrame_prevState == 0 && m_gameFrame_curState == 1 && System.currentTimeMillis() - this.lStartMillForKeyDelay < 200) {
            return;
        }
        this.realKeyCode = keyCode;
        switch (keyCode) {
            case -11:
                this.m_keys |= 0x2000000;
                break;

            case -7:
                this.m_keys |= 0x40000;
                break;

            case -6:
                this.m_keys |= 0x20000;
                break;

            case -5:
            case Canvas.KEY_NUM5:
                this.m_keys |= 0x200;
                break;

            case -4:
            case Canvas.KEY_NUM6:
                this.m_keys |= 0x20;
                break;

            case -3:
            case Canvas.KEY_NUM4:
                this.m_keys |= 0x10;
                break;

            case -2:
            case Canvas.KEY_NUM8:
                this.m_keys |= 0x80;
                break;

            case -1:
            case Canvas.KEY_NUM2:
                this.m_keys |= 4;
                break;

            case Canvas.KEY_POUND:
                this.m_keys |= 0x800;
                break;

            case Canvas.KEY_STAR:
                this.m_keys |= 0x400;
                break;

            case Canvas.KEY_NUM0:
                this.m_keys |= 1;
                break;

            case Canvas.KEY_NUM1:
                this.m_keys |= 2;
                break;

            case Canvas.KEY_NUM3:
                this.m_keys |= 8;
                break;

            case Canvas.KEY_NUM7:
                this.m_keys |= 0x40;
                break;

            case Canvas.KEY_NUM9:
                this.m_keys |= 0x100;
                break;

            default:
                break;
        }
        if (m_gameFrame_paused || m_gameFrame_curLevel < 0) {
            this.Menu_DoAI();
        }
        this.m_iKeyCheckCounter = 2;
        this.m_bUpdateStatus = false;
    }

    protected void keyReleased(int keyCode) {
        switch (keyCode) {
            case -11:
                this.m_keys &= ~0x2000000;
                break;

            case -7:
                this.m_keys &= ~0x40000;
                break;

            case -6:
                this.m_keys &= ~0x20000;
                break;

            case -5:
            case Canvas.KEY_NUM5:
                this.m_keys &= ~0x200;
                break;

            case -4:
            case Canvas.KEY_NUM6:
                this.m_keys &= ~0x20;
                break;

            case -3:
            case Canvas.KEY_NUM4:
                this.m_keys &= ~0x10;
                break;

            case -2:
            case Canvas.KEY_NUM8:
                this.m_keys &= ~0x80;
                break;

            case -1:
            case Canvas.KEY_NUM2:
                this.m_keys &= ~4;
                break;

            case Canvas.KEY_POUND:
                this.m_keys &= ~0x800;
                break;

            case Canvas.KEY_STAR:
                this.m_keys &= ~0x400;
                break;

            case Canvas.KEY_NUM0:
                this.m_keys &= ~1;
                break;

            case Canvas.KEY_NUM1:
                this.m_keys &= ~2;
                break;

            case Canvas.KEY_NUM3:
                this.m_keys &= ~8;
                break;

            case Canvas.KEY_NUM7:
                this.m_keys &= ~0x40;
                break;

            case Canvas.KEY_NUM9:
                this.m_keys &= ~0x100;
                break;

            default:
                break;
        }
        m_iKeyCheckCounter = 2;
    }

    //---------------------------------------------------------------------
    // Sound Part
    //---------------------------------------------------------------------

    private void InitSound() {
        this.m_iCurrentSound = -1;
        this.m_bSoundPlaying = false;
    }

    public synchronized void playerUpdate(Player player, String event, Object eventData) {
    }

    public void LoadSound(int iPackage) {
        this.RM_Load(1610613023);
        this.RM_Load(1610613024);
        this.RM_Load(1610613028);
        this.RM_Load(1610613015);
        this.RM_Load(1610613016);
        this.RM_Load(1610613017);
        this.RM_Load(1610613018);
        this.RM_Load(1610613019);
        this.RM_Load(1610613020);
        this.RM_Load(1610613021);
        this.RM_Load(1610613022);
        this.RM_Load(1610613025);
        this.RM_Load(1610613026);
        this.RM_Load(1610613027);
        this.RM_Load(1610613029);
        this.RM_Load(1610613030);
        this.RM_Load(1610613031);
        this.RM_Load(1610613032);
        this.RM_Load(1610613033);
        this.RM_Load(1610613034);
        this.RM_Load(1610613035);
        this.RM_Load(1610613036);

        this.RM_Synchronize();
    }

    public void FreeSound() {
        for (int i = 0; i < 22; i++) {
            if (this.m_SoundPlayer[i] != null) {
                this.m_SoundPlayer[i].close();
                this.m_SoundPlayer[i] = null;
            }
        }

        this.RM_Free(1610613023);
        this.RM_Free(1610613024);
        this.RM_Free(1610613028);
        this.RM_Free(1610613015);
        this.RM_Free(1610613016);
        this.RM_Free(1610613017);
        this.RM_Free(1610613018);
        this.RM_Free(1610613019);
        this.RM_Free(1610613020);
        this.RM_Free(1610613021);
        this.RM_Free(1610613022);
        this.RM_Free(1610613025);
        this.RM_Free(1610613026);
        this.RM_Free(1610613027);
        this.RM_Free(1610613029);
        this.RM_Free(1610613030);
        this.RM_Free(1610613031);
        this.RM_Free(1610613032);
        this.RM_Free(1610613033);
        this.RM_Free(1610613034);
        this.RM_Free(1610613035);
        this.RM_Free(1610613036);

        this.RM_Synchronize();
    }

    public void PlaySound(int iSoundIndex, boolean bStopCurrent) {
        this.PlaySound(iSoundIndex, bStopCurrent, 1);
    }

    public void InitSounds() {
        try {
            for (int i = 0; i < 22; i++) {
                // Sound data starts at data index 23
                if (RM_Array_Data[23 + i] != null) {
                    InputStream soundIStream = new ByteArrayInputStream(RM_Array_Data[23 + i]);

                    this.m_SoundPlayer[i] = Manager.createPlayer(soundIStream, "audio/midi");

                    this.m_SoundPlayer[i].addPlayerListener(this);

                    this.m_SoundPlayer[i].prefetch();

                    m_SoundPlayer[i].realize();

                    soundIStream = null;

                    System.gc();
                }
            }
        } catch (Exception e) {
            System.out.println("InitSounds error " + e);
        }
    }

    public void PlaySound(int iSoundIndex, boolean bStopCurrent, int iLoop) {
        if (SoundVolume == VOL_OFF || iSoundIndex == -1) {
            return;
        }
        int iID = iSoundIndex - 23;

        if (m_gameFrame_curLevel <= 0) {
            bStopCurrent = false;
        }

        if (!bStopCurrent && this.m_SoundPlayer[iID] != null) {
            if (this.m_SoundPlayer[iID].getState() == Player.STARTED) {
                return;
            }

            if (iSoundIndex != 35
                    && iSoundIndex != 36
                    && iSoundIndex != 32
                    && iSoundIndex != 34) {
                return;
            }
        }

        if (this.m_SoundPlayer[iID] != null) {
            StopSound();
        }

        if (this.m_SoundPlayer[iID] != null) {
            try {
                this.m_SoundPlayer[iID].setLoopCount(iLoop);
                this.m_SoundPlayer[iID].start();
                this.m_iCurrentSound = iSoundIndex;
                m_bSoundPlaying = true;
                m_lLastSoundTime = System.currentTimeMillis();
            } catch (Exception e) {
                System.out.println("playsound() Exception: " + e.toString());
            }
        }
    }

    public void StopSound(int iSoundIndex) {
        if (iSoundIndex == m_iCurrentSound) {
            StopSound();
        }
    }

    public void StopSound() {
        try {
            for (int i = 0; i < 22; i++) {
                if (this.m_SoundPlayer[i] != null) {
                    this.m_SoundPlayer[i].stop();
                }
            }
            this.m_bSoundPlaying = false;
        } catch (Exception e) {
            System.out.println("stopsound exception: " + e.toString());
        }
    }

    void setSoundVolume(int soundlevel) {
        try {
            for (int i = 0; i < 22; i++) {
                if (this.m_SoundPlayer[i] != null && this.m_SoundPlayer[i].getState() != Player.UNREALIZED) {
                    ((VolumeControl) m_SoundPlayer[i].getControl("VolumeControl")).setLevel(soundlevel);
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    //--------------------------------------------------------------------------------------------
    //                   Tiled Background Part
    //--------------------------------------------------------------------------------------------

    public void CreateTiledBackground(int iImageResID, int iBackgroundDataIndex) {
        this.m_iBackgroundLeftUpX = 0;
        this.m_iBackgroundLeftUpY = 0;
        this.m_iBackgroundDataIndex = iBackgroundDataIndex;
        this.m_iImageResID = iImageResID;
        this.m_sBackgroundWidth = (short) RM_DirectVQ_GetWidth(this.m_iBackgroundDataIndex);
        this.m_sBackgroundHeight = (short) RM_DirectVQ_GetHeight(this.m_iBackgroundDataIndex);
        this.m_iBackgroundTileCountX = RM_GetImage(this.m_iImageResID).getWidth() / 16;
        m_bBackgroundFastMode = false;

        m_bBackgroundUsed = true;
        this.Fast_Init();
    }

    byte PF_getPHBI(int x, int y) {
        if (y < -6 || x < 0 || x >= this.m_sBackgroundWidth) {
            return 1;
        }
        if (y < 0) {
            return 0;
        }
        if (y >= this.m_sBackgroundHeight) {
            return 1;
        }

        return (byte) RM_DirectTwinVQ_Read(this.m_iBackgroundDataIndex, x, y, 1);
    }

    int PF_getSlopeDisp(byte phb, int off) {
        if (phb == 2) {
            return RM_Array_Data[69][48 + off] << 4;
        } else {
            int whichIndex = (phb - 4) % 6;
            int value = RM_Array_Data[69][whichIndex * 8 + off];
            return value << 4;
        }
    }

    public void Fast_Init() {
        this.m_iBackgroundPrevMapX0 = this.m_iBackgroundPrevMapY0 = -1;
    }

    public void setFastMode(boolean mode, int w, int h) {
        if (mode) {
            m_bBackgroundFastMode = true;
            if (m_imgBackground == null) {
                // Buffer rounded up to whole tiles plus one extra tile
                int bw = (w & 0x0F) != 0 ? ((w & 0xFFFFFFF0) + 16)
                        : (w + 16);
                int bh = (h & 0x0F) != 0 ? ((h & 0xFFFFFFF0) + 16)
                        : (h + 16);
                m_imgBackground = Image.createImage(bw, bh);
                m_graBackground = m_imgBackground.getGraphics();
            }
        } else {
            m_bBackgroundFastMode = false;
            m_graBackground = null;
            m_imgBackground = null;
        }
    }

    protected void mappedDraw(int alignedX0, int alignedY0, int alignedX1, int alignedY1, int bufW, int bufH) {
        int _x, _y;

        // Draw tiles into the wrap-around background buffer
        _y = alignedY0 % bufH;
        for (int y = alignedY0; y <= alignedY1; y += 16) {
            _x = alignedX0 % bufW;
            for (int x = alignedX0; x <= alignedX1; x += 16) {

                int id = RM_DirectTwinVQ_Read(this.m_iBackgroundDataIndex,
                        (x >> 4), (y >> 4), 0) & 0xFF;

                this.m_graBackground.setClip(_x, _y, 16, 16);
                this.m_graBackground.drawImage(RM_GetImage(m_iImageResID),
                        (_x - ((id % m_iBackgroundTileCountX) << 4)), (_y - ((id / m_iBackgroundTileCountX) << 4)), Graphics.LEFT | Graphics.TOP);

                _x += 16;
                if (_x >= bufW) {
                    _x = 0;
                }
            }      // end for x
            _y += 16;
            if (_y >= bufH) {
                _y = 0;
            }
        }         // end for y
    }         // end mappedDraw

    protected void copyFromBackImage(Graphics g, int modX, int modY, int screenX, int screenY) {
        g.drawImage(m_imgBackground, (screenX - modX), (screenY - modY), Graphics.LEFT | Graphics.TOP);
    }

    protected void fastDraw(Graphics g, int cw, int ch) {
        int cx = this.m_iBackgroundX;
        int cy = this.m_iBackgroundY;

        int bufW = this.m_imgBackground.getWidth();
        int bufH = this.m_imgBackground.getHeight();

        int alignedX0 = cx & 0xFFFFFFF0;
        int alignedY0 = cy & 0xFFFFFFF0;

        int alignedX1 = ((cx + bufW - 16) & 0xFFFFFFF0);
        int alignedY1 = ((cy + bufH - 16) & 0xFFFFFFF0);

        if (this.m_iBackgroundPrevMapX0 < 0) {
            this.mappedDraw(alignedX0, alignedY0, alignedX1, alignedY1, bufW, bufH);
            this.m_iBackgroundPrevMapX0 = alignedX0;
            this.m_iBackgroundPrevMapY0 = alignedY0;
            this.m_iBackgroundPrevMapX1 = alignedX1;
            this.m_iBackgroundPrevMapY1 = alignedY1;
        } else {
            // Only redraw the tile columns/rows that scrolled into view
            int start, end;

            if (this.m_iBackgroundPrevMapX0 != alignedX0) {
                if (this.m_iBackgroundPrevMapX0 < alignedX0) {
                    start = this.m_iBackgroundPrevMapX1 + 16;
                    end = alignedX1;
                } else {
                    start = alignedX0;
                    end = this.m_iBackgroundPrevMapX0 - 16;
                }

                this.mappedDraw(start, alignedY0, end, alignedY1, bufW, bufH);

                this.m_iBackgroundPrevMapX0 = alignedX0;
                this.m_iBackgroundPrevMapX1 = alignedX1;
            }

            if (this.m_iBackgroundPrevMapY0 != alignedY0) {
                if (this.m_iBackgroundPrevMapY0 < alignedY0) {
                    start = this.m_iBackgroundPrevMapY1 + 16;
                    end = alignedY1;
                } else {
                    start = alignedY0;
                    end = this.m_iBackgroundPrevMapY0 - 16;
                }
                this.mappedDraw(alignedX0, start, alignedX1, end, bufW, bufH);
                this.m_iBackgroundPrevMapY0 = alignedY0;
                this.m_iBackgroundPrevMapY1 = alignedY1;
            }
        }
        int modX0 = cx % bufW;
        int modY0 = cy % bufH;
        int modX1 = (cx + cw) % bufW;
        int modY1 = (cy + ch) % bufH;

        this.copyFromBackImage(g, modX0, modY0, 0, 0);

        if (modX1 > modX0) {
            if (modY1 <= modY0) {
                this.copyFromBackImage(g, modX0, 0, 0, ch - modY1);
            }
        } else {
            this.copyFromBackImage(g, 0, modY0, cw - modX1, 0);

            if (modY1 <= modY0) {
                this.copyFromBackImage(g, modX0, 0, 0, ch - modY1);
                this.copyFromBackImage(g, 0, 0, cw - modX1, ch - modY1);
            }
        }
    }         // end draw
}
