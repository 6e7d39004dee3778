/*
 * Runs the game's private static readers by reflection on the shipped files, with no phone. Each
 * reader takes a data array and offset and returns the next offset, so chaining them must consume
 * each file exactly. Every script opcode in all 19 rooms is range-checked and its string, icon or
 * map target validated. Starts and room-change targets are then checked to land on non-solid
 * tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The game's own level readers on the shipped data files, without the phone. */
public class LevelDataTest {
    @Test
    public void everyRoomReadsToItsEndAndItsScriptsPointAtRealPlaces() throws Exception {
        Resources.load(0);
        byte[] flags = data(81);
        // readCellGrid's end offset starts readTileFlags, which must stop at the file's last byte.
        assertEquals(flags.length, call("readTileFlags", flags, call("readCellGrid", flags, 0)));
        boolean[] solid = (boolean[]) Phone.field(GameScene.class, "solidTile");
        int icons = ((short[]) Phone.field(GameScene.class, "cellIcon")).length;
        call("readMapBits", data(80));
        byte[] land = (byte[]) Phone.field(GameScene.class, "worldMapCells");
        byte[][][] maps = new byte[19][][];
        List goals = new ArrayList();
        // Room s is data id 61 + s, so rooms 0 to 18 use ids 61 to 79.
        for (int s = 0; s < 19; s++) {
            byte[] d = data(61 + s);
            // startCol is reset to -1 before each room so a start is read fresh; the field is a
            // byte, hence the Byte.
            Phone.setField(GameScene.class, "startCol", new Byte((byte) -1));
            assertEquals("room " + s, d.length, call("loadObjects", d, call("loadCells", d, call("readMap", d, 0))));
            call("buildIndexTables");
            maps[s] = (byte[][]) Phone.field(GameScene.class, "tileMap");
            // Each goal is {room, column, row}.
            goals.add(new int[] {s, Phone.intField(GameScene.class, "startCol"), Phone.intField(GameScene.class, "startRow")});
            byte[][] objects = (byte[][]) Phone.field(GameScene.class, "objects");
            for (int o = 0; o < objects.length; o++) {
                byte[] b = objects[o];
                // b[5] holds the opcode count and opcodes begin at byte 6. Each step skips the
                // opcode byte plus objectSize: at 6 with size 3, the next opcode is at 10.
                for (int k = 0, at = 6; k < b[5]; k++, at += call("objectSize", b, at) + 1) {
                    String where = "room " + s + " object " + o + " opcode " + b[at];
                    int op = b[at];
                    assertTrue(where, op >= 1 && op <= 30);
                    if (op == 2 || op == 13) {
                        // Opcode 2 keeps its string id one byte after the opcode and opcode 13
                        // four bytes after; & 255 reads it unsigned, and the string must not start
                        // with "#".
                        assertTrue(where, !Resources.getString(b[at + (op == 2 ? 1 : 4)] & 255).startsWith("#"));
                    } else if (op == 4 || op == 5) {
                        assertTrue(where, (b[at + 1] & 255) < icons);
                    } else if (op == 6 && (b[4] & 0x40) == 0) {
                        goals.add(new int[] {b[at + 3], b[at + 1], b[at + 2]});
                    } else if (op == 15) {
                        // The map cell sits at row * 40 + column and must be 1.
                        assertEquals(where + " on land", 1, land[b[at + 2] * 40 + b[at + 1]]);
                    }
                }
            }
        }
        for (int i = 0; i < goals.size(); i++) {
            int[] g = (int[]) goals.get(i);
            // Tile values from 8 up index solidTile after subtracting 8: tile 10 checks
            // solidTile[2], and anything below 8 passes.
            int type = (maps[g[0]][g[2]][g[1]] & 255) - 8;
            assertTrue("start or room change to " + g[0] + ": " + g[1] + "," + g[2], type < 0 || !solid[type]);
        }
    }

    private static byte[] data(int id) {
        Resources.load(id);
        return (byte[]) Resources.getData(id);
    }

    /**
     * The first declared method with that name and argument count is invoked as static; int
     * arguments are boxed and unboxed by reflection, and results other than Integer come back as
     * 0.
     */
    private static int call(String name, Object... args) throws Exception {
        for (Method m : GameScene.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                Object out = m.invoke(null, args);
                return out instanceof Integer ? ((Integer) out).intValue() : 0;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
