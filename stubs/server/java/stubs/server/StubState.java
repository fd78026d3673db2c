// Stand-in for the app's content and subscription server: the in-memory state it answers from,
// written from what the app sends and reads (subscription.SubscriptionApi, app.issue2.*). Not the real service.
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Everything the stub server remembers while it runs. All methods are synchronized. */
public class StubState {

	/** 2100-01-01T00:00:00Z: the validity of a single-issue purchase and of an unlimited plan. */
	public static final long FOREVER = 4102444800000L;

	/** One purchase registered through AndroidRegist.php. */
	public static class Purchase {
		public String googleId, bookId, issueId, purchaseType, notificationId, orderId, packageName,
				productId, developerPayload, purchaseToken;
		public long purchaseTime, validUntilTime;
		public int purchaseState;

		public boolean isSubscription() {
			return "subs".equals(purchaseType);
		}
	}

	/** A digital-ID account (SubscriptionList.php). */
	public static class Account {
		public final String password;
		public final List<String> issues = new ArrayList<String>();
		public final Set<String> removed = new LinkedHashSet<String>();
		public final Set<String> devices = new LinkedHashSet<String>();
		public boolean expired;
		public int maxDevices = 2;

		Account(String password) {
			this.password = password;
		}
	}

	private final Map<String, List<Purchase>> purchases = new LinkedHashMap<String, List<Purchase>>();
	private final Map<String, String> pushRegistrations = new LinkedHashMap<String, String>();
	private final Map<String, List<String>> logs = new LinkedHashMap<String, List<String>>();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, List<String>> niconicoTokens = new LinkedHashMap<String, List<String>>();
	private final Map<String, String> mcmUsers = new LinkedHashMap<String, String>();
	private int tokenSerial = 1;

	/** Seeds the hand-made accounts: digital1/pass1 (2 issues, 2 devices), expired1/pass2, niconico token, MCM uid. */
	public StubState() {
		addAccount("digital1", "pass1", false, "issue002", "issue003");
		addAccount("expired1", "pass2", true, "issue002");
		niconicoTokens.put("nico-token-1", listOf("issue003"));
		mcmUsers.put("preview-uid", "issue001");
	}

	private static List<String> listOf(String... items) {
		return new ArrayList<String>(Arrays.asList(items));
	}

	public synchronized Account addAccount(String account, String password, boolean expired, String... issues) {
		Account a = new Account(password);
		a.expired = expired;
		a.issues.addAll(listOf(issues));
		accounts.put(account, a);
		return a;
	}

	public synchronized Account getAccount(String account) {
		return accounts.get(account);
	}

	/** Validity end for a subscription period code as PolicyManager reads Expiration: 0 month, 1 year, 2 week, 3/4 months, -1 unlimited. */
	public static long validUntil(long start, String expiration) {
		if ("-1".equals(expiration)) return FOREVER;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start);
		if ("1".equals(expiration)) c.add(Calendar.YEAR, 1);
		else if ("2".equals(expiration)) c.add(Calendar.DATE, 7);
		else if ("3".equals(expiration)) c.add(Calendar.MONTH, 3);
		else if ("4".equals(expiration)) c.add(Calendar.MONTH, 6);
		else c.add(Calendar.MONTH, 1);
		return c.getTimeInMillis();
	}

	/** Stores a purchase; one with the same purchase token (or order id) replaces the earlier one. */
	public synchronized void register(Purchase p) {
		List<Purchase> list = purchases.get(p.googleId);
		if (list == null) purchases.put(p.googleId, list = new ArrayList<Purchase>());
		for (int i = list.size() - 1; i >= 0; i--) {
			Purchase old = list.get(i);
			if (p.purchaseToken.equals(old.purchaseToken) || (!p.orderId.isEmpty() && p.orderId.equals(old.orderId)))
				list.remove(i);
		}
		list.add(p);
	}

	public synchronized List<Purchase> purchasesOf(String googleId, String bookId) {
		List<Purchase> out = new ArrayList<Purchase>();
		List<Purchase> list = purchases.get(googleId);
		if (list != null)
			for (Purchase p : list)
				if (p.bookId.equals(bookId)) out.add(p);
		return out;
	}

	/** The subscription receipt that runs longest, or null. */
	public synchronized Purchase latestSubscription(String googleId, String bookId) {
		Purchase best = null;
		for (Purchase p : purchasesOf(googleId, bookId))
			if (p.isSubscription() && (best == null || p.validUntilTime > best.validUntilTime)) best = p;
		return best;
	}

	public synchronized boolean pushRegister(String regId, String bookId) {
		pushRegistrations.put(regId, bookId);
		return true;
	}

	public synchronized boolean pushUnregister(String regId) {
		return pushRegistrations.remove(regId) != null;
	}

	public synchronized Map<String, String> pushRegistrations() {
		return new LinkedHashMap<String, String>(pushRegistrations);
	}

	/** Appends to a log: "device", "location", "app" or "banner". */
	public synchronized void log(String kind, String entry) {
		List<String> list = logs.get(kind);
		if (list == null) logs.put(kind, list = new ArrayList<String>());
		list.add(entry);
	}

	public synchronized List<String> logs(String kind) {
		List<String> list = logs.get(kind);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	/** Issues of a NicoNico refresh token, which is then replaced by the returned new one; null if unknown. */
	public synchronized String[] redeemNiconicoToken(String token) {
		List<String> issues = niconicoTokens.remove(token);
		if (issues == null) return null;
		String next = "nico-token-" + (++tokenSerial);
		niconicoTokens.put(next, issues);
		List<String> out = new ArrayList<String>(issues);
		out.add(0, next);
		return out.toArray(new String[0]);
	}

	public synchronized void addNiconicoToken(String token, String... issues) {
		niconicoTokens.put(token, listOf(issues));
	}

	public synchronized String mcmIssue(String uid) {
		return mcmUsers.get(uid);
	}

	/** A plain-text summary for /stub/state. */
	public synchronized String dump() {
		StringBuilder sb = new StringBuilder();
		for (List<Purchase> list : purchases.values())
			for (Purchase p : list)
				sb.append("purchase ").append(p.googleId).append(' ').append(p.purchaseType).append(' ').append(p.productId)
				  .append(" issue=").append(p.issueId).append(" validUntil=").append(p.validUntilTime).append('\n');
		for (Map.Entry<String, Account> e : accounts.entrySet())
			sb.append("account ").append(e.getKey()).append(" issues=").append(e.getValue().issues)
			  .append(" devices=").append(e.getValue().devices.size()).append('\n');
		return sb.append("push ").append(pushRegistrations).append("\nniconico ").append(niconicoTokens.keySet())
				 .append("\nlogs ").append(logs.keySet()).append('\n').toString();
	}
}
