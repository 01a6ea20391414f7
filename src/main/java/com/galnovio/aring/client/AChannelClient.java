/*
 * Sends the app's four service requests (login, register, product list, download URL) as XML over
 * plain HTTP and reports each outcome to an AChannelClientListener. Each operation method builds
 * an anonymous ClientTask subclass that supplies the request body, says whether the session
 * applies, and handles a successful response. The base task runs the shared request and status
 * handling in the background and on completion. Login stores a session id and a session key,
 * decrypted with a key derived from the stored username and password, and a 401 reply drops both.
 * Only the most recently started task is held in mThread, and the cancel methods act on that task
 * alone.
 */
package com.galnovio.aring.client;

import android.net.Uri;
import android.text.TextUtils;

import com.galnovio.aring.model.Products;
import com.galnovio.aring.util.AsyncTask;
import com.galnovio.aring.util.Crypter;
import com.galnovio.aring.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class AChannelClient {
	/**
	 * Header names shared by both directions: a request carries X-SessionId, and login reads both
	 * headers from the server's reply.
	 */
	private static final String X_SESSION_ID = "X-SessionId";
	private static final String X_SESSION_KEY = "X-SessionKey";

	/**
	 * Operation codes double as indexes into URLS and are passed back to listeners in
	 * clientDidStart and clientDidFailWithError, so their order must match the URLS entries.
	 */
	public static final int OP_LOGIN = 0;
	public static final int OP_REGISTER = OP_LOGIN + 1;
	public static final int OP_GET_PRODUCTS = OP_REGISTER + 1;
	public static final int OP_PURCHASE_PRODUCT = OP_GET_PRODUCTS + 1;

	/**
	 * Status passed to listeners when no HTTP status applies: there was no response, the success
	 * handler threw, or the body could not be parsed.
	 */
	public static final int SC_UNKNOWN = -1;

	/**
	 * Type codes index TYPE_STRINGS, so TYPE_THEME is sent as "ringtone"; resolveType maps a
	 * string back to its code.
	 */
	public static final int TYPE_HOT = 0;
	public static final int TYPE_THEME = TYPE_HOT + 1;
	public static final int TYPE_WIDGET = TYPE_THEME + 1;

	/**
	 * Sort codes index SORT_BY_STRINGS, which supplies the order_by value in getProducts.
	 */
	public static final int SORT_BY_TIME = 0;
	public static final int SORT_BY_NAME = SORT_BY_TIME + 1;
	public static final int SORT_BY_PRICE = SORT_BY_NAME + 1;
	public static final int SORT_BY_DOWNLOAD = SORT_BY_PRICE + 1;

	private static final String[] TYPE_STRINGS = { "hot", "ringtone", "widget" };
	private static final String[] SORT_BY_STRINGS = { "time", "name", "price", "download" };

	private static final String[] URLS = { "http://service.example/product/login", /** OP_LOGIN */
			"http://service.example/product/register", /** OP_REGISTER */
			"http://service.example/product/getproducts", /** OP_GET_PRODUCTS */
			"http://service.example/product/purchaseproduct" /** OP_PURCHASE_PRODUCT */
	};

	/**
	 * One Crypter shared by all instances; it encrypts session bodies and register passwords and
	 * decrypts the login session key.
	 */
	private static final Crypter sCrypter = new Crypter();

	private String mUsername;
	private String mPassword;
	/**
	 * Session state is set by login and cleared by clearSession. When present, tasks that opt in
	 * send the id as a header and encrypt their body with the key.
	 */
	private byte[] mSessionKey;
	private String mSessionId;
	/**
	 * The request built by the last task to run is kept on the client, not on the task.
	 */
	private HttpUriRequest mLastOp;
	private AChannelClientListener mListener;
	private String mUserAgent;
	/**
	 * The most recent task started by an operation method; cancel and forceCancel act only on this
	 * one, and each later operation replaces it.
	 */
	private ClientTask mThread;

	/**
	 * Runs one request. Subclasses override getRequestBody, shouldAddSessionId and onFinished, and
	 * the base class does the HTTP exchange and maps the status to listener callbacks.
	 * mClientListener is read at each callback, so setting it to null silences the task.
	 */
	private class ClientTask extends AsyncTask<Void, Void, HttpResponse> {
		int mOp;
		AChannelClientListener mClientListener;
		private DefaultHttpClient mClient;

		ClientTask(int op, AChannelClientListener listener) {
			mOp = op;
			mClientListener = listener;
		}

		/**
		 * Defaults to using the session, but every task built in this client overrides it to
		 * return false.
		 */
		protected boolean shouldAddSessionId() {
			return true;
		}

		/**
		 * Called only for status codes below 300; anything it throws is reported as a failure with
		 * SC_UNKNOWN and the exception's message.
		 */
		protected void onFinished(HttpResponse response) throws Exception {
		};

		/**
		 * A null or empty body makes the request a GET; any other body makes it a POST.
		 */
		protected String getRequestBody() {
			return null;
		};

		/**
		 * Any exception here, including one from getRequestBody, leaves the response null, which
		 * onPostExecute reports as "Unknown error".
		 */
		@Override
		protected HttpResponse doInBackground(Void... params) {
			mClient = createHttpClient();
			HttpResponse response = null;

			try {
				String body = getRequestBody();
				
				System.out.println("send body" + body);
				
				boolean post = !TextUtils.isEmpty(body);

				mLastOp = post ? new HttpPost(URLS[mOp]) : new HttpGet(URLS[mOp]);

				// The session header is added only when the task opts in and login has stored an
				// id.
				if (shouldAddSessionId() && !TextUtils.isEmpty(mSessionId))
					mLastOp.addHeader(X_SESSION_ID, mSessionId);

				if (!TextUtils.isEmpty(mUserAgent))
					mLastOp.addHeader(HTTP.USER_AGENT, mUserAgent);

				if (post) {
					HttpPost httpPost = (HttpPost) mLastOp;

					// With a session key, the body's UTF-8 bytes are encrypted and sent as a raw
					// byte entity; without one, the plain string is sent.
					if (shouldAddSessionId() && mSessionKey != null) {
						byte[] enc = sCrypter.encrypt(Utilities.getUTF8Bytes(body), mSessionKey);
						httpPost.setEntity(new ByteArrayEntity(enc));
					} else {
						httpPost.setEntity(new StringEntity(body));
					}
				}

				response = mClient.execute(mLastOp);
			} catch (Exception e) {
			}

			return response;
		}
		
		/**
		 * Runs before the background work, so the listener hears of the start before any result.
		 */
		@Override
		protected void onPreExecute() {
			clientDidStart(mClientListener, mOp);
		}

		@Override
		protected void onCancelled() {
			// onPostExecute does not run for a cancelled task, so its connections are closed here;
			// a task cancelled before it ran has no client.
			if (mClient != null) {
				mClient.getConnectionManager().shutdown();
			}
		}

		/**
		 * A 401 drops the session before the listener is asked to authenticate. Other codes of 300
		 * or more are failures whose message comes from getHttpError, which always returns null.
		 */
		@Override
		protected void onPostExecute(HttpResponse response) {
			try {
				if (response == null) {
					clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, "Unknown error");
				} else {
					int statusCode = response.getStatusLine().getStatusCode();
					
					System.out.println(statusCode);

					if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
						clearSession();
						clientDidRequireAuthentication(mClientListener);
					} else if (statusCode >= 300) {
						clientDidFailWithError(mClientListener, mOp, statusCode,
								getHttpError(statusCode));
					} else {
						try {
							onFinished(response);
						} catch (Exception e) {
							clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN,
									e.getLocalizedMessage());
						}
					}
				}
			} finally {
				// Each task creates its own client in doInBackground, so its connections are shut
				// down once the result has been handled.
				mClient.getConnectionManager().shutdown();
			}
		}

		/**
		 * Copies the whole entity into memory in reads of up to 2048 bytes. The loop starts with i
		 * at 0, so the first write is empty, and it stops when read returns -1. Returns null if
		 * reading fails.
		 */
		byte[] getResponseBody(HttpEntity entity) {
			byte[] bs = null;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[2048];
				InputStream is = entity.getContent();
				for (int i = 0; i != -1; i = is.read(buf)) {
					baos.write(buf, 0, i);
				}

				bs = baos.toByteArray();
			} catch (Exception e) {
			}

			return bs;
		}

		String getResponseBodyAsString(HttpEntity entity) {
			return Utilities.getUTF8String(getResponseBody(entity));
		}
	}

	/**
	 * Builds a fresh client for each request. It knows only the http scheme on port 80 and uses
	 * HTTP/1.1 with a 30-second connect timeout. Expect: 100-continue is turned off, so the body
	 * goes out with the headers.
	 */
	private DefaultHttpClient createHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		SocketFactory sf = PlainSocketFactory.getSocketFactory();

		schemeRegistry.register(new Scheme("http", sf, 80));

		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, Integer.MAX_VALUE);

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(ccm, params);

		// Credentials are registered only when a username is set. They are scoped to the login
		// URL's host on port 80 for any realm and scheme, and all URLS share that host.
		if (!TextUtils.isEmpty(mUsername)) {
			client.getCredentialsProvider().setCredentials(
					new AuthScope(Uri.parse(URLS[0]).getHost(), 80, AuthScope.ANY_REALM,
							AuthScope.ANY_SCHEME),
					new UsernamePasswordCredentials(mUsername, mPassword));
		}

		return client;
	}

	/**
	 * Derives the key that decrypts the login session key: the MD5 of the MD5 of
	 * "username:password", giving 16 bytes. The source is built from the credentials only when
	 * both username and password are set.
	 */
	private byte[] getKey() {
		String source = "";
		if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) {
			source = new StringBuilder(mUsername).append(':').append(mPassword).toString();
		}

		byte[] key = DigestUtils.md5(DigestUtils.md5(source));

		return key;
	}

	/**
	 * Cancels the current task only if it was started for this listener. The listener is detached
	 * first, so no later callback from that task reaches it, and exceptions from cancel are
	 * ignored.
	 */
	public void cancel(AChannelClientListener listener) {
		if (mThread != null && mThread.mClientListener == listener) {
			mThread.mClientListener = null;
			try {
				mThread.cancel(true);
			} catch (Exception e) {
				// ignore
			}
			mThread = null;
		}
	}
	
	/**
	 * Same as cancel, but for whatever task is current, whichever listener it holds.
	 */
	public void forceCancel() {
		if (mThread != null) {
			mThread.mClientListener = null;
			try {
				mThread.cancel(true);
			} catch (Exception e) {
				// ignore
			}
			mThread = null;
		}
	}

	/**
	 * Swaps each adjacent pair in place, so {1,2,3,4} becomes {2,1,4,3}. The length must be even,
	 * as the 16-byte MD5 digest used by register is.
	 */
	private void swapBytes(byte[] b) {
		for (byte t, i = 0; i < b.length; i += 2) {
			t = b[i];
			b[i] = b[i + 1];
			b[i + 1] = t;
		}
	}

	/**
	 * Inverts every bit in place, so 0x0F becomes 0xF0 and 0x00 becomes 0xFF.
	 */
	private void reverseBits(byte[] b) {
		for (byte i = 0; i < b.length; i++) {
			b[i] ^= 0xFF;
		}
	}

	/**
	 * Looks the string up in TYPE_STRINGS, ignoring case: "Widget" gives TYPE_WIDGET (2), while
	 * null or an unknown string falls back to TYPE_HOT (0).
	 */
	public static int resolveType(String typeString) {
		int i = 0;
		for (i = 0; i < TYPE_STRINGS.length; i++) {
			if (TYPE_STRINGS[i].equalsIgnoreCase(typeString)) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Registers an account without using the session. The password is encrypted with a key made
	 * from the username's MD5, pair-swapped and then bit-inverted, and Base64-encoded into the
	 * XML. The username and email go in as given, and the email element is left out when the email
	 * is empty.
	 */
	void register(final String username, final String password, final String email) {
		mThread = new ClientTask(OP_REGISTER, mListener) {
			@Override
			protected void onFinished(HttpResponse response) throws Exception {
				clientDidRegistered(mClientListener);
			}

			@Override
			protected String getRequestBody() {
				byte[] key = DigestUtils.md5(Utilities.getUTF8Bytes(username)); // invert
																				// username
																				// digest

				swapBytes(key);
				reverseBits(key);

				byte[] enc = sCrypter.encrypt(Utilities.getUTF8Bytes(password), key); // encrypt
																						// password

				// base64
				enc = Base64.encodeBase64(enc);

				StringBuilder buf = new StringBuilder();
				buf.append("<request version=\"1\">")
						.append("<username>")
						.append(username)
						.append("</username>")
						.append("<password>")
						.append(Utilities.getUTF8String(enc)).append("</password>");

				if (!TextUtils.isEmpty(email)) {
					buf.append("<email>").append(email).append("</email>");
				}
				buf.append("</request>");

				return buf.toString();
			}

			@Override
			protected boolean shouldAddSessionId() {
				return false;
			}
		};

		mThread.execute();
	}

	/**
	 * Logs in using the credentials set through setUsername and setPassword, which
	 * createHttpClient hands to the HTTP client.
	 */
	void login() {
		mThread = new ClientTask(OP_LOGIN, mListener) {
			@Override
			protected void onFinished(HttpResponse response) throws Exception {
				Header sid = response.getFirstHeader(X_SESSION_ID);
				Header skey = response.getFirstHeader(X_SESSION_KEY);

				// A missing header, or a session key that decrypts to null, is reported as a 401
				// failure with no message, not through clientDidRequireAuthentication.
				if (sid == null || skey == null) {
					clientDidFailWithError(mClientListener, mOp, HttpStatus.SC_UNAUTHORIZED, null);
				} else {
					mSessionId = sid.getValue();

					String base64Key = skey.getValue();
					byte[] encKeyData = Base64.decodeBase64(Utilities.getUTF8Bytes(base64Key));
					// The key arrives Base64-encoded and encrypted; it is decrypted with getKey(),
					// which is derived from the stored username and password.
					mSessionKey = sCrypter.decrypt(encKeyData, getKey());

					if (mSessionKey == null) {
						clientDidFailWithError(mClientListener, mOp, HttpStatus.SC_UNAUTHORIZED, null);
					} else {
						SessionManager.setLastLoginTime();
						clientDidLogin(mClientListener);
					}
				}
			}

			@Override
			protected boolean shouldAddSessionId() {
				return false;
			}
		};

		mThread.execute();
	}

	/**
	 * Requests one page of products. type and order index TYPE_STRINGS and SORT_BY_STRINGS; an
	 * out-of-range value throws inside getRequestBody, which doInBackground catches, so the
	 * listener gets "Unknown error".
	 */
	void getProducts(final int localVersion, final int type, final int size,
			final int start_position, final int order) {
		mThread = new ClientTask(OP_GET_PRODUCTS, mListener) {
			@Override
			protected void onFinished(HttpResponse response) throws Exception {
				String body = getResponseBodyAsString(response.getEntity());
				
				System.out.println(body);

				// A body that XMLParser cannot turn into Products is reported as SC_UNKNOWN with
				// no message.
				Products products = XMLParser.parseProducts(body);
				if (products == null) {
					clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
				} else {
					clientDidGetProducts(mClientListener, products);

				}
			}

			@Override
			protected boolean shouldAddSessionId() {
				return false;
			}

			@Override
			protected String getRequestBody() {
				StringBuilder buf = new StringBuilder();
				buf.append("<request version=\"1\">")
						.append("<local_version>")
						.append(localVersion)
						.append("</local_version>")
						.append("<type>")
						.append(TYPE_STRINGS[type])
						.append("</type>")
						.append("<size>")
						.append(size)
						.append("</size>")
						.append("<start_position>")
						.append(start_position)
						.append("</start_position>")
						.append("<order_by>")
						.append(SORT_BY_STRINGS[order])
						.append("</order_by>")
						.append("</request>");

				return buf.toString();
			}
		};

		mThread.execute();
	}
	
	/**
	 * Asks the purchase endpoint for the download URL of product id, sending the type string as
	 * given. An empty or missing URL in the reply counts as a failure.
	 */
	void getDownloadUrl(final int id, final String type, final int pay_category) {
		mThread = new ClientTask(OP_PURCHASE_PRODUCT, mListener) {
			@Override
			protected void onFinished(HttpResponse response) throws Exception {
				String body = getResponseBodyAsString(response.getEntity());
				System.out.println(body);

				String url = XMLParser.parseDownloadUrl(body);
				if (TextUtils.isEmpty(url)) {
					clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
				} else {
					clientDidGetDownloadUrl(mClientListener, url);
				}
			}

			@Override
			protected boolean shouldAddSessionId() {
				return false;
			}

			@Override
			protected String getRequestBody() {
				StringBuilder buf = new StringBuilder();
				buf.append("<request version=\"1\">")
						.append("<pid>")
						.append(id)
						.append("</pid>")
						.append("<type>")
						.append(type)
						.append("</type>")
						.append("<pay_category>")
						.append(pay_category)
						.append("</pay_category>")
						.append("<username>")
						.append("test")
						.append("</username>")
						.append("</request>");

				return buf.toString();
			}
		};

		mThread.execute();
				
	}

	/**
	 * The callback helpers below skip a null listener, which is how a task whose listener was
	 * detached by cancel stays silent.
	 */
	private void clientDidGetDownloadUrl(AChannelClientListener listener, String url) {
		if (listener != null) {
			listener.clientDidGetDownloadUrl(this, url);
		}
	}

	private void clientDidGetProducts(AChannelClientListener listener, Products products) {
		if (listener != null) {
			listener.clientDidGetProducts(this, products);
		}
	}

	private void clientDidStart(AChannelClientListener listener, int opCode) {
		if (listener != null) {
			listener.clientDidStart(this, opCode);
		}
	}

	private void clientDidRegistered(AChannelClientListener listener) {
		if (listener != null) {
			listener.clientDidRegistered(this);
		}
	}

	private void clientDidLogin(AChannelClientListener listener) {
		if (listener != null) {
			listener.clientDidLogin(this);
		}
	}

	private void clientDidFailWithError(AChannelClientListener listener, int opCode,
			int statusCode, String error) {
		if (listener != null) {
			listener.clientDidFailWithError(this, opCode, statusCode, error);
		}
	}

	private void clientDidRequireAuthentication(AChannelClientListener listener) {
		if (listener != null) {
			listener.clientDidRequireAuthentication(this);
		}
	}

	private String getHttpError(int statusCode) {
		return null;
	}

	String getUsername() {
		return mUsername;
	}

	void setUsername(String username) {
		this.mUsername = username;
	}

	void setPassword(String password) {
		this.mPassword = password;
	}

	void setListener(AChannelClientListener listener) {
		mListener = listener;
	}

	AChannelClientListener getListener() {
		return mListener;
	}

	String getSessionId() {
		return mSessionId;
	}

	/**
	 * Called on every 401. Afterwards no request carries a session header and bodies are sent
	 * unencrypted until login succeeds again.
	 */
	void clearSession() {
		mSessionId = null;
		mSessionKey = null;
	}

	public String getUserAgent() {
		return mUserAgent;
	}

	public void setUserAgent(String userAgent) {
		this.mUserAgent = userAgent;
	}
}
