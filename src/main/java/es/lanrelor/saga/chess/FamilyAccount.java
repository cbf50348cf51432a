/*
 * Takes account requests from the activity and runs them on the transport's worker thread. Each
 * request calls the remote API and answers its request id through activity.accountReply, with
 * either a result object or an error code. Wallet, checkout and family join, recover and delete
 * actions first pass an adult gate and a secret-input dialog on the UI thread, then return to the
 * worker to make the call. Persistent state lives in api.state() and is written with api.save():
 * pending_operation stays until a commerce write succeeds, and pending_recovery_key stays until
 * the key has been shown. Link state lives only in fields that clearLink resets.
 */
package es.lanrelor.saga.chess;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Handles the game's Family account, wallet and purchase requests through the Family API. */
public final class FamilyAccount implements MainActivity.FamilyAccountProvider
{
	public interface IdentityCallback
	{
		void done(String uuid, String error);
	}

	public interface IdentityProvider
	{
		void signIn(String desiredUuid, IdentityCallback callback);

		void clear();
	}

	/**
	 * Gets billingContext's answer on the UI thread: the account tag (null when signed out) with a
	 * null error, or a null tag with API_NOT_READY.
	 */
	interface BillingContext
	{
		void result(String familyTag, String error);
	}

	private final MainActivity activity;
	final FamilyTransport api;
	private final FamilySecrets secrets;
	/**
	 * Set by a joinFamily request and sent with each claim while this device waits for approval;
	 * null when no join is in progress.
	 */
	private String pollSecret;
	/**
	 * linkUntil is the wall-clock deadline in milliseconds of the current link, and lastPoll is
	 * the time of the last accepted poll; both are zero when no link is active.
	 */
	private long linkUntil, lastPoll;
	/**
	 * True while this device has issued an invitation, so polls read family/pending and cancelLink
	 * also cancels on the server.
	 */
	private boolean issuing;
	/**
	 * Bumped by clearLink and by each join, recover or delete dialog; a dialog callback whose
	 * ticket no longer matches fails with LINK_CANCELLED.
	 */
	private int generation;

	public FamilyAccount(MainActivity activity)
	{
		this.activity = activity;
		api = new FamilyTransport(activity);
		secrets = new FamilySecrets(activity);
	}

	private boolean codes()
	{
		return api.enabled() && BuildConfig.GAIA_FAMILY_CODES;
	}

	/**
	 * When the API is disabled, health is an empty object, so ready and checkout come out false
	 * without a network call. Checkout needs both the activity's commerce switch and the server's
	 * web_checkout flag.
	 */
	private JSONObject status() throws Exception
	{
		JSONObject ready = api.enabled() ? api.call("GET", "/v1/health", null, false) : new JSONObject();
		return new JSONObject().put("ready", ready.optBoolean("ready"))
			.put("checkout", activity.commerceAllowed() && ready.optBoolean("web_checkout"))
			.put("operationPending", api.state().has("pending_operation"))
			.put("apiReady", api.enabled()).put("codesReady", codes())
			.put("connected", api.signedIn())
			.put("recoveryPending", api.state().has("pending_recovery_key"));
	}

	/**
	 * Transport failures keep their own code; any other exception, such as a missing JSON key, is
	 * reported as ACCOUNT_UNAVAILABLE.
	 */
	private void failure(String id, Exception error)
	{
		activity.accountReply(id, null, error instanceof FamilyTransport.Failure
				? ((FamilyTransport.Failure) error).code : "ACCOUNT_UNAVAILABLE");
	}

	/**
	 * Bumping generation makes any join, recover or delete dialog that is still open fail when it
	 * is submitted.
	 */
	private void clearLink()
	{
		generation++;
		pollSecret = null;
		linkUntil = lastPoll = 0;
		issuing = false;
	}

	private void cancelLink() throws Exception
	{
		// issuing is read before clearLink resets it. Local state is cleared before the remote
		// cancel, so it stays cleared even if that call throws.
		boolean active = issuing;
		clearLink();
		if (active && api.signedIn()) api.call("POST", "/v1/family/cancel", new JSONObject(), true);
	}

