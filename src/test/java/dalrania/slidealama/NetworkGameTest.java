/*
 * Runs the game as a Bluetooth host on one emulated device, while the test plays the guest on
 * another through a plain BluetoothLink. The host's stack is also set as the default, so threads
 * the game starts use the host device. The guest connects and reads the host's opening sync of
 * sliders, board and countdown byte by byte, checking each value against the game's fields. It
 * then sends a drop, checks that the board replays it, and watches the host leave and close its
 * link.
 */
package dalrania.slidealama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;

import org.junit.ClassRule;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

public class NetworkGameTest {

    @ClassRule
    public static final BluetoothWorld WORLD = new BluetoothWorld();

    @Test
    public void guestGetsTheHostsGameAndItsDropIsReplayed() throws Exception {
        Object guestDevice = BluetoothWorld.newDevice();
        Object hostDevice = BluetoothWorld.newDevice();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(hostDevice);
        BlueCoveImpl.setThreadBluetoothStackID(hostDevice);

        // the game hosts: New game > Bluetooth > Host game > the right side
        Phone.startToMenu();
        Phone.menuKey(Phone.FIRE);
        Phone.waitForMenu(MenuScreen.STATE_TWOPLAYERMENU);
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.FIRE);
        Phone.waitForMenu(MenuScreen.STATE_BTSETUP);
        Phone.menuKey(Phone.FIRE);
        Phone.waitForMenu(MenuScreen.STATE_LEVELSCREEN);
        Phone.menuKey(Phone.RIGHT);
        Phone.menuKey(Phone.FIRE);
        Phone.waitForMenu(MenuScreen.STATE_WAIT_CLIENT);
        Thread.sleep(1000);

        // the guest joins over the game's own link
        BlueCoveImpl.setThreadBluetoothStackID(guestDevice);
        BluetoothLink guest = new BluetoothLink("08309707607710238765006057028C19", "guest");
        Vector hosts = guest.discoverServices();
        // The host advertises App.nickname, so the guest connects by that name's index in the
        // discovered list.
        assertTrue(hosts.toString(), hosts.contains(App.nickname));
        assertTrue(guest.connect(hosts.indexOf(App.nickname)));

        Phone.waitFor("networked board", () -> My.gameScreen != null, 30000);
        SlideScreen game = My.gameScreen;
        assertEquals(2, App.gameMode);
        assertEquals("guest", Phone.get(game, "remoteName"));

        // the host repeats 2748 and its side until the guest answers with 2748
        assertEquals(2748, guest.readShort());
        assertEquals(1, guest.readByte());
        guest.sendShort(2748);
        // Bytes are discarded one at a time until the first 2, after which the slider values and
        // positions follow.
        while (guest.readByte() != 2) {
            // repeated pings sent before the answer arrived
        }
        Slider[] slots = (Slider[]) Phone.get(game, "slots");
        for (Slider slot : slots) {
            assertEquals(slot.value, guest.readByte());
            assertEquals(slot.position, guest.readByte());
        }
        assertEquals(1, guest.readByte());
        Piece[][] board = (Piece[][]) Phone.get(game, "board");
        // Rows are read from 4 up to 0 and columns left to right to match the host's sending
        // order; board is indexed [col][row].
        for (int row = 4; row >= 0; row--) {
            for (int col = 0; col < 5; col++) {
                assertEquals(board[col][row].index, guest.readByte());
            }
        }
        assertEquals(5, guest.readByte());
        assertEquals(Phone.get(game, "secondsLeft"), guest.readByte());
        guest.sendByte((byte) 16);

        // the guest plays side 0, which moves first: it drops at entry 0, the bottom row from the left
        Phone.waitFor("host playing", () -> !(Boolean) Phone.get(game, "syncing") && !(Boolean) Phone.get(game, "waitingConnect")
                && (Integer) Phone.get(game, "state") == 0 && game.ready, 20000);
        // slots[2] holds the cube about to drop, and the bottom row is saved so the shift can be
        // checked after the replay.
        int dropped = slots[2].value;
        int[] row = new int[5];
        for (int col = 0; col < 5; col++) {
            row[col] = board[col][4].index;
        }
        guest.sendByte((byte) 7);
        guest.sendByte((byte) 4);
        guest.sendByte((byte) 0);
        guest.sendByte((byte) 6);
        Phone.waitFor("replayed drop", () -> (Integer) Phone.get(game, "state") != 0, 10000);
        // The dropped cube lands in column 0 of row 4 and every other cube moves one column right,
        // as in a local push from the left.
        assertEquals(dropped, board[0][4].index);
        for (int col = 1; col < 5; col++) {
            assertEquals(row[col - 1], board[col][4].index);
        }

        // the host leaves: the left soft key asks, the left soft key again confirms
        L2CAPConnection link = (L2CAPConnection) Phone.get(App.link, "connection");
        Phone.softKey(game, Phone.SOFT_LEFT);
        Phone.softKey(game, Phone.SOFT_LEFT);
        // asking paused the guest (8, true) and leaving lets it go (8, false), so it can leave too
        StringBuilder pauses = new StringBuilder();
        // payloads[code] is the number of bytes following each code other than 8, so skipped
        // messages are read whole and the stream stays aligned.
        int[] payloads = {0, 25, 12, 1, 1, 1, 0, 0};
        Phone.waitFor("the guest let go", () -> {
            // Only bytes already available are read, so the lambda returns and waitFor can poll
            // again instead of blocking.
            while (guest.isDataReady()) {
                int code = guest.readByte();
                if (code == 8) {
                    pauses.append(guest.readBoolean()).append(' ');
                } else {
                    for (int left = payloads[code]; left > 0; left--) {
                        guest.readByte();
                    }
                }
            }
            return pauses.toString().equals("true false ");
        }, 10000);
        Phone.waitFor("main menu", () -> My.display.getScene(0) == My.menuScreen && My.gameScreen == null
                && My.display.getScene(2) == null, 20000);
        assertNull(App.link);
        try {
            link.ready();
            fail("the link is still open");
        } catch (IOException e) {
            // closed
        }
        guest.close();
    }
}
