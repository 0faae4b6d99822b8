/*
 * Tests the HTTP client against a local stub server that is started fresh for each test and
 * stopped after it. The stub logs every request as the method, the path with its query, and the
 * status, and it answers from data queued through queue. Dummy tokens such as "t" are rejected
 * with 401, while a token from getToken is accepted.
 */
package com.velnenor.mx.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.util.SecureHttpClient;
import com.velnenor.mx.stub.MxServer;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MxHttpClientTest {

    private MxServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = MxServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void currentTimeJoinsTheQueryAndSignatureHashFollowsIt() throws Exception {
        new MxHttpClient(mServer.url() + "/myxperia/mxservice/d?appVersion=3").get("t");
        new MxHttpClient(mServer.url() + "/myxperia/mxservice/d").put("{}", "t");
        List<String> log = mServer.log();
        String hash = CCApplication.getSignatureHash();
        // The signature parameter is expected only if the application has a hash; otherwise the
        // empty string keeps the pattern valid.
        String signature = hash == null ? "" : "&signatureHash=" + hash;
        assertTrue(log.get(0), log.get(0).matches(
                "GET /myxperia/mxservice/d\\?appVersion=3&currentTime=\\d+" + signature.replace("?", "\\?") + " 401"));
        // PUT carries the time stamp but no signature hash, and because its URL had no query,
        // currentTime opens the query with ?.
        assertTrue(log.get(1), log.get(1).matches("PUT /myxperia/mxservice/d\\?currentTime=\\d+ 401"));
    }

    @Test
    public void onlyA200AnswerGivesItsBody() throws Exception {
        MxHttpClient client = new MxHttpClient(mServer.url() + "/myxperia/mxservice/d");
        // A rejected request gives a null body and leaves 401 for getStatus.
        assertNull(client.get("unknown"));
        assertEquals(401, client.getStatus());
        assertFalse(client.isSuccess());

        String token = client.getToken(mServer.url() + "/oauthv2/accesstoken");
        assertNotNull(token);
        // The queued object comes back inside a JSON array and is read here as element 0.
        mServer.queue("d", new JSONObject().put("type", "alert"));
        String body = client.get(token);
        assertTrue(client.isSuccess());
        assertEquals("alert", new org.json.JSONArray(body).getJSONObject(0).getString("type"));
    }

    @Test
    public void aPlainConnectionIsNotSecure() throws Exception {
        SecureHttpClient client = new SecureHttpClient();
        // The body is consumed so the request completes; a plain http URL must leave isSecure
        // false.
        client.execute(new HttpGet(mServer.url() + "/myxperia/mxservice/d")).getEntity().consumeContent();
        assertFalse(client.isSecure());
    }
}
