package com.cyreno.solitaire;

public interface ParamListener {
	public void paramsChanged();
}
