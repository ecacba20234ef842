// Stand-in for Google Play services' tasks OnSuccessListener (only served as an AAR).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T>
{
	void onSuccess(T result);
}
