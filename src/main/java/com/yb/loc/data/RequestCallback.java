package com.yb.loc.data;

import org.xutils.common.Callback;

/**
 * Receives the raw reply body of one ApiClient request, on the main thread.
 */
public interface RequestCallback extends Callback.CommonCallback<String> {
}
