package network.link.linkage;

import java.util.Map;
import java.util.Set;

import network.link.Linker;
import network.link.Medium;

/**
 * A factory that easily instantiates Linker objects.
 * 
 */
public final class LinkerFactory {

	/**
	 * Creates a ConnectingLinker.
	 * 
	 * @param channelsWithTargets
	 *            Map containing the {@link Medium}-{@code (Target)Address
	 *            Pair}, which is used to connect to a remote listening
	 *            {@link Medium}.
	 * @return Either a new ConnectingLinker or {@code null} if the map is empty.
	 */
	public static Linker createConnectingLinker(Map<Medium, String> channelsWithTargets) {
		// An empty map yields null instead of a linker, so callers must check.
		if (channelsWithTargets.isEmpty()) {
			return null;
		}
		return new ConnectingLinker(channelsWithTargets);
	}

	/**
	 * Creates an AcceptingLinker.
	 * 
	 * @param mediaToUseForListening
	 *            {@link Set} of {@link Medium}s that are configured to
	 *            accept incoming connections.
	 * @param id
	 *            Id of the local instance.
	 * @return Either a new AcceptingLinker or {@code null} if the set is empty.
	 */
	public static Linker createAcceptingLinker(Set<Medium> mediaToUseForListening, String id) {
		// Likewise null for an empty set, whatever the id.
		if (mediaToUseForListening.isEmpty()) {
			return null;
		}

		return new AcceptingLinker(mediaToUseForListening, id);
	}
}
