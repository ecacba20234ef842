/*
 * Stand-in for the ElectroServer 5 client's room membership changes.
 */
package com.electrotank.electroserver5.client.api;

public enum EsUserUpdateAction
{
	AddUser,
	DeleteUser
}
