/*
 * Defines protocol keys, message kinds and a 52-card deck. Each card constant carries a drawable
 * id, a string resource id and a mutable owner. Each card constant exists once, so owner acts as
 * shared game state: callers move a card with setOwner and read back any owner's cards with
 * getHand. Suit and rank are parsed from the constant's name, and the static TRUMP char that
 * callers set decides isTrump and so the results of beats.
 */
package network.link.truedurak;

import java.util.ArrayList;
import java.util.List;

public final class Values {

	public static enum Key {

		CONNECTION, PROTOCOL, SERVER_ID, SERVER_IP,
		SERVER_MAC, CLIENT_NAME, SERVER_BT_CHANNEL
	}

	public static enum Message {

		START, STOP, TRUMP, TURN, PLAY, PLAYER, CHOICE,
		CHOICE_DEFEND, CHOICE_SHIFT, PASS, HAND_SIZES, DURAK
	}

	public static enum Card {

		C_2(R.drawable.c2, R.string.c2),
		C_3(R.drawable.c3, R.string.c3),
		C_4(R.drawable.c4, R.string.c4),
		C_5(R.drawable.c5, R.string.c5),
		C_6(R.drawable.c6, R.string.c6),
		C_7(R.drawable.c7, R.string.c7),
		C_8(R.drawable.c8, R.string.c8),
		C_9(R.drawable.c9, R.string.c9),
		C_10(R.drawable.c10, R.string.c10),
		C_J(R.drawable.c11, R.string.c11),
		C_Q(R.drawable.c12, R.string.c12),
		C_K(R.drawable.c13, R.string.c13),
		C_A(R.drawable.c14, R.string.c14),

		S_2(R.drawable.s2, R.string.s2),
		S_3(R.drawable.s3, R.string.s3),
		S_4(R.drawable.s4, R.string.s4),
		S_5(R.drawable.s5, R.string.s5),
		S_6(R.drawable.s6, R.string.s6),
		S_7(R.drawable.s7, R.string.s7),
		S_8(R.drawable.s8, R.string.s8),
		S_9(R.drawable.s9, R.string.s9),
		S_10(R.drawable.s10, R.string.s10),
		S_J(R.drawable.s11, R.string.s11),
		S_Q(R.drawable.s12, R.string.s12),
		S_K(R.drawable.s13, R.string.s13),
		S_A(R.drawable.s14, R.string.s14),

		H_2(R.drawable.h2, R.string.h2),
		H_3(R.drawable.h3, R.string.h3),
		H_4(R.drawable.h4, R.string.h4),
		H_5(R.drawable.h5, R.string.h5),
		H_6(R.drawable.h6, R.string.h6),
		H_7(R.drawable.h7, R.string.h7),
		H_8(R.drawable.h8, R.string.h8),
		H_9(R.drawable.h9, R.string.h9),
		H_10(R.drawable.h10, R.string.h10),
		H_J(R.drawable.h11, R.string.h11),
		H_Q(R.drawable.h12, R.string.h12),
		H_K(R.drawable.h13, R.string.h13),
		H_A(R.drawable.h14, R.string.h14),

		D_2(R.drawable.d2, R.string.d2),
		D_3(R.drawable.d3, R.string.d3),
		D_4(R.drawable.d4, R.string.d4),
		D_5(R.drawable.d5, R.string.d5),
		D_6(R.drawable.d6, R.string.d6),
		D_7(R.drawable.d7, R.string.d7),
		D_8(R.drawable.d8, R.string.d8),
		D_9(R.drawable.d9, R.string.d9),
		D_10(R.drawable.d10, R.string.d10),
		D_J(R.drawable.d11, R.string.d11),
		D_Q(R.drawable.d12, R.string.d12),
		D_K(R.drawable.d13, R.string.d13),
		D_A(R.drawable.d14, R.string.d14);

		/**
		 * Compared against each card's first name character, so it must hold one of 'C', 'S', 'H'
		 * or 'D' for any card to count as trump.
		 */
		public static char TRUMP; // first char
		public static final int OUT = -2; // owner (player) values for card
		public static final int PLAY_AREA = -1;
		public static final int DECK = 0;

		/**
		 * Every card starts OUT until a caller assigns it to the deck, the play area or a player.
		 */
		private int drawableId, nameId, owner = OUT;


		Card (int drawableId, int nameId) {

			this.drawableId = drawableId;
			this.nameId = nameId;
		}

		public int getDrawableId () {

			return drawableId;
		}

		public int getNameId () {

			return nameId;
		}

		public int getOwner() {

			return owner;
		}

		public void setOwner(int owner) {

			this.owner = owner;
		}

		public boolean isTrump() {

			return (getSuit() == TRUMP);
		}

		public char getSuit() {

			return name().charAt(0);
		}

		public int getValue() {
			
			// The rank is read from the last name character: for C_10 it is '0', mapped to 10,
			// while for S_7 the default branch gives '7' - '0' = 7.
			switch (name().charAt(name().length() - 1)) {
			case 'A': return 14;
			case 'K': return 13;
			case 'Q': return 12;
			case 'J': return 11;
			case '0': return 10; // last char specifies value
			default : return name().charAt(name().length() - 1) - '0';
			}
		}

		public int beats(Card card) {

			// Example: H_6 with trump 'H' against C_A gives strength 6 - 14 = -8, and the off-suit
			// trump branch adds 14 to return 6; values run from 2 to 14, so that branch always
			// returns at least 2.
			int strength = getValue() - card.getValue();
			boolean cardHasSameSuit = (getSuit() == card.getSuit());

			if (isTrump()) { // trumps beat trumps of less value
				if (cardHasSameSuit) return strength; 
				else return strength + 14;
			} else {
				// Same suit returns the rank difference, e.g. C_3 against C_9 gives -6; a
				// non-trump never scores above 0 against another suit.
				if (cardHasSameSuit) return strength;
				else return 0;
			}
		}

		public static List<Card> getHand(int player) {

			List<Card> list = new ArrayList<Card>();
			// Scans all 52 cards in declaration order and returns a new list, which is empty when
			// no card has that owner.
			for (Card card : values()) {
				if (card.getOwner() == player) list.add(card);
			}
			return list;
		}
	}
}
