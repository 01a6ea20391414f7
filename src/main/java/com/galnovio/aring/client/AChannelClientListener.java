/*
 * Callbacks AChannelClient uses to report an operation's start, each kind of success, failures
 * with operation code and status, and a 401 that needs authentication.
 */
package com.galnovio.aring.client;

import com.galnovio.aring.model.Products;

public interface AChannelClientListener {
	public void clientDidRequireAuthentication(AChannelClient client);
	public void clientDidStart(AChannelClient client, int opCode);
	public void clientDidRegistered(AChannelClient client);
	public void clientDidLogin(AChannelClient client);
	public void clientDidGetProducts(AChannelClient client, Products products);
	public void clientDidGetDownloadUrl(AChannelClient client, String url);
	public void clientDidFailWithError(AChannelClient client, int opCode, int statusCode, String error);
}
