package com.eltenix.core;

import com.eltenix.UnityTestBase;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.SessionInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.AnalyticsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stored requests and the lost session, as Unity calls SessionInformation. */
public class SessionInformationTest extends UnityTestBase {

    private AnalyticsServer server;

    @Before
    public void startServer() throws Exception {
        server = new AnalyticsServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String stored() {
        return IOUtils.loadStorage(activity, String.class, "dtd_sessionData");
    }

    /** Waits, with a bound, until the stored requests hold this text. */
    private void awaitStored(String text) throws InterruptedException {
        assertTrue(stored(), await(() -> stored().contains(text)));
    }

    @Test
    public void requestArrivesCompressedAndIsDone() throws Exception {
        new SessionInformation("dtd", "user-1").sendRequest("user-1", server.url(), "{\"event\":\"start\"}");
        assertEquals("{\"event\":\"start\"}", server.nextBody(5000));
        assertEquals("[]", stored());
    }

    @Test
    public void failedRequestIsStoredAndSentAgain() throws Exception {
        server.setStatus(500);
        SessionInformation session = new SessionInformation("dtd", "user-1");
        session.sendRequest("user-1", server.url(), "first");
        assertEquals("first", server.nextBody(5000));
        awaitStored("first");

        server.setStatus(200);
        session.sendStoredRequests("user-1");
        assertEquals("first", server.nextBody(5000));
    }

    @Test
    public void refusedRequestIsKept() throws Exception {
        server.stop();
        new SessionInformation("dtd", "user-1").sendRequest("user-1", server.url(), "offline");
        awaitStored("offline");
    }

    @Test
    public void newSessionSendsItsUsersStoredRequestsAndDropsTheOthers() throws Exception {
        IOUtils.saveStorage(activity, "[{\"userId\":\"user-2\",\"url\":\"" + server.url() + "\",\"post\":\"theirs\"},"
                + "{\"userId\":\"user-1\",\"url\":\"" + server.url() + "\",\"post\":\"mine\"}]", "dtd_sessionData");
        new SessionInformation("dtd", "user-1");
        assertEquals("[]", stored());
        assertEquals("mine", server.nextBody(5000));
        assertNull(server.nextBody(200));
    }

    @Test
    public void lostSessionIsReadOnce() throws Exception {
        SessionInformation session = new SessionInformation("dtd", "user-1");
        long before = System.currentTimeMillis();
        session.writeLostSessionNative();
        assertTrue(Long.parseLong(session.readLostSessionNative()) >= before);
        assertEquals("[]", session.readLostSessionNative());

        session.writeLostSessionNative();
        session.removeLostSessionNative();
        assertEquals("[]", session.readLostSessionNative());

        session.writeLostSessionNative();
        session.sendRequest("user-1", server.url(), "ends the lost session");
        assertEquals("[]", session.readLostSessionNative());
        assertEquals("ends the lost session", server.nextBody(5000));
    }
}
