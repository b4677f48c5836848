/*
 * The client screen of a networked card game. onCreate reads the server id, player name and link
 * type from the launching intent, then builds and starts a network node with this activity as its
 * listener. The hand is shown in a grid through the inherited item list. Card taps, pass and
 * defend/shift choices go to the server as JSON or as plain message names. onReceive sorts
 * incoming bytes into three kinds: a JSON object (trump, a played card, a choice request, hand
 * sizes), a JSON array (the whole hand) or a bare message name (start, stop, turn, durak). The
 * llWaiting/flGame visibility pair marks whether a game is running, and both back handling and the
 * interstitial ad read it.
 */
package network.link.truedurak;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.ListIterator;
import java.util.Map;

import network.link.ClientBuilder;
import network.link.Listener;
import network.link.Medium;
import network.link.Node;
import network.link.callback.SimpleSuccessCallback;
import network.link.message.Json;
import network.link.message.JsonArrayParser;
import network.link.message.JsonObjectParser;
import network.link.platform.AndroidContext;
import network.link.platform.Platform;
import network.link.utilities.AbstractListAdapter;
import network.link.utilities.Misc;
import network.link.utilities.SparseArrayIterator;
import network.link.utilities.SuspensionDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class Player extends RecyclerActivity<Values.Card> implements Listener {
	/**
	 * Vibration length for a TURN message; DURAK vibrates three times as long (1500 ms).
	 */
	private static final int VIBRATION_MS = 500;
	
	private Node client;
	/**
	 * Zero means no back press is pending; since now - 0 is always at least 4000, the first press
	 * in a game only shows the toast.
	 */
	private long mLastTimePressedBack;
	private GridLayoutManager layouter;
	/**
	 * Exactly one of these is visible at a time, via startGame/stopGame; llWaiting being visible
	 * is what the code treats as "no game running".
	 */
	private View llWaiting, flGame;
	/**
	 * Assigned only once the options menu is built; pass is turned off after a successful send and
	 * turned back on by START or another player's play.
	 */
	private MenuItem miPass;
	private InterstitialAd interstitial;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BluetoothAdapter.getDefaultAdapter();
		String serverId = getIntent().getStringExtra(Values.Key.SERVER_ID.name());
		String name = getIntent().getStringExtra(Values.Key.CLIENT_NAME.name());
		// A missing or whitespace-only name falls back to the device model.
		if(name == null || name.trim().length() == 0)
			name = Build.MODEL;
		// The context is registered before the client builder runs.
		AndroidContext.setContext(this);
		Medium medium = null;
		// The protocol extra carries the chosen radio button's id; the default 0 matches neither
		// case.
		int networkId = getIntent().getIntExtra(Values.Key.PROTOCOL.name(), 0);
		switch(networkId) {
		case R.id.rbBt:
			medium = Medium.BLUETOOTH;
			// A Bluetooth channel extra is appended after '#', so id X with channel 5 becomes
			// "X#5".
			if(getIntent().hasExtra(Values.Key.SERVER_BT_CHANNEL.name()))
				serverId += "#" + getIntent().getIntExtra(Values.Key.SERVER_BT_CHANNEL.name(), 0);
			break;
		case R.id.rbTcp:
			medium = Medium.WIFI;
			// Over WiFi with no server id given, the fixed name "TrueDurak" is used.
			if(serverId == null)
				serverId = "TrueDurak";
			break;
		default:
			finish();
		}
		// The callbacks below update views directly, and posting to the main thread is requested
		// here.
		client = new ClientBuilder(this, medium, serverId).setPostToMainThread().setName(name).build();
		client.start();
		// The suspension dialog is registered against the started client; it is then driven from
		// onResume and the node's suspend/resume/disconnect callbacks.
		SuspensionDialog.onActivityCreate(this, client, R.string.dialog_suspension_waiting_for_response, R.string.dialog_suspension_disconnect);
		llWaiting = findViewById(R.id.llWaiting);
		flGame = findViewById(R.id.flGame);
		getRecyclerView().setKeepScreenOn(true);
		View bHands = findViewById(R.id.bHandSizes);
		bHands.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request is the bare message name; the reply comes back as a JSON object with
				// HAND_SIZES and ends in showHandSizes.
				client.send(Values.Message.HAND_SIZES.toString().getBytes());
			}
		});
		bHands.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so it shows only the label and sends no
				// request.
				showToast(R.string.action_hand_sizes);
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SuspensionDialog.onActivityResume();
	}

	@Override
	protected RecyclerView.LayoutManager createLayoutManager() {
		// Kept so onConfigurationChanged can reset the span count on this same manager.
		layouter = new GridLayoutManager(this, getResources().getInteger(R.integer.columns));
		return layouter;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.durak_player;
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.hand_card;
	}

	@Override
	protected void onItemClick(View v, int position) {
		// The tapped card is not removed here; it leaves the hand only when the server echoes the
		// PLAY back in onReceive.
		client.send(JsonObjectParser.INSTANCE.serialize(Json.createJsonObject(Values.Message.PLAY, getItems().get(position))));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.player, menu);
		miPass = menu.findItem(R.id.action_pass);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if(item.getItemId() == R.id.action_pass) {
			// Pass is disabled only after the send succeeds; runOnUiThread keeps the menu change
			// on the main thread whichever thread calls onSuccess.
			client.send(Values.Message.PASS.toString().getBytes(), new SimpleSuccessCallback() {
				@Override
				public void onSuccess() {
					runOnUiThread(new Runnable() {
						public void run() {
							item.setEnabled(false);
						}
					});
				}
			});
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The column count is read from resources again because it can differ after the change,
		// such as on rotation.
		if(getAdapter() != null)
			layouter.setSpanCount(getResources().getInteger(R.integer.columns));
	}

	@Override
	protected void onDestroy() {
		// The client is stopped before the activity tears down.
		client.stop();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// During a game a second press within 4 seconds is needed to leave
		if(llWaiting.getVisibility() != View.VISIBLE && now - mLastTimePressedBack >= 4000) {
			mLastTimePressedBack = now;
			Misc.showToast(this, R.string.toast_exit);
		} else {
			// Cleared so the next game again needs two presses.
			mLastTimePressedBack = 0;
			client.stop();
		}
	}

	@Override
	public void onStopNode() {
		// The suspension dialog is closed before the activity finishes, on every node stop.
		SuspensionDialog.onStop();
		finish();		
	}
	
	@Override
	public void onConnect(int owner, String name) {
		// Only this client's own connection changes the waiting label; other players joining leave
		// it alone.
		if(owner == client.getOwnId())
			((TextView) findViewById(R.id.tvWaiting)).setText(R.string.label_waiting_start);
	}

	@Override
	public void onDisconnect(int owner, String name) {
		SuspensionDialog.onResumeOrDisconnect(owner);
	}
	
	@Override
	public void onSuspend(int owner) {
		SuspensionDialog.onSuspend(owner);
	}
	
	@Override
	public void onResume(int owner) {
		SuspensionDialog.onResumeOrDisconnect(owner);
	}

	@Override
	public void onListen(Map<Medium, String> identifiers) {
	}
	
	@Override
	public void onReceive(int owner, byte[] message) {
		// The message is parsed both ways, but the object result is checked first; a message that
		// is neither is treated as a bare name.
		JSONObject object = JsonObjectParser.INSTANCE.parse(message);
		JSONArray array = JsonArrayParser.INSTANCE.parse(message);
		if(object != null) {
			// Keys are tested in this order and only the first that matches is handled.
			if(Json.has(object, Values.Message.TRUMP))
				Values.Card.TRUMP = Json.get(Character.class, object, Values.Message.TRUMP);
			else if(Json.has(object, Values.Message.PLAY)) {
				Values.Card c = Json.get(Values.Card.class, object, Values.Message.PLAY);
				c.setOwner(Json.get(Integer.class, object, Values.Message.PLAYER));
				// This player's own card echoed back is taken out of the hand, unless a newer hand
				// without it came first. Any other player's play re-enables pass and is announced
				// in a toast.
				if(c.getOwner() == client.getOwnId()) {
					// indexOf relies on Values.Card equality; a card that is already gone is
					// skipped without error.
					int i = getItems().indexOf(c);
					if(i >= 0) {
						getItems().remove(i);
						getAdapter().notifyItemRemoved(i);
					}
				} else {
					miPass.setEnabled(true);
					Toast.makeText(this, client.getName(c.getOwner()) + ' ' + getString(R.string.toast_action) + ' ' + getString(c.getNameId()), Toast.LENGTH_SHORT).show();
				}
			} else if(Json.has(object, Values.Message.CHOICE)) {
				chooseAction(Json.get(Values.Card.class, object, Values.Message.CHOICE));
			} else if(Json.has(object, Values.Message.HAND_SIZES)) {
				showHandSizes(Json.toSparseArray(Json.get(JSONArray.class, object, Values.Message.HAND_SIZES)));
			}
		} else if(array != null) {
			// An array replaces the whole hand: the list is cleared and notified first, then each
			// card is added with its own insert notice and the sender's id as owner.
			getItems().clear();
			getAdapter().notifyDataSetChanged();
			for(int i = 0; i < array.length(); ++i) {
				Values.Card c = Json.get(Values.Card.class, array, i);
				c.setOwner(owner);
				getItems().add(c);
				getAdapter().notifyItemInserted(i);
			}
		} else {
			try {
				// The text must match an enum name exactly, or valueOf throws
				// IllegalArgumentException, which is logged and dropped; names not listed here do
				// nothing.
				switch(Values.Message.valueOf(new String(message))) {
				case START:
					// Pass is enabled again, since it may have been left off in the last game.
					miPass.setEnabled(true);
					startGame();
					break;
				case STOP:
					stopGame();
					break;
				case TURN:
					((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VIBRATION_MS);
					break;
				case DURAK:
					((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(3 * VIBRATION_MS);
					break;
				}
			} catch(IllegalArgumentException e) {
				Platform.log(e);
			}
		}
	}
	
	@Override
	public void onFailStarting(Map<Medium, IOException> failures) {
		Misc.showToast(this, R.string.toast_connection_failed);
		finish();
	}

	private void startGame() {
		llWaiting.setVisibility(View.GONE);
		flGame.setVisibility(View.VISIBLE);
	}

	private void stopGame() {
		flGame.setVisibility(View.GONE);
		llWaiting.setVisibility(View.VISIBLE);
		// The ad is shown only if it has already loaded; if not, onAdLoaded shows it later while
		// the waiting view is still up.
		if(interstitial != null && interstitial.isLoaded())
			interstitial.show();
	}
	
	private void showHandSizes(final SparseArray<String> handSizes) {
		final String cards = getString(R.string.label_cards);
		AbstractListAdapter<Integer> adapter = new AbstractListAdapter<Integer>(this, android.R.layout.simple_list_item_1) {
			@Override
			protected void updateView(View v, int position, Integer item) {
				// For example, player 2 named "Tablet" with size "5" gives "2 - Tablet: 5 "
				// followed by the cards label.
				String name = item + " - " + client.getName(item) + ": " + handSizes.get(item) + " " + cards;
				((TextView) v.findViewById(android.R.id.text1)).setText(name);
			}
		};
		// Each pass adds nextIndex() before next() advances the iterator; updateView uses that
		// value both as a player id and as the key into handSizes.
		for(ListIterator it = SparseArrayIterator.iterate(handSizes); it.hasNext(); it.next())
			adapter.add(it.nextIndex());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_hand_sizes);
		// The list only shows information; a tapped row gets no handling beyond the dialog's own.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
	}

	/**
	 * The server asks whether to shift or defend with this card; the answer sends the same card
	 * under CHOICE_SHIFT or CHOICE_DEFEND, and closing the dialog without a button sends nothing.
	 */
	private void chooseAction(final Values.Card card) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_choice_defend_shift);
		builder.setPositiveButton(R.string.action_choice_shift, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				client.send(JsonObjectParser.INSTANCE.serialize(Json.createJsonObject(Values.Message.CHOICE_SHIFT, card)));
			}
		});
		builder.setNegativeButton(R.string.action_choice_defend, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				client.send(JsonObjectParser.INSTANCE.serialize(Json.createJsonObject(Values.Message.CHOICE_DEFEND, card)));
			}
		});
		builder.create().show();
	}

	@Override
	protected void loadAds() {
		super.loadAds();
		Bundle extras = new Bundle();
		extras.putString("npa", "0");
		// A new interstitial is made each time loadAds runs; ToolbarActivity calls it only when
		// its consent check finds GDPR does not apply.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(R.string.INTERSTITIAL_AD_UNIT_ID));
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Showing right away only on the waiting screen keeps the ad out of a running
				// game; a failure to show is logged and ignored.
				if(llWaiting.getVisibility() == View.VISIBLE) {
					try {
						interstitial.show();
					} catch (Exception e) {
						Platform.log(e);
					}
				}
			}
		});
		interstitial.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).addTestDevice("YOUR_TEST_DEVICE_ID").build());
	}

	private class ViewHolder extends RecyclerViewHolder {
		private ImageView ivHandCard;
		
		protected ViewHolder(View v) {
			super(v);
			ivHandCard = (ImageView) v.findViewById(R.id.ivHandCard);
		}
		
		@Override
		protected void bind(int position, Values.Card item) {
			// Each hand slot shows only the card's drawable.
			ivHandCard.setImageResource(item.getDrawableId());
		}
	}
	
	@Override
	protected RecyclerViewHolder createViewHolder(View view) {
		return new ViewHolder(view);
	}
}
