/*
 * Answers /test with the literal string "success" under a JSON content type, for any HTTP method.
 * gameId is required but unused, so Spring rejects a request that omits it before the method runs.
 */
package com.obvario.gms.controller;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping
public class TestController {

    @RequestMapping(value = "/test", produces = "application/json")
    @ResponseBody
    public String test(HttpServletRequest request,
                       @RequestParam(value = "gameId", required = true) Integer gameId
                       ) {


        return "success";

    }
}
