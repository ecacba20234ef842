/*
 * Stand-in for the ElectroServer 5 client's message types, the keys listeners are added under.
 */
package com.electrotank.electroserver5.client.api;

public enum EsMessageType
{
	ConnectionResponse,
	ConnectionClosedEvent,
	LoginResponse,
	JoinRoomEvent,
	UserUpdateEvent,
	PrivateMessageEvent
}
