/*
 * Tests NXToySession's copy, its toString and its per-npsn store of temporary login info. copy
 * must give the copy its own maps and terms list, so that changing them leaves the original as it
 * was, and must keep null containers null. toString must give valid JSON, with emails masked and
 * the external token hidden.
 */
package com.callalin.core.session.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NXToySessionTest {

    @Test
    public void copyDeepCopiesMapsAndTerms() {
        NXToySession session = new NXToySession();
        session.setNpsn(7L);
        session.setNPToken("token");
        Map<String, Object> info = new HashMap<>();
        info.put("id", "user");
        session.setTempUserLoginInfo(info);
        // A separate map for each npsn, so that a change reaching the original through this entry
        // would show on its own.
        session.setTempUserLoginInfoForNpsn(123L, new HashMap<>(info));
        List<NXToyTerm> terms = new ArrayList<>();
        terms.add(new NXToyTerm());
        session.setLoginTermsList(terms);

        // Each change below is made only to the copy; the asserts then read the original.
        NXToySession copy = session.copy();
        copy.getTempUserLoginInfo().put("id", "changed");
        // found by a Long key: the npsn keys come back as Long
        copy.getTempUserLoginInfoForNpsn(123L).put("id", "changed");
        // Clearing the copy's list must leave the original's single term.
        copy.getLoginTermsList().clear();

        assertEquals("user", session.getTempUserLoginInfo().get("id"));
        assertEquals("user", session.getTempUserLoginInfoForNpsn(123L).get("id"));
        assertEquals(1, session.getLoginTermsList().size());
        // Plain fields are carried over as they are.
        assertEquals(7L, copy.getNpsn());
        assertEquals("token", copy.getNptoken());
    }

    @Test
    public void copyKeepsNullContainersNull() {
        // A new session has no maps or list, and copy must not create empty ones.
        NXToySession copy = new NXToySession().copy();
        assertNull(copy.getTempUserLoginInfo());
        assertNull(copy.getTempUserLoginInfoForNpsn(1L));
        assertNull(copy.getLoginTermsList());
    }

    @Test
    public void toStringMasksEmailsAndHidesToken() throws Exception {
        NXToySession session = new NXToySession();
        session.setAccountId("john@example.com");
        session.setEmailId("a@example.com");
        session.setExternalAuthToken("secret");

        // Parsing fails the test unless toString gives valid JSON.
        JSONObject json = new JSONObject(session.toString());

        assertEquals("jo**@example.com", json.getString("emailAccountId"));
        assertEquals("*@example.com", json.getString("emailId"));
        // The token shows as "hidden", and the check on the raw text below proves the value
        // appears nowhere in it.
        assertEquals("hidden", json.getString("externalAuthToken"));
        // A new session's type is 0, the same number LoginTypeNotLogined holds.
        assertEquals(0, json.getInt("type"));
        assertTrue(!session.toString().contains("secret"));
    }

    @Test
    public void tempLoginInfoIsKeptPerNpsn() {
        NXToySession session = new NXToySession();
        assertNull(session.getTempUserLoginInfoForNpsn(1L));
        Map<String, Object> first = new HashMap<>();
        Map<String, Object> second = new HashMap<>();
        session.setTempUserLoginInfoForNpsn(1L, first);
        session.setTempUserLoginInfoForNpsn(2L, second);
        // The setter keeps the very map it is given, not a copy.
        assertTrue(session.getTempUserLoginInfoForNpsn(1L) == first);
        assertTrue(session.getTempUserLoginInfoForNpsn(2L) == second);
        // An npsn that was never set gives null.
        assertNull(session.getTempUserLoginInfoForNpsn(3L));
    }
}
