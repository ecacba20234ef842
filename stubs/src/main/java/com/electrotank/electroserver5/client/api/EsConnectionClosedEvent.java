/*
 * Stand-in for the ElectroServer 5 client: the connection to the server has ended.
 */
package com.electrotank.electroserver5.client.api;

public class EsConnectionClosedEvent
{
}