	/**
	 * With no stored key it answers with status at once. Otherwise the key is removed only after
	 * secrets.recovery runs its completion callback, so until then status keeps reporting
	 * recoveryPending. A refused adult gate leaves the key stored.
	 */
	private void showRecovery(final String id, JSONObject labels) throws Exception
	{
		final String key = api.state().optString("pending_recovery_key");
		if (key.isEmpty())
		{
			activity.accountReply(id, status(), null);
			return;
		}
		activity.runOnUiThread(() -> activity.requireAdult(() -> secrets.recovery(labels, key, () -> api.worker.execute(() ->
		{
			try
			{
				api.state().remove("pending_recovery_key");
				api.save();
				activity.accountReply(id, status(), null);
			}
			catch (Exception error) { failure(id, error); }
		})), () -> activity.accountReply(id, null, "ADULT_GATE_REQUIRED")));
	}

	private void acceptFamily(JSONObject response) throws Exception
	{
		final String recovery = response.optString("recovery_key");
		// The key is checked before the session is touched, so a malformed response leaves the
		// current session in place.
		if (!recovery.matches("[A-Za-z0-9_-]{43}")) throw new FamilyTransport.Failure("INVALID_API_RESPONSE", 502);
		api.clearSession();
		api.state().put("pending_recovery_key", recovery);
		api.accept(response.getJSONObject("session"));
		api.loadAccount();
	}

