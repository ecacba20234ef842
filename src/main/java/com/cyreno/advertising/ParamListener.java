/*
 * Callback that AdParams invokes on its background thread after it installs new parameters.
 */
package com.cyreno.advertising;

public interface ParamListener {
	public void paramsChanged();
}
