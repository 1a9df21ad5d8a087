/*
 * Points the JVM-wide HTTP proxy properties at a local UpdateServerStub, so the request that
 * NetworkTool.getContent makes for a query reaches the stub. The tests check the body returned for
 * a query, and the empty string expected for an empty query. tearDown stops the stub and clears
 * the properties after every test, since they would otherwise affect the whole process.
 */
package com.garvivia.openface;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkToolTest {
    private UpdateServerStub server;

    @Before
    public void setUp() throws Exception {
        server = new UpdateServerStub();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void getContentReturnsTheUpdateInfoForTheQuery() throws Exception {
        // Two different queries show that the reply follows the query rather than being a fixed
        // answer.
        assertEquals("update info for appid=7&ver=1", NetworkTool.getContent("appid=7&ver=1"));
        assertEquals("update info for appid=8", NetworkTool.getContent("appid=8"));
    }

    @Test
    public void aStatusOtherThan200GivesAnEmptyString() throws Exception {
        assertEquals("", NetworkTool.getContent(""));
    }
}
