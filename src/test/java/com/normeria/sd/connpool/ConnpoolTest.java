/*
 * Tests the connpool classes. HttpRequester posts a signed JSON body, and throws on an empty URL
 * or on an answer other than 200. GzipInflater must return the exact input for gzip streams
 * written at both the lowest and the highest deflate level, and must throw on a bad header.
 * ConnectPoolManager's thread opens a connection for a queued URL; later lookups for any URL on
 * that host, whatever its case, return the queued URL.
 */
package com.normeria.sd.connpool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normeria.sd.WallTestCase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConnpoolTest extends WallTestCase {
	/**
	 * One requester over the Robolectric application, shared by the tests of an instance.
	 */
	HttpRequester requester = new HttpRequester(RuntimeEnvironment.getApplication());

	@Test
	public void requestSignsTheSortedParamsWithTheSecret() throws Exception {
		// The expected sig is the MD5 of the params sorted by key, each as key=value with no
		// separator, followed by the secret: "op=User.signIn" + "type=1" + "secret".
		HashMap params = new HashMap();
		params.put("type", "1");
		params.put("op", "User.signIn");
		assertEquals("{\"code\":0}", requester.request(server.base + "/report", params, "secret", false));
		// Drops the "/report " prefix the server records before the body, leaving the JSON.
		JSONObject body = new JSONObject(server.received("/report").get(0).substring("/report ".length()));
		byte[] md5 = MessageDigest.getInstance("md5").digest("op=User.signIntype=1secret".getBytes());
		// %032x pads the hex digest to 32 digits, keeping leading zeros that BigInteger would
		// drop.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), body.getString("sig"));
		assertEquals("User.signIn", body.getString("op"));
	}

	@Test
	public void requestThrowsOnAnEmptyUrlAndOnAnAnswerOtherThan200() {
		// The empty URL must fail with "url is illegal"; the unknown path gets a 404 from the
		// server and must fail with "responseCode is 404".
		for (String url : new String[] {"", server.base + "/nothing"}) {
			try {
				requester.request(url, new HashMap(), "secret", false);
				fail(url);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().equals("url is illegal") || e.getMessage().equals("responseCode is 404"));
			}
		}
	}

	@Test
	public void inflateUndoesStoredFixedAndDynamicBlocks() throws IOException {
		// 70000 random bytes are larger than 65535, the largest stored deflate block, so at
		// NO_COMPRESSION they need more than one stored block.
		byte[] random = new byte[70000];
		new Random(1).nextBytes(random);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 3000; i++) text.append("line ").append(i % 97).append(" of the app list\n");
		byte[][] inputs = {random, "hello hello".getBytes(), text.toString().getBytes()};
		for (byte[] input : inputs) {
			for (final int level : new int[] {Deflater.NO_COMPRESSION, Deflater.BEST_COMPRESSION}) {
				ByteArrayOutputStream packed = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(packed) {
					{
						// def is the GZIPOutputStream's own Deflater; setting its level in an
						// instance initializer runs before anything is written.
						def.setLevel(level);
					}
				};
				gzip.write(input);
				gzip.close();
				assertArrayEquals(input, GzipInflater.inflate(packed.toByteArray()));
			}
		}
	}

	@Test(expected = IOException.class)
	public void inflateRefusesABadHeader() throws IOException {
		// Only the failure matters here: a malformed header must raise IOException and produce no
		// output.
		GzipInflater.inflate(new byte[] {0x1f, (byte) 0x8c, 8, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0});
	}

	@Test
	public void thePoolThreadOpensAConnectionForAQueuedUrlThatOthersOnItsHostReuse() throws Exception {
		ConnectPoolManager pool = new ConfigHolder(false).poolManager;
		// Lookups are made only after the pool's thread is running.
		waitFor(() -> pool.running);
		// With nothing queued there is no connection to find, and an unparsable URL gives null
		// rather than an exception.
		assertNull(pool.findFreeConnection("http://dispatch.example/mcfg/mcfg.action"));
		assertNull(pool.findFreeConnection("not a url"));
		// dispatch.example reaches the test server through the JVM http proxy properties that the
		// server sets.
		pool.addUrl("http://dispatch.example/mcfg/mcfg.action");
		// A different path on the same host, with the host in another case, returns the queued URL
		// string, so hosts are matched without regard to case.
		waitFor(() -> "http://dispatch.example/mcfg/mcfg.action".equals(pool.findFreeConnection("http://DISPATCH.example/report")));
		assertNull(pool.findFreeConnection("http://other.example/report"));
	}
}
