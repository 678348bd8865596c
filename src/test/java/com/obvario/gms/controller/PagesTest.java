/*
 * Runs the page controllers through MockMvc on the full Spring context from spring-context.xml.
 * Each test reloads the sample config and builds a fresh MockMvc. A request is signed the same way
 * a game client signs it. The test then checks which JSP the handler forwards to and reads the
 * request attribute "map", which holds the page data. Links with a bad sign or an unknown game
 * land on the 404 page, while a link older than the token lifetime lands on the error page.
 */
package com.obvario.gms.controller;

import static com.obvario.gms.TestSupport.identity;
import static com.obvario.gms.TestSupport.sign;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import com.obvario.gms.TestSupport;
import com.obvario.gms.bean.GameServerInfo;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The page handlers: the view each forwards to and the data the page is given.
 */
@SpringJUnitWebConfig(locations = "classpath:spring-context.xml")
class PagesTest {

    @Autowired
    private WebApplicationContext context;

    /**
     * Rebuilt before each test from the shared Spring context.
     */
    private MockMvc mvc;

    /**
     * freePort closes its socket before returning, so nothing is bound to the port and a role
     * lookup is refused at once instead of waiting for the timeout.
     */
    @BeforeEach
    void setUp() throws Exception {
        // nothing listens on the ATP port: the configured servers are offered
        TestSupport.loadConfig("http://127.0.0.1:8090/roles", "http://127.0.0.1:" + TestSupport.freePort() + "/roles");
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    /** The link the game client opens, with the lower-case names of /jsp/index. */
    static MockHttpServletRequestBuilder indexLink(long timeStamp, String sign) {
        // userid is the openId p1001 joined to channel c1 with $, the same form that
        // TestSupport.identity builds.
        return get("/jsp/index").param("gameid", "203").param("userid", "p1001$c1").param("serverid", "1")
                .param("rolename", "Hero").param("roleid", "10001").param("channelid", "c1").param("vipgrade", "3")
                .param("timestamp", String.valueOf(timeStamp)).param("sign", sign);
    }

    private Map<String, Object> map(MockHttpServletRequestBuilder request, String view) throws Exception {
        // Fails unless the request forwards to view, then returns the "map" attribute that the
        // handler set; the cast is unchecked.
        return (Map<String, Object>) mvc.perform(request).andExpect(forwardedUrl(view)).andReturn()
                .getRequest().getAttribute("map");
    }

    @Test
    void indexShowsTheGameServerAndRole() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The sign covers the eight link values in the order gameid, userid, serverid, roleid,
        // rolename, channelid, vipgrade, timestamp, the same order SignUtil.getSign uses.
        Map<String, Object> map = map(indexLink(now, sign(203, "p1001$c1", 1, 10001, "Hero", "c1", 3, now)),
                "/WEB-INF/jsp/index.jsp");
        assertEquals("Demo Game", map.get("gamename"));
        assertEquals("晨曦", map.get("servername"));
        assertEquals("Hero", map.get("rolename"));
        // platform must be the Integer 1; assertEquals compares the boxed objects, so a Long or a
        // String 1 would fail.
        assertEquals(1, map.get("platform"));
    }

    @Test
    void anonymousIndexHasNoServerOrRole() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The anonymous link has no server, role or VIP grade and is signed over gameid, userid,
        // channelid and timestamp only, in that order.
        Map<String, Object> map = map(get("/jsp/anonymousIndex").param("gameid", "203").param("userid", "p1001$c1")
                .param("channelid", "c1").param("timestamp", String.valueOf(now))
                .param("sign", sign(203, "p1001$c1", "c1", now)), "/WEB-INF/jsp/anonymousIndex.jsp");
        assertEquals("Demo Game", map.get("gamename"));
        assertNull(map.get("serverid"));
        assertEquals("", map.get("servername"));
    }

    @Test
    void commonRouteOffersTheServersThatAreNeitherReviewNorHidden() throws Exception {
        Map<String, Object> map = map(identity(get("/jsp/dynamicRouting"), "p1001").param("route", "common"),
                "/WEB-INF/jsp/common.jsp");
        List<GameServerInfo> servers = (List<GameServerInfo>) map.get("gameServerInfos");
        // An entry 0 comes before the configured servers 1 and 2, while sample servers 3 and 4 are
        // left out; the list compares element by element, so order and equals on GameServerInfo
        // both matter.
        assertEquals(List.of(new GameServerInfo(0, "无"), new GameServerInfo(1, "晨曦"), new GameServerInfo(2, "星辰")),
                servers);
    }

    @Test
    void rechargeRouteFixesTheRechargeType() throws Exception {
        Map<String, Object> map = map(identity(get("/jsp/dynamicRouting"), "p1001").param("route", "recharge"),
                "/WEB-INF/jsp/recharge.jsp");
        // question_type 1 is QuestionParam.BILLQUESTION, and the recharge page gets no server
        // list.
        assertEquals(1, map.get("question_type"));
        assertNull(map.get("gameServerInfos"));
    }

    @Test
    void aWrongSignAnUnknownGameOrAStaleLinkGetsNoPage() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // A 32-character hex sign that has the right form but the wrong value.
        mvc.perform(indexLink(now, "0" + "f".repeat(31))).andExpect(forwardedUrl("/WEB-INF/html/404.jsp"));
        // Keeps a sign that is valid for game 203 but switches gameid to 204 after the builder has
        // run; 204 is not a game of the sample config.
        mvc.perform(indexLink(now, sign(203, "p1001$c1", 1, 10001, "Hero", "c1", 3, now)).with(request -> {
            request.setParameter("gameid", "204");
            return request;
        })).andExpect(forwardedUrl("/WEB-INF/html/404.jsp"));
        // 7201 seconds is one second past the sample token life of 7200 checked in ConfigTest, so
        // the link counts as stale; it lands on error.jsp, not on the 404 page used for sign and
        // game failures.
        long old = now - 7201;
        mvc.perform(indexLink(old, sign(203, "p1001$c1", 1, 10001, "Hero", "c1", 3, old)))
                .andExpect(forwardedUrl("/WEB-INF/jsp/error.jsp"));
    }
}
