/*
 * Runs the host side of a networked card game: it starts a server listening over Wi-Fi and
 * Bluetooth, lists connecting players in a lobby, and runs rounds once at least two players are
 * present and a game mode is picked. Player messages arrive in onReceive and are dispatched to
 * attackWith, defendWith, shiftWith or pass. These fill the shared offense and defense slot arrays
 * and move cards by changing their owner, which is also how hands are read back through getHand.
 * When a round ends, nextTurn settles the table, refills hands, removes finished players and picks
 * the next pair of roles. startGame relies on the order shuffleCards, giveCards, updateCardDeck,
 * firstTurn.
 */
package network.link.truedurak;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;

import network.link.ConnectionPolicy;
import network.link.Listener;
import network.link.Medium;
import network.link.Node;
import network.link.ServerBuilder;
import network.link.callback.SimpleFailureCallback;
import network.link.callback.SimpleSuccessCallback;
import network.link.message.Json;
import network.link.message.JsonArrayParser;
import network.link.message.JsonObjectParser;
import network.link.platform.AndroidContext;
import network.link.utilities.AbstractListAdapter;
import network.link.utilities.Misc;
import network.link.utilities.SuspensionDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class Host extends ToolbarActivity implements ConnectionPolicy, Listener {

	/**
	 * Serves as the hand size players are topped up to, the number of table slots per side, and
	 * the player count above which classic modes are switched to full ones.
	 */
	private static final int MAX_CARDS = 6;
	private static final int MIN_PLAYERS_ALLOWED = 2;

	/**
	 * Undealt cards; index 0 is drawn first, and the last element is the trump card chosen in
	 * shuffleCards, so it is drawn last.
	 */
	private List<Values.Card> cardDeck;
	/**
	 * Parallel slots where defense[i] covers offense[i]; null marks an empty slot, and both arrays
	 * are null before the first turn of a game.
	 */
	private Values.Card[] offense, defense;
	/**
	 * defenderHandSize is captured in defenderChanged and caps how many offense slots may be
	 * filled in a round.
	 */
	private int attacker, defender, defenderHandSize;
	/**
	 * Holds a string resource ID and is reset to 0 by stopGame.
	 */
	private int gameMode /* R.string.game_mode_... */;

	private AbstractListAdapter<Integer> laPlayers; // Player IDs
	/**
	 * Kept in ascending ID order; pass removes a player, and nextTurn picks the next defender from
	 * this list.
	 */
	private List<Integer> playersInRound; // Player IDs

	private View llLobby, rlGame, vDisabledOverlay;
	private Node server;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		BluetoothAdapter.getDefaultAdapter();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		AndroidContext.setContext(this);
		
		// Callbacks are posted to the main thread, and join or keep decisions come back to
		// acceptNode and keepNode of this activity.
		server = new ServerBuilder(this, Medium.WIFI).addListeningMedium(Medium.BLUETOOTH)
				.setName("TrueDurak").setPostToMainThread().setConnectionPolicy(this).build();
		server.start();
		SuspensionDialog.onActivityCreate(this, server,
				R.string.dialog_suspension_waiting_for_response,
				R.string.dialog_suspension_disconnect);

		llLobby = findViewById(R.id.llLobby);
		rlGame = findViewById(R.id.rlGame);
		rlGame.setKeepScreenOn(true);
		laPlayers = new AbstractListAdapter<Integer>(this, android.R.layout.simple_list_item_1) {
			@Override
			protected void updateView(final View convertView, final int index, final Integer item) {
				convertView.setFocusable(true);
				final TextView tText = (TextView) convertView.findViewById(android.R.id.text1);
				final DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Converts a 20 sp text size to pixels with the display's scaled density.
				tText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * metrics.scaledDensity);
				// Shows the player ID followed by its server-side name, for example "3 - Name".
				tText.setText(item + " - " + server.getName(item));
			}
		};
		((ListView) findViewById(R.id.lvPlayers)).setAdapter(laPlayers);

		final AbstractListAdapter<Integer> gameModes = new AbstractListAdapter<Integer>(this,
				android.R.layout.simple_list_item_1) {
			@Override
			protected void updateView(final View convertView, final int index,
					final Integer item) {
				((TextView) convertView.findViewById(android.R.id.text1)).setText(item);
			}
		};
		gameModes.add(R.string.game_mode_classic);
		gameModes.add(R.string.game_mode_classic_shift);
		gameModes.add(R.string.game_mode_full);
		gameModes.add(R.string.game_mode_full_shift);
		final AlertDialog.Builder bGameMode = new AlertDialog.Builder(this);
		bGameMode.setTitle(R.string.dialog_game_mode);
		bGameMode.setAdapter(gameModes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int index) {
				// START goes to every player (empty ID array), and the chosen mode is applied and
				// the game started only after the send succeeds; startGame is moved onto the UI
				// thread.
				server.send(JsonObjectParser.INSTANCE.serialize(Json.createJsonObject(
						Values.Message.START, 0)),
						new SimpleSuccessCallback() {
							@Override
							public void onSuccess() {
								gameMode = gameModes.getItem(index);

								/* If there are more than 6 players, the classic game modes don't work. */
								if (laPlayers.getCount() > MAX_CARDS) {
									if (gameMode == R.string.game_mode_classic)
										gameMode = R.string.game_mode_full;
									else if (gameMode == R.string.game_mode_classic_shift)
										gameMode = R.string.game_mode_full_shift;
								}

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startGame();
									}
								});
							}
						}, new int[0]/* all */);
			}
		});
		final AlertDialog dGameMode = bGameMode.create();

		vDisabledOverlay = findViewById(R.id.vDisabledOverlay);
		findViewById(R.id.bStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Taps are ignored until at least two players are connected.
				if (MIN_PLAYERS_ALLOWED <= laPlayers.getCount())
					dGameMode.show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SuspensionDialog.onActivityResume();
	}

	@Override
	protected void onDestroy() {
		server.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// In a game, Back returns everyone to the lobby; in the lobby it stops the server.
		if (rlGame.getVisibility() == View.VISIBLE)
			stopGame(true);
		else
			server.stop();
	}

	@Override
	public boolean acceptNode(final int playerId, final String playerName) {
		// New players are admitted only while the lobby is showing, never during a game.
		return llLobby.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean keepNode(final int playerId, final int succPlayerId) {
		return true;
	}

	@Override
	public void onListen(final Map<Medium, String> addresses) {
		final TextView tvServerCode = (TextView) findViewById(R.id.tvServerCode);
		// Addresses are appended to whatever text the view already holds, one line per medium.
		String text = getTextFrom(tvServerCode);
		for (final Medium medium : addresses.keySet())
			text += "\n" + medium.name() + " - " + addresses.get(medium);
		tvServerCode.setText(text);
		findViewById(R.id.llLobby).setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopNode() {
		SuspensionDialog.onStop();
		finish();
	}

	@Override
	public void onConnect(final int playerId, final String playerName) {
		Misc.showToast(this, playerName + " " + getString(R.string.toast_connected));
		laPlayers.add(playerId);
		// Keeps the lobby sorted by player ID, which fixes the seating order used for dealing,
		// drawing and role rotation.
		Collections.sort(laPlayers.getList());
		// The overlay covers the lobby while fewer than two players are present.
		vDisabledOverlay.setVisibility(MIN_PLAYERS_ALLOWED <= laPlayers.getCount() ? View.GONE
				: View.VISIBLE);
	}

	@Override
	public void onDisconnect(final int playerId, final String playerName) {
		SuspensionDialog.onResumeOrDisconnect(playerId);
		Misc.showToast(this, playerName + " " + getString(R.string.toast_disconnected));
		laPlayers.remove(playerId);
		vDisabledOverlay.setVisibility(MIN_PLAYERS_ALLOWED <= laPlayers.getCount() ? View.GONE
				: View.VISIBLE);
		// Any disconnect during a game ends it and resets roles.
		if (rlGame.getVisibility() == View.VISIBLE)
			stopGame(true);
	}

    @Override
	public void onSuspend(final int playerId) {
		SuspensionDialog.onSuspend(playerId);
	}

    @Override
    public void onResume(final int playerId) {
        SuspensionDialog.onResumeOrDisconnect(playerId);
        if (rlGame.getVisibility() == View.VISIBLE) {
            // A player resuming mid-game is told the game is running and receives its current hand
            // again.
            server.send(Values.Message.START.toString().getBytes(), /* just this player */new int[] { playerId });
            giveCards(playerId);
        } else
            server.send(Values.Message.STOP.toString().getBytes(), /* just this player */new int[] { playerId });
    }
	
    @Override
	public void onReceive(final int playerId, final byte[] data) {
		// Moves are dropped while any player is suspended or no game is shown.
		if (server.isAnyoneSuspended() || rlGame.getVisibility() != View.VISIBLE)
			return;

		// The same bytes are tried as a JSON object, then a JSON array, then as the raw PASS or
		// HAND_SIZES messages.
		final JSONObject jsonObject = JsonObjectParser.INSTANCE.parse(data);
		final JSONArray jsonArray = JsonArrayParser.INSTANCE.parse(data);

		if (jsonObject != null) {
			if (Json.has(jsonObject, Values.Message.PLAY)) {
				final Values.Card card = Json.get(Values.Card.class, jsonObject, Values.Message.PLAY);
				
				// A player may only play cards it owns.
				if (card.getOwner() != playerId)
					return;

				if (playerId == defender) { // Player defends or shifts.
					// Returns the ID of the player who would become defender, or -1 when shifting
					// is not allowed.
					int shiftingAllowed = shiftingAllowed(card);

					if (shiftingAllowed > 0) { // Player shifts.
						// A trump that could shift is not acted on; the player is asked to choose,
						// and the answer comes back as CHOICE_DEFEND or CHOICE_SHIFT.
						if (card.isTrump())
							server.send(JsonObjectParser.INSTANCE
							.serialize(Json.createJsonObject(Values.Message.CHOICE, card)),
							/* just this player */new int[] { playerId });
						else
							shiftWith(card, shiftingAllowed);
					} else
						defendWith(card);
				} else
					attackWith(card);
			} else if (Json.has(jsonObject, Values.Message.CHOICE_DEFEND)) {
				final Values.Card card = Json.get(Values.Card.class, jsonObject, Values.Message.CHOICE_DEFEND);
				if (card.getOwner() != playerId || playerId != defender)
					return;
				defendWith(card);
			} else if (Json.has(jsonObject, Values.Message.CHOICE_SHIFT)) {
				final Values.Card card = Json.get(Values.Card.class, jsonObject, Values.Message.CHOICE_SHIFT);
				if (card.getOwner() != playerId || playerId != defender)
					return;
				// Checked again because the table may have changed while the choice was pending.
				final int shiftingAllowed = shiftingAllowed(card);
				if (shiftingAllowed > 0)
					shiftWith(card, shiftingAllowed);
			}
		} else if (jsonArray != null) {
			// A JSON array is no move.
		} else if (Arrays.equals(data, Values.Message.PASS.toString().getBytes()))
			pass(playerId);
		else if (Arrays.equals(data, Values.Message.HAND_SIZES.toString().getBytes()))
			sendHandSizes(playerId);
	}

	@Override
	public void onFailStarting(final Map<Medium, IOException> errors) {
		Misc.showToast(this, R.string.toast_connection_failed);
		finish();
	}

	private void startGame() {
		if (server.isAnyoneSuspended())
			return;

		llLobby.setVisibility(View.GONE);
		rlGame.setVisibility(View.VISIBLE);
		// Clearing the table makes nextTurn, called through firstTurn, skip settling a previous
		// round.
		offense = null;
		defense = null;
		shuffleCards();
		giveCards();
		updateCardDeck();
		firstTurn();
		server.send(Values.Message.START.toString().getBytes(), new SimpleFailureCallback() {
			@Override
			public void onFailure() {
				stopGame(true);
			}
		}, /* all */new int[0]);
	}

	private void stopGame(boolean resetRoles) {
		rlGame.setVisibility(View.GONE);
		llLobby.setVisibility(View.VISIBLE);
		gameMode = 0;
		if (resetRoles)
			attacker = defender = 0; // just to reset
		// Every card becomes OUT, so every hand reads as empty afterwards.
		for (final Values.Card card : Values.Card.values())
			card.setOwner(Values.Card.OUT);
		server.send(Values.Message.STOP.toString().getBytes());
	}

	private void shuffleCards() {
		cardDeck = new ArrayList<>();
		final List<Values.Card> allCards = new ArrayList<>();
		Collections.addAll(allCards, Values.Card.values());
		final Random random = new Random();
		/* Take the cards from allCards in random order; without a full game mode only values >= 6 go into cardDeck */
		for (int i = 0; i < Values.Card.values().length; ++i) {
			final int nextRandom = random.nextInt(allCards.size());
			if (gameMode == R.string.game_mode_full || gameMode == R.string.game_mode_full_shift
					|| allCards.get(nextRandom).getValue() >= 6)
				cardDeck.add(allCards.get(nextRandom));
			allCards.remove(nextRandom);
		}
		
		((ImageView) findViewById(R.id.ivDeck)).setImageResource(R.drawable.c_h);

		// The trump suit is taken from the first character of the last card's name.
		final Values.Card trumpCard = cardDeck.get(cardDeck.size() - 1);
		Values.Card.TRUMP = trumpCard.name().charAt(0);
		((ImageView) findViewById(R.id.ivTrump)).setImageResource(trumpCard.getDrawableId());
		
		final int size = laPlayers.getCount();
		// Deals round-robin from the top: card i goes to the player at index i % size, so with
		// three players the first player gets cards 0, 3, 6 and so on.
		for (int i = 0; i < MAX_CARDS * size; ++i)
			cardDeck.remove(0).setOwner(laPlayers.getItem(i % size));
		// Whatever is not dealt stays in the deck.
		for (final Values.Card card : cardDeck)
			card.setOwner(Values.Card.DECK);
		server.send(JsonObjectParser.INSTANCE.serialize(Json.createJsonObject(Values.Message.TRUMP,
			String.valueOf(Values.Card.TRUMP))));
	}

	private void giveCards() {
		for (final ListIterator<Integer> li = laPlayers.iterate(); li.hasNext();)
			giveCards(li.next());
	}

	private void giveCards(final int playerId) {
		final JSONArray jsonArray = new JSONArray();
		// Sends the hand as card names to that one player only.
		for (final Values.Card card : Values.Card.getHand(playerId))
			jsonArray.put(card.name());
		server.send(JsonArrayParser.INSTANCE.serialize(jsonArray), /* just this player */new int[] { playerId });
	}

	/* Starts from the player before the previous defender, or from a random player
	 * if there is none; nextTurn then assigns the roles. */
	private void firstTurn() {
		// A positive defender remains from a game that ended with roles kept; the player seated
		// before it becomes the starting point, wrapping to the last seat from index 0.
		if (defender > 0) {
			int defenderIndex = laPlayers.indexOf(defender);
			if (defenderIndex > 0)
				--defenderIndex;
			else
				defenderIndex = laPlayers.getCount() - 1;
			defender = laPlayers.getItem(defenderIndex);
		} else
			defender = laPlayers.getItem(new Random().nextInt(laPlayers.getCount()));
		// With false, nextTurn searches for the first player with cards starting at this defender
		// itself, so players [1, 2, 3] with previous defender 2 give player 1 the first move and
		// player 2 the defence.
		nextTurn(false);
	}

	private void sendPlayed(final Values.Card card) {
		// Broadcasts the card together with its current owner to every player.
		server.send(JsonObjectParser.INSTANCE
				.serialize(Json.createJsonObject(Values.Message.PLAYER, card.getOwner(),
						Values.Message.PLAY, card)));
	}

	private int shiftingAllowed(final Values.Card card) {
		// Shifting needs a shift mode, at least one card already played, no defending card yet,
		// and the same value as the first card played.
		if (!((gameMode == R.string.game_mode_classic_shift || gameMode == R.string.game_mode_full_shift)
				&& hasOffenseBegun() && !hasDefenseBegun()
				&& card.getValue() == offense[0].getValue()))
			return -1;

		int shiftPlayer = -1;
		// With an empty deck the next seat holding cards is used, searching after the defender and
		// then wrapping from the front; otherwise the next seat in lobby order is used.
		if (cardDeck.isEmpty()) {
			/* Search for the next player with cards in its hand. First search among the players behind the defender.
			 * Then among the players before the defender. */
			final ListIterator<Integer> liBehind = laPlayers.iterateAt(laPlayers.indexOf(defender));
			liBehind.next(); // skip the defender
			while (liBehind.hasNext() && shiftPlayer < 0) {
				final int cPlayerId = liBehind.next(); // Current player ID
				if (Values.Card.getHand(cPlayerId).size() > 0)
					shiftPlayer = cPlayerId;
			}
			for (ListIterator<Integer> li = laPlayers.iterate(); li.hasNext() && shiftPlayer < 0;) {
				final int cPlayerId = li.next(); // Current player ID
				if (cPlayerId == defender)
					break;
				if (Values.Card.getHand(cPlayerId).size() > 0)
					shiftPlayer = cPlayerId;
			}
		} else {
			final int nextIndex = laPlayers.indexOf(defender);
			shiftPlayer = laPlayers.getItem(nextIndex < laPlayers.getCount() - 1 ? (nextIndex + 1)
					: 0);
		}
		if (shiftPlayer < 0)
			return -1; // No player with cards to shift to.

		final int shiftPlayerCardCount = Values.Card.getHand(shiftPlayer).size();
		int cardIndex = -1;
		// Slot 0 is already taken, so the search starts at 1 and must stay below the new
		// defender's hand size; with one card played and a new defender holding one card, no slot
		// qualifies.
		for (int i = 1; i < offense.length && i < shiftPlayerCardCount; ++i)
			if (offense[i] == null) {
				cardIndex = i;
				break;
			}
		if (cardIndex < 0)
			return -1; // No free offense slot the new defender could still answer.
		return shiftPlayer;
	}

	private synchronized void attackWith(final Values.Card card) {
		int selectedIndex = -1;
		// The first free slot below the defender's hand size is taken, so a defender holding three
		// cards can face at most three cards in slots 0 to 2.
		for (int i = 0; i < offense.length && i < defenderHandSize; ++i)
			if (offense[i] == null) {
				selectedIndex = i;
				break;
			}
		if (selectedIndex < 0)
			return; 
		/* Valid card if:
		 * - the offense hasn't started yet and the card belongs to the attacker, or
		 * - the given card's value is equal to (at least) one card on the table. */
		boolean valid = !hasOffenseBegun();
		if (valid && card.getOwner() != attacker)
			return;

		for (final Values.Card cardInRound : offense) {
			if (valid)
				break;
			if (cardInRound != null && card.getValue() == cardInRound.getValue())
				valid = true;
			else
				valid = false;
		}
		for (final Values.Card cardInRound : defense) {
			if (valid)
				break;
			if (cardInRound != null && card.getValue() == cardInRound.getValue())
				valid = true;
			else
				valid = false;
		}
		if (!valid)
			return;
		offense[selectedIndex] = card;
		
		// This must run before setOwner(PLAY_AREA), because the PLAYER field is read from the card's
		// current owner.
		sendPlayed(card);
		// The owner is read before the card moves to the play area so the emptied hand can be
		// checked.
		final int owner = card.getOwner();
		card.setOwner(Values.Card.PLAY_AREA);
		
		// Pass
        if (Values.Card.getHand(owner).isEmpty())
            pass(owner);

		/* UI */
		final int id; // id of the ImageView
		// Maps the zero-based slot to its view; a slot of at most five always hits one of the six
		// cases.
		switch (selectedIndex + 1) {
		case 1:
			id = R.id.ivOffense1;
			break;
		case 2:
			id = R.id.ivOffense2;
			break;
		case 3:
			id = R.id.ivOffense3;
			break;
		case 4:
			id = R.id.ivOffense4;
			break;
		case 5:
			id = R.id.ivOffense5;
			break;
		case 6:
			id = R.id.ivOffense6;
			break;
		default:
			id = 0;
		}
		((ImageView) findViewById(id)).setImageResource(card.getDrawableId());
		// Only the defender is told it must respond.
		server.send(Values.Message.TURN.toString().getBytes(), /* just this player */new int[] { defender });
	}

	private synchronized void defendWith(final Values.Card card) {
		// Among uncovered offense cards, the one beaten with the smallest positive strength from
		// beats() is chosen; on a tie the lower slot wins because the comparison is strict.
		int beats = Integer.MAX_VALUE;
		int cardOnTable = -1;
		for (int i = 0; i < offense.length; ++i)
			if (defense[i] == null && offense[i] != null) {
				final int strength = card.beats(offense[i]);
				if (strength > 0 && strength < beats) {
					beats = strength;
					cardOnTable = i;
				}
			}

		if (cardOnTable < 0)
			return; // card can't beat any card on the field
		// Sent before setOwner(PLAY_AREA) for the same reason as in attackWith: the broadcast reports the
		// card's owner.
		sendPlayed(card);
		card.setOwner(Values.Card.PLAY_AREA);
		defense[cardOnTable] = card;

		final int id; // id of the ImageView
		switch (++cardOnTable) {
		case 1:
			id = R.id.ivDefense1;
			break;
		case 2:
			id = R.id.ivDefense2;
			break;
		case 3:
			id = R.id.ivDefense3;
			break;
		case 4:
			id = R.id.ivDefense4;
			break;
		case 5:
			id = R.id.ivDefense5;
			break;
		case 6:
			id = R.id.ivDefense6;
			break;
		default:
			id = 0;
		}
		((ImageView) findViewById(id)).setImageResource(card.getDrawableId());
		// The round ends as soon as every card on the table is covered and only the defender
		// remains.
		if (isDefenseSuccessful())
			nextTurn(false);
	}

	private synchronized void shiftWith(Values.Card card, int newDefender) {
		// Players are reset first, then defenderChanged refreshes defenderHandSize for the new
		// defender, and attackWith places the card under that limit; the card is accepted because
		// its value matches the first card played.
		resetPlayersInRound();
		defender = newDefender;
		defenderChanged();
		attackWith(card);
	}

	private synchronized void pass(int playerId) {
		if (!hasOffenseBegun())
			return;
		// Integer.valueOf makes this remove the ID itself, not the element at that index.
		playersInRound.remove(Integer.valueOf(playerId));
		// A defender passing means it takes the table, so nextTurn is told to hand the cards to
		// it.
		if (playerId == this.defender)
			nextTurn(true);
		else if (isDefenseSuccessful())
			nextTurn(false);
	}

	/* Checks if only the defender is left in the round and every attacking card on the table is beaten. */
	private boolean isDefenseSuccessful() {
		// Requires the defender to be the only player left in the round.
		if (!(playersInRound.size() <= 1 && playersInRound.get(0) == defender))
			return false; // there are other players to could attack
		int i = 0;
		for (final Values.Card card : offense)
			if (card != null)
				++i;
		int j = 0;
		for (final Values.Card card : defense)
			if (card != null)
				++j;
		// Succeeds when at least one card was played and every played card is covered, for example
		// two offense cards and two defense cards.
		return i > 0 && i == j;
	}

	private void sendHandSizes(int playerId) {
		// Maps each player ID to its hand size as a string, answered only to the player that
		// asked.
		final SparseArray<String> sparseArray = new SparseArray<>();
		for (final ListIterator<Integer> li = laPlayers.iterate(); li.hasNext();) {
			final int pId = li.next();
			sparseArray.put(pId, String.valueOf(Values.Card.getHand(pId).size()));
		}
		server.send(
				JsonObjectParser.INSTANCE.serialize(Json.createJsonObject(
						Values.Message.HAND_SIZES, Json.toJsonArray(sparseArray))),
				/* just this player */new int[] { playerId });
	}

	private boolean hasOffenseBegun() {
		for (final Values.Card card : offense)
			if (card != null)
				return true;
		return false;
	}

	private boolean hasDefenseBegun() {
		for (final Values.Card card : defense)
			if (card != null)
				return true;
		return false;
	}

	private synchronized void nextTurn(final boolean nextTurnForDefender) {
		// Update existing cards
		final ListIterator<Integer> liPlayer1 = laPlayers.iterateAt(laPlayers.indexOf(defender));
		// This is the owner given to the table cards. The defender's ID applies when the defender
		// takes them; otherwise they are OUT, as stopGame leaves every card.
		int tableCardsOwner = Values.Card.OUT;
		// A defender who took the table gets the cards, and the search for the next player to move
		// skips past it.
		if (nextTurnForDefender) {
			tableCardsOwner = defender;
			liPlayer1.next();
		}
		// Nothing is settled on the first turn of a game because both arrays are still null.
		if (offense != null && defense != null) {
			for (final Values.Card card : offense)
				if (card != null)
					card.setOwner(tableCardsOwner);
			for (final Values.Card card : defense)
				if (card != null)
					card.setOwner(tableCardsOwner);
			// draw cards
			if (!cardDeck.isEmpty())
				drawCards();
			// Every player is sent its updated hand after the table is settled.
			giveCards();
		}
		offense = new Values.Card[MAX_CARDS];
		defense = new Values.Card[MAX_CARDS];
		resetPlayersInRound();

		// End game
		if (cardDeck.isEmpty() && playersInRound.size() < 2) {
			if (playersInRound.size() == 1) {
				server.send(Values.Message.DURAK.toString().getBytes(),
						/* just this player */new int[] { playersInRound.get(0) });
				Misc.showToast(this, server.getName(playersInRound.get(0)) + " Durak!");
			}
			// Roles are kept so that firstTurn in the next game starts next to this defender.
			stopGame(false); // roles are the same (attacker and defender)
			return;
		}

		// change roles
		defender = attacker = -1;
		// The player to move is the first seat from the iterator position that still holds cards,
		// wrapping to the start of the lobby list if needed.
		for (int cPlayer; liPlayer1.hasNext() && attacker < 0;)
			if (!Values.Card.getHand(cPlayer = liPlayer1.next()).isEmpty())
				attacker = cPlayer;
		if (attacker < 0) {
			int cPlayer;
			for (final ListIterator<Integer> liPlayer2 = laPlayers.iterate(); liPlayer2.hasNext()
					&& attacker < 0;)
				if (!Values.Card.getHand(cPlayer = liPlayer2.next()).isEmpty())
					attacker = cPlayer;
		}
		// The defender is the next ID after that player in playersInRound, wrapping; with [1, 3,
		// 4] and player 4 to move, player 1 defends.
		final int attackerIndex = playersInRound.indexOf(attacker);
		if (attackerIndex < playersInRound.size() - 1)
			defender = playersInRound.get(attackerIndex + 1);
		else
			defender = playersInRound.get(0);
		server.send(Values.Message.TURN.toString().getBytes(), /* just this player */new int[] { attacker });

		((ImageView) findViewById(R.id.ivOffense1)).setImageResource(R.drawable.e_v);
		((ImageView) findViewById(R.id.ivOffense2)).setImageResource(R.drawable.e_v);
		((ImageView) findViewById(R.id.ivOffense3)).setImageResource(R.drawable.e_v);
		((ImageView) findViewById(R.id.ivOffense4)).setImageResource(R.drawable.e_v);
		((ImageView) findViewById(R.id.ivOffense5)).setImageResource(R.drawable.e_v);
		((ImageView) findViewById(R.id.ivOffense6)).setImageResource(R.drawable.e_v);
		((ImageView) findViewById(R.id.ivDefense1)).setImageResource(R.drawable.e_v);
		((ImageView) findViewById(R.id.ivDefense2)).setImageResource(R.drawable.e_v);
		((ImageView) findViewById(R.id.ivDefense3)).setImageResource(R.drawable.e_v);
		((ImageView) findViewById(R.id.ivDefense4)).setImageResource(R.drawable.e_v);
		((ImageView) findViewById(R.id.ivDefense5)).setImageResource(R.drawable.e_v);
		((ImageView) findViewById(R.id.ivDefense6)).setImageResource(R.drawable.e_v);
		// Refreshes the defender's hand-size limit, the deck counter and the turn label for the
		// new roles.
		defenderChanged();
	}

	private void resetPlayersInRound() {
		if (playersInRound == null)
			playersInRound = new ArrayList<>();
		else
			playersInRound.clear();
		for (final ListIterator<Integer> li = laPlayers.iterate(); li.hasNext();) {
			final int cPlayerId = li.next();
			// While the deck still has cards every player is in the round; after that, only
			// players still holding cards.
			if (!cardDeck.isEmpty() || !Values.Card.getHand(cPlayerId).isEmpty())
				playersInRound.add(cPlayerId);
		}
		Collections.sort(playersInRound);
	}

	private void defenderChanged() {
		// This limit decides how many offense slots attackWith may fill.
		defenderHandSize = Values.Card.getHand(defender).size();
		((TextView) findViewById(R.id.tvDeck)).setText(String.valueOf(cardDeck.size()));
		final String text = server.getName(attacker) + "\n" + "\u2193" + "\n" // unicode for down
				+ server.getName(defender);
		((TextView) findViewById(R.id.tvTurn)).setText(text);
	}

	/**
	 * Drawing order: the player who moved first, then every other seat after it and wrapping
	 * around, skipping the defender, who draws last.
	 */
	private void drawCards() {
		drawCards(attacker);
		final ListIterator<Integer> liPlayer1 = laPlayers.iterateAt(laPlayers.indexOf(attacker));
		liPlayer1.next();
		for (int player; liPlayer1.hasNext();)
			if ((player = liPlayer1.next()) != defender)
				drawCards(player);
		final ListIterator<Integer> liPlayer2 = laPlayers.iterate();
		for (int player; liPlayer2.hasNext();) {
			if ((player = liPlayer2.next()) == attacker)
				break;
			if (player != defender)
				drawCards(player);
		}
		drawCards(defender);
		updateCardDeck();
	}

	private void drawCards(final int playerId) {
		int cardCount = Values.Card.getHand(playerId).size();
		// Tops a hand up to MAX_CARDS from the top of the deck; a hand of four draws two, and
		// drawing stops early if the deck runs out.
		for (; cardCount < MAX_CARDS && !cardDeck.isEmpty(); ++cardCount)
			cardDeck.remove(0).setOwner(playerId);
	}

	private void updateCardDeck() {
		// The images change only once fewer than 2 cards remain.
		if (2 <= cardDeck.size())
			return;
		((ImageView) findViewById(R.id.ivDeck)).setImageResource(R.drawable.e_h);
		// Once the deck is empty, the trump image is swapped for a drawable chosen from the trump
		// character, or resource ID 0 for any other character.
		if (cardDeck.isEmpty()) {
			int id;
			switch (Values.Card.TRUMP) {
			case 'C':
				id = R.drawable.t_c;
				break;
			case 'D':
				id = R.drawable.t_d;
				break;
			case 'H':
				id = R.drawable.t_h;
				break;
			case 'S':
				id = R.drawable.t_s;
				break;
			default:
				id = 0;
				break;
			}
			((ImageView) findViewById(R.id.ivTrump)).setImageResource(id);
		}
	}

	@Override
    protected int getLayoutId() {
	    // Supplies the layout inflated for this activity.
	    return R.layout.durak_host;
    }
}
