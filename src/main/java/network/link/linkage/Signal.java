package network.link.linkage;

import java.util.Map;
import java.util.Set;

import network.link.platform.Values;

/**
 * Constants used to communicate with other devices.
 */
public enum Signal {

	/*
	 * (=IDs) constant integer values are important: don't switch them around
	 */
	CUSTOM_MESSAGE,
	
	/**
	 * The ordinal is the one byte sent on the wire: CUSTOM_MESSAGE 0, PING 1, through DROP 10. New
	 * constants belong at the end.
	 */
	PING,
	
	DISCONNECT,		
	ACCEPT,			
	
	DISCONNECTED,	
	CONNECTING,		
	CONNECTED,		
	SUSPENDED,		
	RESUMING,		
	RESUMED,

	DROP,

	;
	
	/**
	 * Creates the string to represent a map of {(String)int-String} as string for transferring.<br>
	 * <pre><b>Example:</b>
	 * {@code (1, "a")} => {@code "1#a"}
	 * {@code (1, "a"), (2, "b")} => {@code "1#a#2#b"}
	 * </pre>
	 * @param map	a map
	 * @return		the string representation of this map
	 */
	public static String createKeyValueList(Map<Integer, String> map) {
		// Values must hold no '#' or newline, as the receiver splits on both; an empty map gives
		// "".
		String result = "";
		for (int key : map.keySet()) {
			result += Values.SEPARATOR + key + Values.SEPARATOR + map.get(key);
		}
		
		/*
		 * Remove the first delimiter
		 */
		result = (result.length() > 0) ? result.substring(1) : result;
		
		return result;
	}
	
	/**
	 * Creates the string to represent a set of ints as string for transferring via byte stream.<br>
	 * <pre><b>Example:</b>{@code "1#2"} represents the Set&lt;Integer&gt; consisting of the elements 1 and 2.</pre>
	 * @param set	a set of integers
	 * @return		the string representation of this set
	 */
	public static String createValueList(Set<Integer> set) {
		// An empty set gives "".
		String result = "";
		for (int id : set) {
			result += Values.SEPARATOR + id;
		}
		
		/*
		 * Remove the first delimiter
		 */
		result = (result.length() > 0) ? result.substring(1) : result;
		return result;
	}
	
}
