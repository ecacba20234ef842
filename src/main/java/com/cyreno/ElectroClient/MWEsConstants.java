package com.cyreno.ElectroClient;

/**
 * What MWEsServer tells its listeners, and what it sends to the server.
 */
public class MWEsConstants
{
	/**
	 * The steps of going online, in order up to MatchCreated, and the ways it ends.
	 */
	public enum MWEsNotification
	{
		Connected,
		LoggedIn,
		JoinedRoom,
		MatchCreated,
		ConnectFailed,
		Disconnected,
		ProtocolOutdated
	}

	/**
	 * The version of the game messages; a server that needs a newer one refuses the login.
	 */
	public static final int PROTOCOL_VERSION = 1;

	/**
	 * The key of the matchmaking messages MWEsServer exchanges in the lobby; game messages never
	 * hold it.
	 */
	static final String MATCH_KEY = "mm";
	static final String MATCH_INVITE = "invite";
	static final String MATCH_ACCEPT = "accept";
	static final String MATCH_DECLINE = "decline";

	/**
	 * The key MWEsServer.sendData puts the match room's id under; the receiver checks it.
	 */
	static final String ROOM_ID_KEY = "rI";
}