	/**
	 * Builds a comparison string that ignores key order and per-attempt fields. For example,
	 * {"to":"x","amount":5,"labels":{}} and {"amount":5,"operation_key":"k","to":"x"} both become
	 * "{amount=5, to=x}".
	 */
	private String canonical(JSONObject source) throws Exception
	{
		TreeMap<String, String> values = new TreeMap<>();
		Iterator<String> keys = source.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			if (!key.equals("operation_key") && !key.equals("recovery_key") && !key.equals("labels")
					&& !key.equals("permit"))
				values.put(key, source.get(key).toString());
		}
		return values.toString();
	}

	/**
	 * Only one commerce operation can be pending at a time. A request that differs from the stored
	 * one in operation or canonical data fails with 409. A matching request gets a copy of the
	 * stored data, so the same operation_key reaches the server again.
	 */
	private JSONObject intent(String operation, JSONObject source) throws Exception
	{
		JSONObject pending = api.state().optJSONObject("pending_operation");
		if (pending != null)
		{
			JSONObject data = pending.getJSONObject("data");
			if (!operation.equals(pending.optString("operation")) || !canonical(data).equals(canonical(source)))
				throw new FamilyTransport.Failure("PENDING_OPERATION", 409);
			// A retry reuses the stored operation, including its operation key.
			return new JSONObject(data.toString());
		}
		// A new operation loses its per-attempt fields and gets a 32-hex-digit key. It is saved
		// before any server call, so a failure at any later point can be retried under the same
		// key.
		JSONObject data = new JSONObject(source.toString());
		data.remove("labels");
		data.remove("recovery_key");
		data.remove("permit");
		data.put("operation_key", UUID.randomUUID().toString().replace("-", ""));
		api.state().put("pending_operation", new JSONObject().put("operation", operation).put("data", data));
		api.save();
		return new JSONObject(data.toString());
	}

	private void commerceWrite(final String id, final String operation, JSONObject source) throws Exception
	{
		// Checkout is refused before any dialog opens when local commerce is switched off.
		if ("checkout".equals(operation) && !activity.commerceAllowed())
			throw new FamilyTransport.Failure("WEB_CHECKOUT_NOT_ENABLED", 503);
		final JSONObject labels = new JSONObject().put("title", "Autorizar operaci\u00f3n familiar")
			.put("body", "Introduce tu clave de recuperaci\u00f3n. Nunca la pediremos en una p\u00e1gina de pago.")
			.put("continue", "Continuar").put("cancel", "Cancelar");
		activity.runOnUiThread(() -> activity.requireAdult(() -> secrets.input(labels, true,
			(recovery) -> api.worker.execute(() -> {
				try
				{
					// The intent is recorded only after a recovery key has been entered, so
					// cancelling a dialog stores no new pending operation. The key is added to the
					// returned copy only and so is never saved.
					JSONObject data = intent(operation, source);
					data.put("recovery_key", recovery);
					JSONObject result;
					// Checkout opens the URL the server returns. Every other operation first asks
					// for a permit with the recovery key, then makes the wallet call with the
					// permit in place of the key.
					if ("checkout".equals(operation))
					{
						result = api.call("POST", "/v1/web/checkout", data, true);
						if (result.has("url")) activity.openCommerceURL(result.getString("url"));
					}
					else
					{
						// Anything but transfer or redeem is treated as shop, and redeem asks for
						// a gift permit. For example, redeem calls /v1/wallet/gift-permit and then
						// /v1/wallet/redeem.
						String kind = "transfer".equals(operation) ? "transfer"
							: "redeem".equals(operation) ? "redeem" : "shop";
						String purpose = "redeem".equals(kind) ? "gift" : kind;
						JSONObject permit = api.call("POST", "/v1/wallet/" + purpose + "-permit", data, true);
						data.remove("recovery_key");
						data.put("permit", permit.getString("permit"));
						result = api.call("POST", "/v1/wallet/" + kind, data, true);
					}
					// The pending operation is cleared only after the final call succeeds. On any
					// failure it stays, so retryPending can resend it.
					api.state().remove("pending_operation");
					api.save();
					activity.accountReply(id, result, null);
				}
				catch (Exception error) { failure(id, error); }
			}), () -> activity.accountReply(id, null, "CANCELLED"))
		, () -> activity.accountReply(id, null, "ADULT_GATE_REQUIRED")));
	}

	/**
	 * Fetches the server snapshot and reloads the account, then adds the profile links of the
	 * current account only. For example, with tag "ab", the links
	 * {"ab:p1":{"id":"f0"},"cd:p2":{...}} become {"p1":"f0"}. The result is cached as
	 * wallet_snapshot for resume.
	 */
	private JSONObject walletSync() throws Exception
	{
		JSONObject snapshot = api.call("GET", "/v1/wallet/sync", null, true);
		api.loadAccount();
		JSONObject links = api.state().optJSONObject("profile_links");
		JSONObject visible = new JSONObject();
		// Profile links are keyed by account tag; only this account's links are returned.
		String prefix = api.accountTag() + ":";
		if (links != null) for (Iterator<String> keys = links.keys(); keys.hasNext();)
		{
			String key = keys.next();
			if (key.startsWith(prefix))
				visible.put(key.substring(prefix.length()), links.getJSONObject(key).getString("id"));
		}
		snapshot.put("family_tag", api.accountTag()).put("profile_links", visible);
		api.state().put("wallet_snapshot", snapshot);
		api.save();
		return snapshot;
	}

	@Override
	public void request(final String id, final String action, final String json)
	{
		// A malformed id, a null body or a body over 4096 characters is dropped with no reply at
		// all. For example, "account-12" passes but "account-" and "account-1234567890" do not.
		if (id == null || !id.matches("account-[0-9]{1,9}") || json == null || json.length() > 4096) return;
		// All actions run on the worker, and every exception ends in failure(id, ...), so each
		// accepted request gets exactly one reply.
		api.worker.execute(() ->
		{
			try
			{
				JSONObject request = new JSONObject(json);
				JSONObject labels = request.optJSONObject("labels");
				if (labels == null) labels = new JSONObject();
				if ("status".equals(action))
				{
					activity.accountReply(id, status(), null);
					return;
				}
				if ("cancelLink".equals(action))
				{
					cancelLink();
					activity.runOnUiThread(secrets::close);
					activity.accountReply(id, new JSONObject().put("ok", true), null);
					return;
				}
				if ("logout".equals(action))
				{
					// Logout is refused with 409 while pending_operation exists; once it is
					// allowed, neither a failed remote cancel nor a failed logout can stop the
					// reply.
					if (api.state().has("pending_operation"))
						throw new FamilyTransport.Failure("PENDING_OPERATION", 409);
					// Logout must clear local linking, never be blocked by a remote cancellation failure.
					try { cancelLink(); } catch (Exception ignored) {}
					try { api.logout(); } catch (Exception ignored) {}
					activity.runOnUiThread(secrets::close);
					activity.accountReply(id, status(), null);
					return;
				}
				if ("sync".equals(action))
				{
					activity.accountReply(id, walletSync(), null);
					return;
				}
				// The commerce actions are handled before the codes() check below, so they do not
				// depend on it.
				if ("pending".equals(action) || "transfer".equals(action) || "redeem".equals(action)
						|| "shop".equals(action) || "checkout".equals(action) || "retryPending".equals(action))
				{
					if ("pending".equals(action))
					{
						activity.accountReply(id, api.call("GET", "/v1/family/pending", null, true), null);
						return;
					}
					if ("retryPending".equals(action))
					{
						// The stored data goes back through intent, where it matches itself and
						// keeps its operation key.
						JSONObject data = api.state().optJSONObject("pending_operation");
						if (data == null) throw new FamilyTransport.Failure("NO_PENDING_OPERATION", 409);
						final String operation = data.getString("operation");
						if (!Arrays.asList("transfer", "redeem", "shop", "checkout").contains(operation))
							throw new FamilyTransport.Failure("INVALID_OPERATION", 400);
						// Recovery Key is intentionally never cached; the user confirms the same operation again.
						commerceWrite(id, operation, data.getJSONObject("data"));
						return;
					}
					commerceWrite(id, action, request);
					return;
				}
				// Every action below this line needs codes() to be true; otherwise it fails with
				// FAMILY_NOT_ENABLED.
				if (!codes()) throw new FamilyTransport.Failure("FAMILY_NOT_ENABLED", 503);

				if ("showRecovery".equals(action))
				{
					showRecovery(id, labels);
					return;
				}
				if ("createFamily".equals(action))
				{
					// A family can be created only on a signed-out device.
					if (api.signedIn()) throw new FamilyTransport.Failure("ALREADY_LINKED", 409);
					JSONObject response = api.call("POST", "/v1/family/create", new JSONObject(), false);
					acceptFamily(response);
					showRecovery(id, labels);
					return;
				}
				if ("joinFamily".equals(action) || "recoverFamily".equals(action)
						|| "deleteFamily".equals(action))
				{
					// Join and recover need a signed-out device; delete is allowed either way and
					// sends an authenticated request.
					if (!"deleteFamily".equals(action) && api.signedIn())
						throw new FamilyTransport.Failure("ALREADY_LINKED", 409);
					// The ticket is taken before the dialog opens, so any clearLink on the worker
					// before submission makes the callback fail.
					final int ticket = ++generation;
					final JSONObject dialog = labels;
					activity.runOnUiThread(() -> activity.requireAdult(() ->
						secrets.input(dialog, !"joinFamily".equals(action),
						(value) -> api.worker.execute(() -> {
							try
							{
								if (ticket != generation) throw new FamilyTransport.Failure("LINK_CANCELLED", 409);
								if ("joinFamily".equals(action))
								{
									// Spaces and dashes are removed and the code is upper-cased.
									// For example, "abcd-ef23" becomes "ABCDEF23", which passes
									// because the alphabet leaves out I, O, 0 and 1.
									String code = value.replace(" ", "").replace("-", "")
										.toUpperCase(Locale.ROOT);
									if (!code.matches("[A-HJ-NP-Z2-9]{8}"))
										throw new FamilyTransport.Failure("INVALID_FAMILY_CODE", 400);
									JSONObject response = api.call("POST", "/v1/family/request",
										new JSONObject().put("code", code), false);
									pollSecret = response.getString("poll_secret");
									if (!pollSecret.matches("[A-Za-z0-9_-]{43}"))
										throw new FamilyTransport.Failure("INVALID_API_RESPONSE", 502);
									// The link lasts the server's expires_in, capped at 300
									// seconds. For example, 600 gives now plus 300000 ms and 120
									// gives now plus 120000 ms.
									linkUntil = System.currentTimeMillis()
										+ Math.min(300, response.getInt("expires_in")) * 1000L;
									lastPoll = 0;
									activity.accountReply(id, new JSONObject()
										.put("comparison", response.getString("comparison"))
										.put("expires_in", response.getInt("expires_in")), null);
								}
								else
								{
									// Recover and delete take a recovery key in the same
									// 43-character format that acceptFamily checks.
									if (!value.matches("[A-Za-z0-9_-]{43}"))
										throw new FamilyTransport.Failure("INVALID_SECRET", 400);
									JSONObject body = new JSONObject().put("recovery_key", value);
									if ("recoverFamily".equals(action))
									{
										acceptFamily(api.call("POST", "/v1/family/recover", body, false));
										showRecovery(id, dialog);
									}
									else
									{
										// After the server deletes the account, local profile
										// links, the session and link state are all dropped.
										api.call("DELETE", "/v1/family/account",
											body.put("confirm", true), true);
										api.forgetAccountLinks();
										api.clearSession();
										clearLink();
										activity.accountReply(id, status(), null);
									}
								}
							}
							catch (Exception error) { failure(id, error); }
						}), () -> activity.accountReply(id, null, "LINK_CANCELLED")),
						() -> activity.accountReply(id, null, "ADULT_GATE_REQUIRED")));
					return;
				}
				if ("inviteFamily".equals(action))
				{
					// Any earlier link is cancelled first, so this device has at most one active
					// invitation.
					cancelLink();
					JSONObject response = api.call("POST", "/v1/family/invite", new JSONObject(), true);
					issuing = true;
					lastPoll = 0;
					linkUntil = System.currentTimeMillis() + Math.min(300, response.getInt("expires_in")) * 1000L;
					activity.accountReply(id, response, null);
					return;
				}
				if ("pollFamily".equals(action))
				{
					// An expired link, or one that never started (linkUntil 0), clears state and
					// fails.
					if (System.currentTimeMillis() >= linkUntil)
					{
						clearLink();
						throw new FamilyTransport.Failure("FAMILY_LINK_UNAVAILABLE", 401);
					}
					// Polls less than 10 seconds apart are refused. lastPoll is updated only after
					// this check, so the first poll (lastPoll 0) always passes.
					if (System.currentTimeMillis() - lastPoll < 10000)
						throw new FamilyTransport.Failure("RATE_LIMIT", 429);
					lastPoll = System.currentTimeMillis();
					// The inviting device lists pending join requests; the joining device claims
					// with its poll secret.
					if (issuing)
					{
						activity.accountReply(id, api.call("GET", "/v1/family/pending", null, true), null);
						return;
					}
					if (pollSecret == null)
						throw new FamilyTransport.Failure("FAMILY_LINK_UNAVAILABLE", 401);
					JSONObject response;
					try
					{
						response = api.call("POST", "/v1/family/claim",
							new JSONObject().put("poll_secret", pollSecret), false);
					}
					catch (Exception error)
					{
						// A failed claim ends the local link before the error is reported.
						clearLink();
						throw error;
					}
					// On linked, the new session is accepted, the link is cleared and the account
					// is reloaded; any other status just reports waiting.
					if ("linked".equals(response.optString("status")))
					{
						api.accept(response.getJSONObject("session"));
						clearLink();
						api.loadAccount();
						activity.accountReply(id, status().put("linked", true), null);
					}
					else activity.accountReply(id, new JSONObject().put("waiting", true), null);
					return;
				}
				if ("approveFamily".equals(action))
				{
					JSONObject response = api.call("POST", "/v1/family/approve",
						new JSONObject().put("request_id", request.getString("request_id"))
							.put("comparison", request.getString("comparison"))
							.put("confirm", request.optBoolean("confirm")), true);
					// Link state is cleared only after the server accepts the approval.
					clearLink();
					activity.accountReply(id, response, null);
					return;
				}
				if ("devices".equals(action))
				{
					activity.accountReply(id, api.call("GET", "/v1/family/devices", null, true), null);
					return;
				}
				if ("revokeDevice".equals(action))
				{
					JSONObject response = api.call("POST", "/v1/family/revoke",
						new JSONObject().put("device_id", request.getString("device_id")), true);
					activity.accountReply(id, response, null);
					return;
				}
				if ("profiles".equals(action))
				{
					JSONObject response = api.call("GET", "/v1/account", null, true);
					activity.accountReply(id, new JSONObject()
						.put("profiles", response.getJSONArray("profiles")), null);
					return;
				}
				if ("adoptProfile".equals(action))
				{
					// adoptProfile links a local profile id to a server profile that must exist on
					// the account, storing that profile's current revision. If several server
					// entries match, the last one wins.
					String local = request.getString("local_id"), profile = request.getString("profile_id");
					if (!local.matches("[a-zA-Z0-9_-]{1,40}") || !profile.matches("[a-f0-9]{32}"))
						throw new FamilyTransport.Failure("INVALID_PROFILE", 400);
					JSONArray profiles = api.call("GET", "/v1/account", null, true).getJSONArray("profiles");
					JSONObject source = null;
					for (int i = 0; i < profiles.length(); i++)
						if (profile.equals(profiles.getJSONObject(i).optString("id")))
							source = profiles.getJSONObject(i);
					if (source == null) throw new FamilyTransport.Failure("INVALID_PROFILE", 400);
					JSONObject links = api.state().optJSONObject("profile_links");
					if (links == null) links = new JSONObject();
					links.put(api.accountTag() + ":" + local, new JSONObject().put("id", profile)
						.put("revision", source.getInt("revision")));
					api.state().put("profile_links", links);
					api.save();
					activity.accountReply(id, new JSONObject().put("ok", true), null);
					return;
				}
				// Any action name not matched above ends here with INVALID_OPERATION.
				if (!"saveProfile".equals(action))
					throw new FamilyTransport.Failure("INVALID_OPERATION", 400);
				String local = request.getString("local_id"), nick = request.getString("nickname");
				if (!local.matches("[a-zA-Z0-9_-]{1,40}") || nick.isEmpty() || nick.length() > 40)
					throw new FamilyTransport.Failure("INVALID_PROFILE", 400);
				JSONObject links = api.state().optJSONObject("profile_links");
				if (links == null) links = new JSONObject();
				String key = api.accountTag() + ":" + local;
				JSONObject link = links.optJSONObject(key);
				// A local profile with no link yet gets a new 32-hex-digit id.
				if (link == null)
					link = new JSONObject().put("id", UUID.randomUUID().toString().replace("-", ""));
				// An id already on the server takes the server's revision; a new id has none, so
				// the upload is sent without a revision.
				JSONArray existing = api.call("GET", "/v1/account", null, true).getJSONArray("profiles");
				for (int i = 0; i < existing.length(); i++)
				{
					JSONObject profile = existing.getJSONObject(i);
					if (link.getString("id").equals(profile.getString("id")))
						link.put("revision", profile.getInt("revision"));
				}
				// Persist only the profile id and revision, never the nickname.
				links.put(key, link);
				// The link is saved before the upload, so if the upload fails a retry reuses the
				// same generated id.
				api.state().put("profile_links", links);
				api.save();
				JSONObject body = new JSONObject().put("id", link.getString("id")).put("nickname", nick);
				if (link.has("revision")) body.put("revision", link.getInt("revision"));
				JSONObject response = api.call("POST", "/v1/profiles", body, true);
				// The revision returned by the server is stored, so the next save sends it.
				link.put("revision", response.getInt("revision"));
				links.put(key, link);
				api.state().put("profile_links", links);
				api.save();
				activity.accountReply(id, response, null);
			}
			catch (Exception error)
			{
				failure(id, error);
			}
		});
	}

	/**
	 * A signed-in device verifies with authentication and retries once without it only on
	 * ACCOUNT_BINDING_REQUIRED; other failures propagate. The verdict comes from
	 * VerifiedReceipt.accepts and is delivered on the UI thread.
	 */
	void verify(String purchaseToken, String product, PurchaseGate.Completion completion)
	{
		api.worker.execute(() ->
		{
			try
			{
				JSONObject body = new JSONObject()
					.put("purchase_token", purchaseToken).put("product", product);
				JSONObject response;
				if (api.signedIn())
				{
					try { response = api.call("POST", "/v1/purchases/verify", body, true); }
					catch (FamilyTransport.Failure failure)
					{
						if (!"ACCOUNT_BINDING_REQUIRED".equals(failure.code)) throw failure;
						response = api.call("POST", "/v1/purchases/verify", body, false);
					}
				}
				else response = api.call("POST", "/v1/purchases/verify", body, false);
				boolean verified = VerifiedReceipt.accepts(product, response.optString("product"),
					response.optBoolean("verified"), response.optBoolean("owned"),
					response.optString("state"));
				activity.runOnUiThread(() -> completion.done(verified, null));
			}
			catch (Exception error)
			{
				// Non-transport exceptions are reported as API_UNAVAILABLE.
				FamilyTransport.Failure failure = error instanceof FamilyTransport.Failure
					? (FamilyTransport.Failure) error : null;
				String code = failure != null ? failure.code : "API_UNAVAILABLE";
				// Only a transport failure that marks the receipt as unavailable is reported without a code.
				final boolean retryable = failure != null
					&& VerifiedReceipt.unavailableReceipt(code, failure.status);
				activity.runOnUiThread(() -> completion.done(false, retryable ? null : code));
			}
		});
	}

	/**
	 * The product must be listed in health while both ready and purchase_verification are true.
	 * Every failure, including PRODUCT_UNAVAILABLE, reaches the caller as API_NOT_READY.
	 */
	void billingContext(String product, BillingContext context)
	{
		api.worker.execute(() -> {
			try
			{
				if (!api.enabled()) throw new FamilyTransport.Failure("API_NOT_READY", 503);
				JSONObject health = api.call("GET", "/v1/health", null, false);
				boolean ready = health.optBoolean("ready") && health.optBoolean("purchase_verification");
				JSONArray products = health.optJSONArray("products");
				boolean offers = false;
				if (products != null) for (int i = 0; i < products.length(); i++)
					if (product.equals(products.optString(i))) offers = true;
				if (!ready || !offers)
					throw new FamilyTransport.Failure("PRODUCT_UNAVAILABLE", 503);
				// The account is reloaded first so the returned tag is current.
				if (api.signedIn()) api.loadAccount();
				final String tag = api.signedIn() ? api.accountTag() : null;
				activity.runOnUiThread(() -> context.result(tag, null));
			}
			catch (Exception error)
			{
				activity.runOnUiThread(() -> context.result(null, "API_NOT_READY"));
			}
		});
	}

	/**
	 * A signed-out device gets an empty set with no error. Incomplete or non-authoritative pages
	 * only move the cursor, and the first complete authoritative page gives the result. An invalid
	 * product, or 100 pages without one, ends with a null set and API_UNAVAILABLE.
	 */
	void restoreFamily(BiConsumer<Set<String>, String> callback)
	{
		api.worker.execute(() -> {
			try
			{
				Set<String> owned = new TreeSet<>();
				if (!api.signedIn())
				{
					activity.runOnUiThread(() -> callback.accept(owned, null));
					return;
				}
				String cursor = "";
				for (int page = 0; page < 100; page++)
				{
					JSONObject response = api.call("POST", "/v1/purchases/restore",
						new JSONObject().put("cursor", cursor), true);
					if (!response.optBoolean("complete") || !response.optBoolean("authoritative"))
					{
						cursor = response.getString("next_cursor");
						continue;
					}
					JSONArray products = response.getJSONArray("products");
					for (int i = 0; i < products.length(); i++)
					{
						String product = products.getString(i);
						if (!BillingOwnership.valid(product)) throw new Exception("INVALID_PRODUCT");
						owned.add(product);
					}
					activity.runOnUiThread(() -> callback.accept(owned, null));
					return;
				}
				throw new Exception("RESTORE_INCOMPLETE");
			}
			catch (Exception error)
			{
				activity.runOnUiThread(() -> callback.accept(null, "API_UNAVAILABLE"));
			}
		});
	}

	@Override
	public void cancelLinking()
	{
		// The dialog closes on the UI thread while the cancel runs on the worker; local link state
		// is cleared even if the remote cancel throws.
		activity.runOnUiThread(secrets::close);
		api.worker.execute(() -> {
			try { cancelLink(); } catch (Exception error) { clearLink(); }
		});
	}

	@Override
	public void resume()
	{
		// After api.resume, a signed-out device gets a session_revoked marker and a signed-in one
		// gets its cached snapshot, if any. Errors are ignored.
		api.resume();
		api.worker.execute(() ->
		{
			try
			{
				if (!api.signedIn())
				{
					activity.walletCache(new JSONObject().put("session_revoked", true));
					return;
				}
				JSONObject cached = api.state().optJSONObject("wallet_snapshot");
				if (cached != null) activity.walletCache(cached);
			}
			catch (Exception ignored) {}
		});
	}

	@Override
	public void close()
	{
		// The dialog is closed on the UI thread, while api.close runs on the calling thread.
		activity.runOnUiThread(secrets::close);
		api.close();
	}
}
