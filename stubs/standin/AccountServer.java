// Stand-in for the game's account server (../shared/servers.md "Account server"): a small HTTP server
// on 127.0.0.1 that answers the account paths from the state its requests build, each answer on one line.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AccountServer implements HttpHandler {

	private static class User {
		final String mGuid = UUID.randomUUID().toString();
		final String mBid;
		final Set<String> mFriendRequests = new LinkedHashSet<String>();
		final Set<String> mFriends = new LinkedHashSet<String>();
		/** "data_<slot>" and "p_data_<slot>" as the client sent them (URL-encoded). */
		final Map<String, String> mData = new HashMap<String, String>();
		long mFriendsUpdated;

		User(String bid) {
			mBid = bid;
		}
	}

	private final HttpServer mServer;
	private final String mAppId;
	private final Random mRandom = new Random();
	/** Last activation code sent (here: logged) to each email. */
	private final Map<String, String> mActivationCodes = new HashMap<String, String>();
	/** Users by "guid:", "email:", "fb:" (Facebook token), "google:" (ID token), "token:" and "invite:". */
	private final Map<String, User> mUsers = new HashMap<String, User>();
	private int mUserCount;

	/**
	 * Starts serving on 127.0.0.1:port (0 picks a free port) for the application appId, the key
	 * the client reads its answers under.
	 */
	public AccountServer(int port, String appId) throws IOException {
		mAppId = appId;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	/** Arguments: port (default 18081) and application id (default "hcr2"). */
	public static void main(String[] args) throws IOException {
		AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 18081, args.length > 1 ? args[1] : "hcr2");
		System.out.println("Account server on http://127.0.0.1:" + server.getPort() + "/");
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized String getActivationCode(String email) {
		return mActivationCodes.get(email);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			// The client's StringEntity sends its text as ISO-8859-1.
			JSONObject request = (JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), "ISO-8859-1"));
			answer = answer(exchange.getRequestURI().getPath().substring(1), request);
			if (answer == null) {
				status = 403;
				answer = error("refused");
			}
		} catch (Exception e) {
			status = 400;
			answer = error(String.valueOf(e));
		}
		byte[] body = (answer.toJSONString() + "\n").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * The answer to one request, or null when it is refused.
	 */
	@SuppressWarnings("unchecked")
	private synchronized JSONObject answer(String path, JSONObject request) {
		JSONObject auth = (JSONObject) request.get("auth");
		JSONObject content = (JSONObject) request.get(mAppId);
		if (path.equals("api/register_email")) {
			String email = (String) auth.get("email");
			String code = String.format("%06d", mRandom.nextInt(1000000));
			mActivationCodes.put(email, code);
			System.out.println("AccountServer: activation code for " + email + ": " + code);
			return new JSONObject();
		} else if (path.equals("api/validate_device")) {
			String email = (String) auth.get("email");
			String code = mActivationCodes.get(email);
			if (code == null || !code.equals(auth.get("act_code"))) {
				return null;
			}
			mActivationCodes.remove(email);
			return login(user("email:", email));
		} else if (path.equals("api/register_fb")) {
			return login(user("fb:", (String) auth.get("fbtoken")));
		} else if (path.equals("api/register_google")) {
			return login(user("google:", (String) auth.get("id_token")));
		}

		User user = authorised(auth);
		if (user == null && path.equals("api/refresh_fb_friends") && "fbtoken".equals(auth.get("auth_type"))) {
			// A Facebook login on top of a signed-in account links its token to that account.
			User owner = mUsers.get("guid:" + auth.get("global_guid"));
			if (owner != null && owner.mBid.equals(auth.get("bid"))) {
				mUsers.put("fb:" + auth.get("fbtoken"), owner);
				user = owner;
			}
		}
		if (user == null || content == null) {
			return null;
		}
		User friend = mUsers.get("guid:" + content.get("friend_global_guid"));
		JSONObject result = new JSONObject();
		if (path.equals("api/refresh_fb_friends")) {
			return result;
		} else if (path.equals("api/get_friends")) {
			result.put("friendsList", new ArrayList<String>(user.mFriends));
			return app(result);
		} else if (path.equals("api/get_friend_requests")) {
			result.put("friend_requests", new ArrayList<String>(user.mFriendRequests));
			return result;
		} else if (path.equals("api/add_friend_request")) {
			if (friend == null || friend == user) {
				return null;
			}
			friend.mFriendRequests.add(user.mGuid);
			return result;
		} else if (path.equals("api/accept_friend_request")) {
			return friend != null && user.mFriendRequests.remove(friend.mGuid) ? befriend(user, friend) : null;
		} else if (path.equals("api/decline_friend_request")) {
			return friend != null && user.mFriendRequests.remove(friend.mGuid) ? result : null;
		} else if (path.equals("api/add_friend")) {
			return friend != null && friend != user ? befriend(user, friend) : null;
		} else if (path.equals("api/remove_friend")) {
			if (friend == null || !user.mFriends.remove(friend.mGuid)) {
				return null;
			}
			friend.mFriends.remove(user.mGuid);
			user.mFriendsUpdated = friend.mFriendsUpdated = System.currentTimeMillis();
			return result;
		} else if (path.equals("api/update")) {
			for (Object key : content.keySet()) {
				if (((String) key).matches("(p_)?data_[0-9]+")) {
					user.mData.put((String) key, (String) content.get(key));
				}
			}
			return result;
		} else if (path.equals("api/fetch")) {
			for (Object key : content.keySet()) {
				if (key.equals("p_data")) {
					for (Object slot : (JSONArray) content.get(key)) {
						result.put("p_data_" + slot, data(user, "p_data_" + slot));
					}
				} else if (((String) key).matches("data_[0-9]+")) {
					JSONArray ids = (JSONArray) content.get(key);
					if (ids.size() == 1 && user.mGuid.equals(((JSONObject) ids.get(0)).get("id"))) {
						// One's own public slot comes back as the string itself.
						result.put(key, data(user, (String) key));
					} else {
						JSONArray list = new JSONArray();
						for (Object id : ids) {
							String guid = (String) ((JSONObject) id).get("id");
							User other = mUsers.get("guid:" + guid);
							JSONObject entry = new JSONObject();
							entry.put(guid, data(other, (String) key));
							entry.put("bid", other == null ? "" : other.mBid);
							list.add(entry);
						}
						result.put(key, list);
					}
				}
			}
			return app(result);
		} else if (path.equals("api/get_inv_lnk")) {
			String code = Long.toString(mRandom.nextLong() & Long.MAX_VALUE, 36);
			mUsers.put("invite:" + code, user);
			result.put("invite_code", code);
			return app(result);
		} else if (path.equals("api/use_inv_lnk")) {
			User inviter = mUsers.get("invite:" + content.get("invite_code"));
			return inviter != null && inviter != user ? befriend(user, inviter) : null;
		} else if (path.equals("api/friends_updated")) {
			result.put("friends_updated", user.mFriendsUpdated);
			return app(result);
		}
		return null;
	}

	/**
	 * The user found under key + value, made on first use; null without a value.
	 */
	private User user(String key, String value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		User user = mUsers.get(key + value);
		if (user == null) {
			user = new User("b" + (++mUserCount));
			mUsers.put(key + value, user);
			mUsers.put("guid:" + user.mGuid, user);
		}
		return user;
	}

	/**
	 * A new access token for the user, with the ids the client stores.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject login(User user) {
		if (user == null) {
			return null;
		}
		String token = UUID.randomUUID().toString();
		mUsers.put("token:" + token, user);
		JSONObject ids = new JSONObject();
		ids.put("bid", user.mBid);
		ids.put("token", token);
		ids.put("global_guid", user.mGuid);
		return app(ids);
	}

	/**
	 * The user a request's "auth" names: by access token or by Facebook token, and its global guid.
	 */
	private User authorised(JSONObject auth) {
		if (auth == null) {
			return null;
		}
		User user = null;
		if ("token".equals(auth.get("auth_type"))) {
			user = mUsers.get("token:" + auth.get("access_token"));
		} else if ("fbtoken".equals(auth.get("auth_type"))) {
			user = mUsers.get("fb:" + auth.get("fbtoken"));
		}
		return user != null && user.mGuid.equals(auth.get("global_guid")) ? user : null;
	}

	private JSONObject befriend(User user, User friend) {
		user.mFriends.add(friend.mGuid);
		friend.mFriends.add(user.mGuid);
		user.mFriendRequests.remove(friend.mGuid);
		friend.mFriendRequests.remove(user.mGuid);
		user.mFriendsUpdated = friend.mFriendsUpdated = System.currentTimeMillis();
		return new JSONObject();
	}

	private static String data(User user, String key) {
		String data = user == null ? null : user.mData.get(key);
		return data == null ? "" : data;
	}

	@SuppressWarnings("unchecked")
	private JSONObject app(JSONObject content) {
		JSONObject answer = new JSONObject();
		answer.put(mAppId, content);
		return answer;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject error(String message) {
		JSONObject answer = new JSONObject();
		answer.put("error", message);
		return answer;
	}
}
