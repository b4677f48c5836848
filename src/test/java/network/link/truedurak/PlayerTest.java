/*
 * Runs the Player activity against a real server node from network.link over loopback Wi-Fi. A
 * Recorder notes the server's events and the messages it receives. Before each test a server named
 * "TrueDurak" starts, and the test waits until it is listening. After each test the server stops
 * and the activity is torn down unless it is already destroyed. Tests send raw text from the
 * server: JSON objects, JSON arrays and bare words such as START or STOP. Each step then waits
 * with await until the screen or the recorder shows the effect, instead of assuming how long
 * delivery takes.
 */
package network.link.truedurak;

import static network.link.Support.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import network.link.Medium;
import network.link.Node;
import network.link.ServerBuilder;
import network.link.Support;
import network.link.Support.Recorder;

/**
 * The Player screen with a plain server node as its host.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The recorder is read in two ways: has() looks for logged events such as listen, connect and
     * disconnect, and got() looks for a message the server received from the player.
     */
    private final Recorder table = new Recorder();
    private Node server;
    private ActivityController<Player> controller;
    private Player player;

    @Before
    public void listen() {
        Support.loopbackWifi();
        server = new ServerBuilder(table, Medium.WIFI).setName("TrueDurak").build();
        server.start();
        // Waiting for the listen event makes sure the player's connection attempt finds the server
        // already open.
        await("the host", () -> table.has("listen {WIFI=1}"));
    }

    @After
    public void close() {
        Support.stop(server);
        // A test can already have finished and destroyed the player, and tearing it down a second
        // time would fail.
        if (!player.isDestroyed())
            controller.pause().stop().destroy();
    }

    private void open(String code) {
        // This builds the same extras that a launcher join over TCP sends. The client name is
        // fixed as "Bob", and the code may be null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Player.class)
                .putExtra(Values.Key.PROTOCOL.name(), R.id.rbTcp)
                .putExtra(Values.Key.SERVER_ID.name(), code)
                .putExtra(Values.Key.CLIENT_NAME.name(), "Bob");
        controller = Robolectric.buildActivity(Player.class, intent).setup();
        player = controller.get();
    }

    private void send(String message) {
        server.send(message.getBytes());
    }

    private int cards() {
        // The hand is the item count of the rv RecyclerView.
        return ((RecyclerView) player.findViewById(R.id.rv)).getAdapter().getItemCount();
    }

    private MenuItem pass() {
        return shadowOf(player).getOptionsMenu().findItem(R.id.action_pass);
    }

    /**
     * Sends a real down and up touch at the centre of the view through the decor view. For
     * example, a view at (100, 200) that is 80 by 120 is touched at (140, 260). The release comes
     * 50 ms after the press. The main looper then advances 20 ms so that work posted by the click
     * can run.
     */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        player.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        player.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void aPlayerJoinsShowsItsHandAndPlays() {
        open("1");
        // Joining counts as done once the server has logged Bob as client 1 and the screen shows
        // the waiting-for-start label.
        await("joining", () -> table.has("connect 1 Bob") && ((TextView) player.findViewById(R.id.tvWaiting))
                .getText().toString().equals(player.getString(R.string.label_waiting_start)));
        send("{\"TRUMP\":\"H\"}");
        send("[\"C_6\",\"H_7\",\"S_8\",\"D_9\",\"C_10\",\"H_J\"]");
        // The trump message must set the shared Values.Card.TRUMP to 'H', and the six-card array
        // must fill the hand.
        await("the hand", () -> cards() == 6 && Values.Card.TRUMP == 'H');
        send("START");
        await("the game", () -> player.findViewById(R.id.flGame).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, player.findViewById(R.id.llWaiting).getVisibility());

        // Child 1 is the second card, H_7. Tapping it only sends PLAY. The card leaves the hand
        // once the server echoes the play back as player 1.
        tap(((RecyclerView) player.findViewById(R.id.rv)).getChildAt(1));
        await("the play", () -> table.got("{\"PLAY\":\"H_7\"}"));
        send("{\"PLAYER\":1,\"PLAY\":\"H_7\"}");
        await("the card to leave the hand", () -> cards() == 5);
        // A new hand can come before the echo of the card that it no longer holds.
        send("[\"C_6\",\"S_8\",\"D_9\",\"H_J\"]");
        await("the new hand", () -> cards() == 4);
        // The echo of C_10 names a card the new hand no longer holds. The hand must stay at 4,
        // which is checked at 246.
        send("{\"PLAYER\":1,\"PLAY\":\"C_10\"}");

        // Passing sends PASS and disables the menu item. A play by player 2 enables it again and
        // shows a toast ending in that card's name.
        player.onOptionsItemSelected(pass());
        await("the pass", () -> table.got("PASS") && !pass().isEnabled());
        send("{\"PLAYER\":2,\"PLAY\":\"S_9\"}");
        await("pass to come back", () -> pass().isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" played Nine of Spades"));
        assertEquals(4, cards());

        // A CHOICE message opens a dialog. Its positive button answers CHOICE_SHIFT with the same
        // card.
        send("{\"CHOICE\":\"H_8\"}");
        await("the choice", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the shift", () -> table.got("{\"CHOICE_SHIFT\":\"H_8\"}"));

        player.findViewById(R.id.bHandSizes).performClick();
        await("the request", () -> table.got("HAND_SIZES"));
        // The list of sizes gives one row per non-null slot. The null at index 0 gives no row, and
        // index 1 becomes "1 - Bob: 5 cards" because client 1 is Bob.
        send("{\"HAND_SIZES\":[null,\"5\"]}");
        await("the hand sizes", () -> ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1 - Bob: 5 cards", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // Switching to landscape recreates the screen, and the hand's grid must then use 6
        // columns.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(6, ((GridLayoutManager) ((RecyclerView) player.findViewById(R.id.rv)).getLayoutManager()).getSpanCount());

        // The first back press while a game is on only shows the exit toast. After STOP the
        // waiting screen returns with the ad view gone, and a back press then leaves and the
        // server logs the disconnect.
        player.onBackPressed();
        assertEquals(player.getString(R.string.toast_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(player.isFinishing());
        send("STOP");
        await("the waiting screen", () -> player.findViewById(R.id.llWaiting).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, player.findViewById(R.id.ad).getVisibility());
        player.onBackPressed();
        await("leaving", () -> player.isFinishing() && table.has("disconnect 1 Bob"));
    }

    @Test
    public void aPlayerWithoutCodeFindsTheHostByName() {
        // With no code the player still has to reach the host, going by the server's name.
        open(null);
        await("joining", () -> table.has("connect 1 Bob"));
    }

    @Test
    public void aHostThatCannotBeReachedEndsInAToast() {
        // The server is stopped before the player opens. The attempt must end with the failure
        // toast, the activity finishing, and no connect event.
        Support.stop(server);
        open("1");
        await("the failure", () -> player.isFinishing());
        assertEquals(player.getString(R.string.toast_connection_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(table.has("connect 1 Bob"));
    }
}
