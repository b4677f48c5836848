/*
 * Drives the Host activity under Robolectric against plain client nodes that fill the two seats
 * and send the word and JSON messages the host reads. open starts the activity and waits for its
 * lobby. join adds a client whose Recorder sits at players[id], and start deals a game, then marks
 * as attacker whichever player got TURN. Tests set hands and the deck through Host's private
 * fields and Card's static owners, play cards, and check both the messages the players receive and
 * the card images the host shows. close stops the activity first, then the server, then the
 * clients.
 */
package network.link.truedurak;

import static network.link.Support.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import network.link.ClientBuilder;
import network.link.Medium;
import network.link.Node;
import network.link.Support;
import network.link.Support.Recorder;
import network.link.callback.SimpleSuccessCallback;
import network.link.linkage.Signal;
import network.link.truedurak.Values.Card;

/**
 * The Host screen with plain client nodes as its players, ann (id 1) and bob (id 2).
 */
@RunWith(RobolectricTestRunner.class)
public class HostTest {

    /**
     * These are positions in the start dialog's list of game modes, which holds four entries.
     */
    private static final int CLASSIC = 0, CLASSIC_SHIFT = 1;

    private ActivityController<Host> controller;
    private Host host;
    /**
     * Slot 0 stays empty so that players[id] is the Recorder of the client with that id; join
     * takes slot nodes.size() + 1.
     */
    private final Recorder[] players = {null, new Recorder(), new Recorder()};
    private final List<Node> nodes = new ArrayList<>();
    /**
     * With ids 1 and 2, the defender is always 3 - attacker.
     */
    private int attacker, defender;

