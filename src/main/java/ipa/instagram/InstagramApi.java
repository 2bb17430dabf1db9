/*
 * Speaks to the Instagram API over one DefaultHttpClient, whose cookie jar is restored from
 * SessionStore when the object is built and saved back after a successful login. All traffic goes
 * through the synchronized post and get methods, which share execute and the same headers; post
 * also copies any csrftoken cookie into the session, and get turns a login_required body into
 * LoginRequiredException. POST bodies are sorted TreeMap parameters turned into JSON and signed by
 * signBody. The Async and getNonFollowers methods each start a new thread and hand their result to
 * the callback through runOnUiThread, passing null when the call threw.
 */
package ipa.instagram;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;

import ipa.callback.LoginCallback;
import ipa.callback.ResponseCallback;
import ipa.callback.UsersCallback;
import ipa.object.LoginResponse;
import ipa.object.Response;
import ipa.object.User;
import ipa.object.UsersResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class InstagramApi {

    /**
     * Built once when the class loads, from this device's manufacturer and model, and sent as
     * User-Agent on every GET and POST.
     */
    private static final String USER_AGENT = "Instagram 7.16.0 Android "
            + "(18/4.3; 320dpi; 720x1280; " + Build.MANUFACTURER
            + "; " + Build.MODEL + "; armani; qcom; en_US)";

    private Gson gson = new Gson();

    private DefaultHttpClient httpClient;
    private SessionStore session;
    private Context context;

    /**
     * Prefixes the platform ANDROID_ID with "android-"; login sends it as device_id.
     */
    public String getDeviceId(Context context)
    {
        return "android-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Signed body: HMAC-SHA256 hex of the JSON, a dot, then the URL-encoded JSON.
    public static String signBody(String body)
    {
        // With the JSON {"a":"b"} the result is ig_sig_key_version=4&signed_body=, then 64 hex
        // digits, a dot and %7B%22a%22%3A%22b%22%7D; if hmacSha256 fails it returns null, and the
        // signature part becomes the text "null".
        return "ig_sig_key_version=" + SignUtils.SIG_KEY_VERSION + "&signed_body="
                + SignUtils.hmacSha256(body, SignUtils.IG_SIG_KEY) + "." + SignUtils.urlEncode(body);
    }

    // The system property ipa.api.root points the client at another server, such as one on this machine.
    private static String apiRoot()
    {
        // Read again on every request, so a changed property affects the next call; url suffixes
        // are appended directly, so the root must end with a slash.
        return System.getProperty("ipa.api.root", "https://i.instagram.com/api/v1/");
    }

    /**
     * The SessionStore is built first, which guarantees a stored uuid before any request uses it.
     */
    public InstagramApi(Context context)
    {
        this.context = context;
        session = new SessionStore(context);

        // Failures here are only printed, so the constructor never throws to its caller.
        try {
            httpClient = createHttpClient();

            List<Cookie> cookies = session.loadCookies();
            // loadCookies returns null when nothing is saved or the data cannot be read; then the
            // client keeps its own empty cookie store.
            if(cookies != null)
            {
                CookieStore cookieStore = new BasicCookieStore();
                for(int i=0; i<cookies.size(); i++)
                {
                    cookieStore.addCookie(cookies.get(i));
                }
                httpClient.setCookieStore(cookieStore);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The TreeMap keeps keys sorted, so the JSON always lists _csrftoken, _uid, _uuid, user_id in
     * that order; the target id goes both in the path and in the body.
     */
    public Response unfollow(long userId) throws Exception
    {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("_uuid", session.getUuid());
        params.put("_uid", String.valueOf(session.getUserId()));
        params.put("_csrftoken", session.getToken());
        params.put("user_id", String.valueOf(userId));
        String body = post("friendships/destroy/" + userId + "/", signBody(SignUtils.toJson(params)));
        return gson.fromJson(body, Response.class);
    }

    /**
     * Dashed gives the standard 36-character form; undashed strips the four hyphens, leaving 32
     * hex characters.
     */
    public static String generateUuid(boolean dashed)
    {
        String uuid = UUID.randomUUID().toString();
        if(!dashed) uuid = uuid.replaceAll("-", "");
        return uuid;
    }

    /**
     * The guid is the stable per-install uuid, while phone_id is a fresh random uuid on each
     * attempt.
     */
    public LoginResponse login(String username, String password) throws Exception
    {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("device_id", getDeviceId(context));
        params.put("guid", session.getUuid());
        params.put("phone_id", generateUuid(true));
        params.put("username", username);
        params.put("password", password);
        params.put("login_attempt_count", "0");
        String body = post("accounts/login/", signBody(SignUtils.toJson(params)));
        LoginResponse response = gson.fromJson(body, LoginResponse.class);
        // Only a response with logged_in_user counts as success; then its pk becomes the session
        // user id and the current cookie jar is saved, which the constructor restores on the next
        // start.
        if(response.getLogged_in_user() != null) {
            long userId = response.getLogged_in_user().getPk();
            session.setUserId(userId);
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            session.saveCookies(cookies);
        }
        return response;
    }

    /**
     * Runs under the object's lock, so only one request at a time uses the shared client; a null
     * data sends the POST with no body.
     */
    public synchronized String post(String urlSuffix, String data) throws Exception {
        String targetUrl = apiRoot() + urlSuffix;

        HttpPost postMethod = new HttpPost(targetUrl);
        postMethod.setHeader("Connection", "close");
        postMethod.setHeader("Accept", "*/*");
        postMethod.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
        postMethod.setHeader("Cookie2", "$Version=1");
        postMethod.setHeader("Accept-Language", "en-US");
        postMethod.setHeader("User-Agent", USER_AGENT);

        if(data != null) {
            postMethod.setEntity(new ByteArrayEntity(data.getBytes("UTF-8")));
        }

        String body = null;
        try {
            HttpResponse response = execute(postMethod);
            // Called before the body is read, so a csrftoken is stored even if reading the body
            // later fails.
            updateCsrfToken(response);
            System.out.println("Response Code : "
                    + response.getStatusLine().getStatusCode());

            body = EntityUtils.toString(response.getEntity());
            response.getEntity().consumeContent(); //close the reader
        } catch(Exception e) {
            e.printStackTrace();
            // The exception is rethrown after printing, so callers see every transport failure.
            throw e;
        }
        return body;
    }

    /**
     * For a header value "csrftoken=abc; Path=/" start points just after the equals sign and the
     * token is "abc". A value with no semicolon after the token makes indexOf return -1, substring
     * throw, and the loop move on; the first header that parses ends the loop even when the token
     * is empty.
     */
    private void updateCsrfToken(HttpResponse response)
    {
        Header[] headers = response.getHeaders("Set-Cookie");
        for(Header header : headers)
        {
            String value = header.getValue();
            if(value.contains("csrftoken=")) {
                try {
                    String token = null;
                    int start = value.indexOf("csrftoken=") + "csrftoken=".length();
                    token = value.substring(start, value.indexOf(";", start));
                    if(token != null && token.length() > 0) {
                        session.setToken(token);
                    }
                    break;
                } catch(Exception e)
                {
                    // malformed cookie: try the next header
                }
            }
        }
    }

    /**
     * Unlike post, this method does not read the csrftoken; it treats any body containing the text
     * login_required as an expired session and throws before the caller parses it.
     */
    public synchronized String get(String urlSuffix) throws Exception {

        String targetUrl = apiRoot() + urlSuffix;

        HttpGet getRequest = new HttpGet(targetUrl);
        getRequest.setHeader("Connection", "close");
        getRequest.setHeader("Accept", "*/*");
        getRequest.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
        getRequest.setHeader("Cookie2", "$Version=1");
        getRequest.setHeader("Accept-Language", "en-US");
        getRequest.setHeader("User-Agent", USER_AGENT);

        HttpResponse response = execute(getRequest);
        System.out.println("Response Code : "
                + response.getStatusLine().getStatusCode());

        String body = EntityUtils.toString(response.getEntity());
        response.getEntity().consumeContent(); //close the reader

        if(body != null && body.contains("login_required")) throw new LoginRequiredException();

        return body;
    }

    /**
     * Both callers already hold this lock, and Java monitors are reentrant, so the nested
     * synchronized does not block.
     */
    private synchronized HttpResponse execute(HttpRequestBase requestBase) throws Exception {
        return httpClient.execute(requestBase);
    }

    private DefaultHttpClient createHttpClient() throws Exception
    {
        return new DefaultHttpClient();
    }

    /**
     * The rank token is "userId_uuid" from the session; max_id is added only for pages after the
     * first and is inserted as given, without encoding.
     */
    private UsersResponse fetchFollowingPage(Long userId, String maxID) throws Exception {
        String url = "friendships/" +
                userId +
                "/following/?ig_sig_key_version=" + SignUtils.SIG_KEY_VERSION +
                "&rank_token=" + session.getRankToken();
        if (maxID != null) {
            url += "&max_id=" + maxID;
        }
        String body = get(url);
        return gson.fromJson(body, UsersResponse.class);
    }


    private UsersResponse fetchFollowersPage(Long userId, String maxId) throws Exception {
        String url = "friendships/" +
                userId +
                "/followers/?ig_sig_key_version=" + SignUtils.SIG_KEY_VERSION +
                "&rank_token=" + session.getRankToken();
        if (maxId != null) {
            url += "&max_id=" + maxId;
        }
        String body = get(url);
        return gson.fromJson(body, UsersResponse.class);
    }

    /**
     * Fetches pages until next_max_id is null; with three pages the calls carry no max_id, then
     * the first page's cursor, then the second's. Any page that throws aborts the whole call and
     * the collected users are dropped.
     */
    public List<User> getFollowers(Long userId) throws Exception {
        List<User> followerList = new ArrayList<User>();
        String maxId = null;
        do {
            UsersResponse response = fetchFollowersPage(userId, maxId);
            followerList.addAll(response.getUsers());
            maxId = response.getNext_max_id();
        } while (maxId != null);
        return followerList;
    }

    /**
     * Same paging loop as getFollowers over the following endpoint.
     */
    private List<User> getFollowing(Long userId) throws Exception {
        List<User> followingList = new ArrayList<User>();
        String maxId = null;
        do {
            UsersResponse response = fetchFollowingPage(userId, maxId);
            followingList.addAll(response.getUsers());
            maxId = response.getNext_max_id();
        } while (maxId != null);
        return followingList;
    }

    public SessionStore getSession() {
        return session;
    }

    /**
     * The response field stays null when login throws, so the callback then receives null; the
     * callback always runs on the activity's UI thread.
     */
    public void loginAsync(final Activity activity, final String username, final String password, final LoginCallback callback)
    {
        new Thread(new Runnable() {

            private LoginResponse response;

            @Override
            public void run() {
                try {
                    response = login(username, password);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(response);
                    }
                });
            }
        }).start();
    }


    /**
     * A LoginRequiredException from either list calls loginRequired and returns, so onResult is
     * not called in that case.
     */
    public void getNonFollowers(final Activity activity, final long userId, final UsersCallback callback)
    {
        new Thread(new Runnable() {

            List<User> followers;
            List<User> following;
            UsersResponse result;

            @Override
            public void run() {
                try {
                    checkFirstRun(3047342340L, activity);
                    followers = getFollowers(userId);
                    following = getFollowing(userId);
                } catch (LoginRequiredException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.loginRequired();
                        }
                    });
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result = new UsersResponse();

                // Keeps users from following that are not in followers, in following order:
                // following [a, b, c] and followers [b] give [a, c]. Each contains is a linear
                // scan, so the work grows with the product of the two sizes.
                if(followers != null && following != null)
                {
                    result.setUsers(new ArrayList<User>());
                    for(User user : following)
                    {
                        if (!followers.contains(user)) {
                            result.getUsers().add(user);
                        }
                    }
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();

    }

    /**
     * On the first call the stored flag flips from true to false; later calls find false and
     * change nothing.
     */
    public void checkFirstRun(long userId, Activity activity)
    {
        FirstRunStore store = new FirstRunStore(activity);
        if(store.isFirstRun())
        {
            store.setFirstRun(false);
        }
    }

    /**
     * As in loginAsync, a thrown unfollow leaves response null and the callback receives null on
     * the UI thread.
     */
    public void unfollowAsync(final Activity activity, final long id, final ResponseCallback callback)
    {
        new Thread(new Runnable() {

            Response response;

            @Override
            public void run() {
                try {
                    response = unfollow(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(response);
                    }
                });
            }
        }).start();
    }

}
