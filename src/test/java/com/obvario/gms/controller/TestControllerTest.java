/*
 * Checks that GET /test answers 200 with the body success when gameId is given, and 400 Bad
 * Request when gameId is missing.
 */
package com.obvario.gms.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.obvario.gms.TestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@SpringJUnitWebConfig(locations = "classpath:spring-context.xml")
class TestControllerTest {

    @Autowired
    private WebApplicationContext context;

    @Test
    void answersSuccessAndRefusesAMissingGameId() throws Exception {
        // Config is loaded before MockMvc is built, as in the other controller tests.
        TestSupport.loadConfig();
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        mvc.perform(get("/test").param("gameId", "203"))
                .andExpect(status().isOk()).andExpect(content().string("success"));
        // No gameId parameter at all gives a 400 rather than a success body.
        mvc.perform(get("/test")).andExpect(status().isBadRequest());
    }
}