    @Before
    public void open() {
        Support.loopbackWifi();
        controller = Robolectric.buildActivity(Host.class).setup();
        host = controller.get();
        // The server code shown ends with "WIFI - 1", the code that join passes to each client.
        await("the lobby", () -> host.findViewById(R.id.llLobby).getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.tvServerCode).endsWith("\nWIFI - 1"));
    }

    /** The host stops first and disconnects its players, as when the host leaves the game. */
    @After
    public void close() throws Exception {
        // The server is read before the activity is destroyed, so that the test can still wait for
        // it to stop afterwards.
        Node server = (Node) field("server").get(host);
        controller.pause().stop().destroy();
        Support.stop(server);
        Support.stop(nodes.toArray(new Node[0]));
    }

    private Field field(String name) throws Exception {
        Field field = Host.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    private int players() {
        return ((ListView) host.findViewById(R.id.lvPlayers)).getAdapter().getCount();
    }

    private void join(String name) {
        // The Recorder is chosen before the node is added, so the first join gets players[1] and
        // the second players[2], matching the ids the host assigns.
        Node node = new ClientBuilder(players[nodes.size() + 1], Medium.WIFI, "1").setName(name).build();
        nodes.add(node);
        node.start();
        final int count = nodes.size();
        // The host has taken the player in once its player list shows that many entries.
        await(name + " to join", () -> players() == count);
    }

    /** Waits until the message is written, so that one player's messages arrive in order. */
    private void send(int player, String message) {
        final boolean[] sent = {false};
        nodes.get(player - 1).send(message.getBytes(), new SimpleSuccessCallback() {
            @Override public void onSuccess() {sent[0] = true;}
        });
        await("sending " + message, () -> sent[0]);
    }

    private void play(int player, Card card) {
        // A play is a JSON object whose PLAY key holds the card's text.
        send(player, "{\"PLAY\":\"" + card + "\"}");
    }

    private String last(int player, String start) {
        String last = null;
        // The last matching message wins, because a hand that is sent again replaces the one
        // before. The tests take any message that begins with "[" as a hand.
        for (String message : players[player].messages)
            if (message.startsWith(start))
                last = message;
        return last;
    }

    /** The last hand the player was sent, waiting for one if none came since its messages were cleared. */
    private List<String> hand(final int player) throws Exception {
        // clear() may have emptied the messages, so this waits until a new hand arrives.
        await("a hand", () -> last(player, "[") != null);
        List<String> hand = new ArrayList<>();
        JSONArray array = new JSONArray(last(player, "["));
        for (int i = 0; i < array.length(); i++)
            hand.add(array.getString(i));
        return hand;
    }

    /** Gives the card to the player (0 puts it back out of the game), out of the host's deck. */
    @SuppressWarnings("unchecked")
    private void give(int player, Card... cards) throws Exception {
        // The card leaves the host's deck list so it can't be dealt again, and its static owner is
        // the one the host reads.
        for (Card card : cards) {
            ((List<Card>) field("cardDeck").get(host)).remove(card);
            card.setOwner(player == 0 ? Card.OUT : player);
        }
    }

    /** Gives the player exactly these cards, one by one as give does. */
    private void deal(int player, Card... cards) throws Exception {
        // Every card the player holds goes out of play first, so the hand ends up as exactly the
        // given cards.
        for (Card card : Card.getHand(player))
            give(0, card);
        give(player, cards);
    }

    /** Leaves only the given number of cards in the deck. */
    @SuppressWarnings("unchecked")
    private void deckOf(int size) throws Exception {
        // Cards come off the front of the deck list and go out of play, so deckOf(1) leaves
        // exactly one card to draw.
        List<Card> deck = (List<Card>) field("cardDeck").get(host);
        while (deck.size() > size)
            deck.remove(0).setOwner(Card.OUT);
    }

    /**
     * A suit and value with no card, such as value 15, throws.
     */
    private Card card(char suit, int value) {
        for (Card card : Card.values())
            if (card.getSuit() == suit && card.getValue() == value)
                return card;
        throw new IllegalArgumentException();
    }

    /** A suit other than the trump and the given ones. */
    private char plain(char... not) {
        // This returns the first of C, S, H and D that is neither the trump nor excluded. With the
        // trump and two suits excluded, only one suit remains.
        for (char suit : "CSHD".toCharArray())
            if (suit != Card.TRUMP && new String(not).indexOf(suit) < 0)
                return suit;
        throw new IllegalArgumentException();
    }

    private int image(int id) {
        // Robolectric records the resource id each drawable was made from, which the tests compare
        // with a card's drawable id or an empty-slot image.
        return shadowOf(((ImageView) host.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void start(int mode) {
        join("ann");
        join("bob");
        // Start opens a dialog of game modes, and clicking an entry starts that mode.
        host.findViewById(R.id.bStart).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(mode);
        // The deal is complete for a player once it has START, the {"START":0} object, the trump
        // suit and a hand.
        for (final Recorder player : new Recorder[] {players[1], players[2]})
            await("the deal", () -> player.got("START") && player.got("{\"START\":0}")
                    && player.got("{\"TRUMP\":\"" + Card.TRUMP + "\"}") && last(player == players[1] ? 1 : 2, "[") != null);
        await("the first turn", () -> players[1].got("TURN") || players[2].got("TURN"));
        attacker = players[1].got("TURN") ? 1 : 2;
        defender = 3 - attacker;
    }

    /**
     * Clearing both Recorders lets later waits see only messages that arrive afterwards.
     */
    private void clear() {
        players[1].messages.clear();
        players[2].messages.clear();
    }

    @Test
    public void theLobbyListsPlayersAndStartsWithTwo() {
        // With one player the disabled overlay stays visible and Start opens no dialog. The second
        // player removes the overlay, shows as "2 - bob", and lets Start offer the four modes.
        join("ann");
        assertEquals(View.VISIBLE, host.findViewById(R.id.vDisabledOverlay).getVisibility());
        host.findViewById(R.id.bStart).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());
        join("bob");
        ListView list = (ListView) host.findViewById(R.id.lvPlayers);
        assertEquals("2 - bob", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        assertEquals(View.GONE, host.findViewById(R.id.vDisabledOverlay).getVisibility());
        host.findViewById(R.id.bStart).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(4, dialog.getListView().getAdapter().getCount());
    }

    @Test
    public void aGameDealsAndPlaysARound() throws Exception {
        start(CLASSIC);
        for (int player = 1; player <= 2; player++) {
            // Both players hold six cards, and the host records each as the card's owner. The deck
            // shows 24 after the deal.
            assertEquals(6, hand(player).size());
            for (String card : hand(player))
                assertEquals(player, Card.valueOf(card).getOwner());
        }
        assertFalse(players[defender].got("TURN"));
        assertEquals(View.VISIBLE, host.findViewById(R.id.rlGame).getVisibility());
        assertEquals("24", text(R.id.tvDeck));
        // The reply lists hand sizes by id with null at index 0, the sparse array form that
        // MessageTest shows.
        send(defender, "HAND_SIZES");
        await("the hand sizes", () -> players[defender].got("{\"HAND_SIZES\":[null,\"6\",\"6\"]}"));

        // Both hands are made from non-trump suits: the attacker gets six cards of one suit, and
        // the defender gets the ten, jack and ace of that suit plus three of another suit.
        char suit = plain(), other = plain(suit);
        Card attack = card(suit, 9), defence = card(suit, 10);
        deal(attacker, attack, card(suit, 6), card(suit, 7), card(suit, 8), card(suit, 12), card(suit, 13));
        deal(defender, defence, card(suit, 11), card(suit, 14), card(other, 6), card(other, 7), card(other, 8));
        // One card is left to draw. The attacker plays one card, leaving 5, and draws the last
        // card back up to 6. The defender, now at 5, finds the deck empty and stays at 5.
        deckOf(1);
        Card last = ((List<Card>) field("cardDeck").get(host)).get(0);
        clear();
        play(attacker, attack);
        await("the attack", () -> players[defender].got("TURN")
                && players[defender].got("{\"PLAYER\":" + attacker + ",\"PLAY\":\"" + attack + "\"}"));
        assertEquals(attack.getDrawableId(), image(R.id.ivOffense1));
        play(defender, defence);
        await("the defence", () -> players[attacker].got("{\"PLAYER\":" + defender + ",\"PLAY\":\"" + defence + "\"}"));
        assertEquals(defence.getDrawableId(), image(R.id.ivDefense1));

        clear();
        // The attacker's pass ends a round in which every attack is beaten, so the table cards go
        // out, the slots and the deck show empty images, and the trump suit is still shown.
        send(attacker, "PASS");
        await("the next round", () -> players[defender].got("TURN"));
        assertEquals(Card.OUT, attack.getOwner());
        assertEquals(attacker, last.getOwner()); // the attacker draws first
        assertEquals(6, hand(attacker).size());
        assertEquals(5, hand(defender).size());
        assertEquals(R.drawable.e_v, image(R.id.ivOffense1));
        assertEquals(R.drawable.e_h, image(R.id.ivDeck));
        assertEquals(trumpImage(), image(R.id.ivTrump));
        assertEquals("0", text(R.id.tvDeck));
    }

    /**
     * This maps the trump suit letter to the drawable that marks the trump once the deck is empty.
     */
    private int trumpImage() {
        return Card.TRUMP == 'C' ? R.drawable.t_c : Card.TRUMP == 'D' ? R.drawable.t_d
                : Card.TRUMP == 'H' ? R.drawable.t_h : R.drawable.t_s;
    }

    @Test
    public void attacksMatchTheTableAndDefencesBeatTheLowestTheyCan() throws Exception {
        start(CLASSIC);
        char suit = plain(), other = plain(suit);
        char trump = Card.TRUMP;
        // These cards are added to the hands just dealt, not in place of them.
        Card plainEight = card(suit, 8), trumpEight = card(trump, 8), nine = card(other, 9), ace = card(suit, 14);
        give(attacker, plainEight, trumpEight, nine);
        give(defender, ace);
        // The ace belongs to the defender and the nine matches no value on the table, so the host
        // ignores both. Each eight is accepted, the plain one in slot 1 and the trump one in slot
        // 2.
        play(attacker, ace); // not the attacker's card
        play(attacker, plainEight);
        play(attacker, nine); // no nine on the table
        play(attacker, trumpEight);
        await("the attack", () -> image(R.id.ivOffense2) == trumpEight.getDrawableId());
        assertEquals(plainEight.getDrawableId(), image(R.id.ivOffense1));
        assertEquals(attacker, nine.getOwner());

        Card low = card(other, 10), trumpTen = card(trump, 10), plainNine = card(suit, 9);
        give(defender, low, trumpTen, plainNine);
        // The plain nine then covers the plain eight in slot 1, which is left open. The low ten
        // beats neither card and stays with the defender.
        play(defender, low); // another suit beats nothing
        play(defender, trumpTen); // beats both eights: covers the trump eight, the closer one
        play(defender, plainNine);
        await("the defence", () -> image(R.id.ivDefense1) == plainNine.getDrawableId());
        assertEquals(trumpTen.getDrawableId(), image(R.id.ivDefense2));
        assertEquals(defender, low.getOwner());
    }

    @Test
    public void aDefenderShiftsWithTheSameValueAndChoosesForATrump() throws Exception {
        // In the shift mode, a defender who plays another card of the attacked value passes the
        // attack on. The card joins the offense, the turn goes to the attacker, and the turn text
        // ends with that player's name.
        start(CLASSIC_SHIFT);
        char suit = plain(), other = plain(suit);
        Card attack = card(suit, 8), shift = card(other, 8), trumpEight = card(Card.TRUMP, 8);
        give(attacker, attack, trumpEight);
        give(defender, shift);
        play(attacker, attack);
        await("the attack", () -> image(R.id.ivOffense1) == attack.getDrawableId());
        clear();
        play(defender, shift);
        await("the shift", () -> players[attacker].got("TURN"));
        assertEquals(shift.getDrawableId(), image(R.id.ivOffense2));
        String names = text(R.id.tvTurn);
        assertTrue(names, names.endsWith("\n" + (attacker == 1 ? "ann" : "bob")));

        // A trump eight could either beat the table or shift it again, so the host asks with
        // CHOICE. Answering CHOICE_SHIFT puts it in offense slot 3 and hands the turn back.
        play(attacker, trumpEight);
        await("the choice", () -> players[attacker].got("{\"CHOICE\":\"" + trumpEight + "\"}"));
        clear();
        send(attacker, "{\"CHOICE_SHIFT\":\"" + trumpEight + "\"}");
        await("the shift back", () -> players[defender].got("TURN"));
        assertEquals(trumpEight.getDrawableId(), image(R.id.ivOffense3));

        // Late answers from the player who is no longer the defender are ignored.
        Card nine = card(suit, 9), lastEight = card(plain(suit, other), 8);
        give(attacker, nine, lastEight);
        send(attacker, "{\"CHOICE_DEFEND\":\"" + nine + "\"}");
        send(attacker, "{\"CHOICE_SHIFT\":\"" + lastEight + "\"}");
        send(attacker, "HAND_SIZES");
        await("the hand sizes", () -> last(attacker, "{\"HAND_SIZES\"") != null);
        assertEquals(R.drawable.e_v, image(R.id.ivDefense1));
        assertEquals(R.drawable.e_v, image(R.id.ivOffense4));
    }

    @Test
    public void coveringTheLastCardAfterTheAttackerPassedEndsTheRound() throws Exception {
        start(CLASSIC);
        char suit = plain();
        Card attack = card(suit, 8), defence = card(suit, 9);
        give(attacker, attack);
        give(defender, defence);
        play(attacker, attack);
        await("the attack", () -> image(R.id.ivOffense1) == attack.getDrawableId());
        send(attacker, "PASS");
        await("the pass", () -> !((List<?>) field("playersInRound").get(host)).contains(attacker));
        clear();
        play(defender, defence);
        await("the next round", () -> players[defender].got("TURN"));
        assertEquals(Card.OUT, attack.getOwner());
    }

    @Test
    public void aDefenderWhoPassesTakesTheTable() throws Exception {
        // A defender who passes takes the table: the attack card becomes theirs, so they hold 7.
        // The attacker draws back to 6, which takes the deck from 24 to 23.
        start(CLASSIC);
        Card attack = Card.getHand(attacker).get(0);
        play(attacker, attack);
        await("the attack", () -> image(R.id.ivOffense1) == attack.getDrawableId());
        clear();
        send(defender, "PASS");
        await("the take", () -> players[attacker].got("TURN"));
        assertEquals(defender, attack.getOwner());
        assertEquals(7, hand(defender).size());
        assertTrue(hand(defender).contains(attack.name()));
        assertEquals(6, hand(attacker).size());
        assertEquals("23", text(R.id.tvDeck));
    }

    @Test
    public void whoeverHoldsCardsLastIsTheDurak() throws Exception {
        // With the deck empty, the attacker has no cards left once the round ends, while the
        // defender still holds kept. The defender is therefore the Durak: they alone get DURAK,
        // the attacker gets STOP, and the host shows the lobby and a toast.
        start(CLASSIC);
        deckOf(0);
        char suit = plain();
        Card attack = card(suit, 8), defence = card(suit, 9), kept = card(plain(suit), 6);
        deal(attacker, attack);
        deal(defender, defence, kept);
        play(attacker, attack);
        await("the attack", () -> image(R.id.ivOffense1) == attack.getDrawableId());
        play(defender, defence);
        await("the defence", () -> image(R.id.ivDefense1) == defence.getDrawableId());
        send(attacker, "PASS");
        await("the end", () -> players[defender].got("DURAK") && players[attacker].got("STOP"));
        assertFalse(players[attacker].got("DURAK"));
        assertEquals(View.VISIBLE, host.findViewById(R.id.llLobby).getVisibility());
        assertEquals((defender == 1 ? "ann" : "bob") + " Durak!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayerLeavingEndsTheGame() {
        // When a player leaves, the game stops for the other, and with one player left the lobby
        // shows its disabled overlay again.
        start(CLASSIC);
        Support.stop(nodes.get(attacker - 1));
        await("the lobby", () -> players[defender].got("STOP") && players() == 1);
        assertEquals(View.VISIBLE, host.findViewById(R.id.llLobby).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.vDisabledOverlay).getVisibility());
    }

    @Test
    public void theSuspensionDialogShowsWhileAPlayerIsAway() throws Exception {
        // The raw socket joins and then closes without a DISCONNECT, so the host shows its
        // suspension dialog listing "raw". A second socket that sends RESUMING with that name
        // closes the dialog.
        try (Socket socket = new Socket("127.0.0.1", 41234)) {
            Support.frame(socket, Signal.CONNECTING, "raw");
            await("raw to join", () -> players() == 1);
        }
        await("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals("raw", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        try (Socket socket = new Socket("127.0.0.1", 41234)) {
            Support.frame(socket, Signal.RESUMING, "raw");
            await("the dialog to close", () -> !dialog.isShowing());
        }
    }
}
