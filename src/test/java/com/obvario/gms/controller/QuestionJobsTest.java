/*
 * Drives the question and reply endpoints through MockMvc on the application's Spring context and
 * a real database, then checks the stored rows and the model attributes the controllers leave on
 * the request. Before each test the config is reloaded and the question, question_detail and reply
 * tables are emptied, so counts and single-row queries see only rows that test made. A question is
 * either posted through /jsp/addNewQuestion or stored directly by addQuestion through the
 * QuestionDao. Reply rows and state changes are often written with plain SQL to set up a case
 * before an endpoint is called.
 */
package com.obvario.gms.controller;

import static com.obvario.gms.TestSupport.emptyFiles;
import static com.obvario.gms.TestSupport.identity;
import static com.obvario.gms.TestSupport.questionForm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.obvario.gms.TestSupport;
import com.obvario.gms.db.dao.QuestionDao;
import com.obvario.gms.db.model.Question;
import com.obvario.gms.db.model.Reply;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The question and reply jobs through the controllers, on the real Spring config and MariaDB.
 */
@SpringJUnitWebConfig(locations = "classpath:spring-context.xml")
class QuestionJobsTest {

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private QuestionDao questionDao;

    /**
     * Rebuilt in setUp for every test from the injected web context.
     */
    private MockMvc mvc;
    private JdbcTemplate jdbc;

    @BeforeEach
    void setUp() throws Exception {
        // Runs before MockMvc is built so each test here starts from the default configuration,
        // even after another test class loaded altered values.
        TestSupport.loadConfig();
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        jdbc = new JdbcTemplate(dataSource);
        // Emptying all three tables keeps queryForMap on question valid, since it needs exactly
        // one row.
        jdbc.update("DELETE FROM question");
        jdbc.update("DELETE FROM question_detail");
        jdbc.update("DELETE FROM reply");
    }

    /**
     * Stores a question with fixed values (game 203, channel c1, role 10001 named Hero, one
     * picture URL) for the given player. It returns the id read back from the object after the
     * insert, so addNewQuestion must set questionId on it.
     */
    private long addQuestion(String openId) {
        Question question = new Question(null, 2, 203, 1, openId, "c1", 10001L, "Hero", 3, 0L,
                "2026-12-01 10:20:30", "127.0.0.1", 0, 0, "2026-12-01 10:20:30", "text", "http://img/1.png",
                null, null, "13800000000", 1);
        questionDao.addNewQuestion(question);
        return question.getQuestionId();
    }

    @Test
    void addNewQuestionStoresTheQuestionAndItsDetails() throws Exception {
        // Posts the form from questionForm as player p1001 with no file parts; the answer must be
        // success with reason 0.
        mvc.perform(identity(questionForm(emptyFiles("/jsp/addNewQuestion")), "p1001"))
                .andExpect(jsonPath("$.success").value(true)).andExpect(jsonPath("$.reason").value(0));
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM question");
        assertEquals("p1001", row.get("open_id"));
        assertEquals("c1", row.get("channel"));
        assertEquals(105L, row.get("charge_amount"));
        // The stored text keeps a literal backslash followed by n, two characters, not a line
        // break.
        assertEquals("lost\\nmy sword", row.get("q_describe"));
        assertEquals(0, row.get("handle_state"));
        // No file was uploaded, so picture1 stays null.
        assertNull(row.get("picture1"));

        // The same form with a detailData JSON object: each key becomes its own question_detail
        // row. The first post added no detail rows, so exactly the two pairs come back, in insert
        // order by id.
        mvc.perform(identity(questionForm(emptyFiles("/jsp/addNewQuestion")), "p1001")
                .param("detailData", "{\"orderId\":\"A1\",\"payWay\":\"card\"}"))
                .andExpect(jsonPath("$.success").value(true));
        assertEquals(List.of("orderId=A1", "payWay=card"), jdbc.queryForList(
                "SELECT CONCAT(detail_key, '=', detail_value) FROM question_detail ORDER BY id", String.class));
    }

    @Test
    void addNewQuestionRefusesABadPhoneSignOrTime() throws Exception {
        // Each request breaks one thing in an otherwise valid form: a ten-digit phone number
        // (20024), a 32-character hex sign that doesn't match (20003), and a timestamp two hours
        // and one second old (20002).
        mvc.perform(identity(questionForm(emptyFiles("/jsp/addNewQuestion")), "p1001")
                .param("phoneNumber", "1380000000"))
                .andExpect(jsonPath("$.reason").value(20024));
        mvc.perform(identity(questionForm(emptyFiles("/jsp/addNewQuestion")), "p1001").param("sign", "0" + "f".repeat(31)))
                .andExpect(jsonPath("$.reason").value(20003));
        mvc.perform(identity(questionForm(emptyFiles("/jsp/addNewQuestion")), "p1001",
                System.currentTimeMillis() / 1000 - 7201))
                .andExpect(jsonPath("$.reason").value(20002));
        // None of the refused requests left a question behind.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM question", Integer.class));
    }

    @Test
    void questionListsTenAPageOfThePlayersOwn() throws Exception {
        // Eleven questions for p1001, then one for p1002, so the other player's question has the
        // highest id.
        for (int i = 0; i < 11; i++) {
            addQuestion("p1001");
        }
        long others = addQuestion("p1002");
        MvcResult page1 = mvc.perform(identity(get("/jsp/question"), "p1001"))
                .andExpect(forwardedUrl("/WEB-INF/jsp/question.jsp")).andReturn();
        List<Question> lists = (List<Question>) page1.getRequest().getAttribute("lists");
        assertEquals(10, lists.size());
        // totalSize counts only p1001's 11 questions, not all 12 rows.
        assertEquals(11, page1.getRequest().getAttribute("totalSize"));
        // Ids rise by one per insert, so others - 1 is p1001's newest question; finding it first
        // shows the list is newest first.
        assertEquals(others - 1, lists.get(0).getQuestionId());
        // Page 2 holds the rest: 11 - 10 = 1 question, still p1001's own.
        MvcResult page2 = mvc.perform(identity(get("/jsp/question"), "p1001").param("pageNumber", "2")).andReturn();
        List<Question> rest = (List<Question>) page2.getRequest().getAttribute("lists");
        assertEquals(1, rest.size());
        assertEquals("p1001", rest.get(0).getOpenId());
    }

    @Test
    void detailShowsTheQuestionAndItsRepliesAndMarksThemRead() throws Exception {
        long questionId = addQuestion("p1001");
        long others = addQuestion("p1002");
        // Two replies are written directly without setting is_read; after one detail view none is
        // left with is_read 0.
        jdbc.update("INSERT INTO reply (question_id, content, handle_time, append_pic1) VALUES (?, 'first', '2026-12-01 11:00:00', 'http://img/r.png'), (?, 'second', '2026-12-01 12:00:00', NULL)",
                questionId, questionId);

        MvcResult result = mvc.perform(identity(get("/jsp/detail"), "p1001").param("questionId", String.valueOf(questionId)))
                .andExpect(forwardedUrl("/WEB-INF/jsp/detail.jsp")).andReturn();
        List<Reply> replies = (List<Reply>) result.getRequest().getAttribute("replyLists");
        // The replies come back in handle_time order, the 11:00 one first.
        assertEquals("first", replies.get(0).getContent());
        assertEquals("second", replies.get(1).getContent());
        assertEquals("http://img/1.png", ((Question) result.getRequest().getAttribute("question")).getPicture1());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM reply WHERE is_read = 0", Integer.class));

        // With hide_image set, the detail view returns the question's picture1 and the first
        // reply's append_pic1 as null.
        jdbc.update("UPDATE question SET hide_image = 1");
        result = mvc.perform(identity(get("/jsp/detail"), "p1001").param("questionId", String.valueOf(questionId))).andReturn();
        assertNull(((Question) result.getRequest().getAttribute("question")).getPicture1());
        assertNull(((List<Reply>) result.getRequest().getAttribute("replyLists")).get(0).getAppendPic1());

        // A question of another player gives the 404 page, not its details.
        mvc.perform(identity(get("/jsp/detail"), "p1001").param("questionId", String.valueOf(others)))
                .andExpect(forwardedUrl("/WEB-INF/html/404.jsp"));
    }

    @Test
    void deleteQuestionImageHidesThePicturesOfACompletedQuestion() throws Exception {
        long questionId = addQuestion("p1001");
        String id = String.valueOf(questionId);
        // An open question refuses the owner with 20019, and another player is refused with 20020.
        // After is_completed is set, the owner succeeds and hide_image becomes 1.
        mvc.perform(identity(post("/jsp/deleteQuestionImage"), "p1001").param("questionId", id))
                .andExpect(jsonPath("$.reason").value(20019));
        mvc.perform(identity(post("/jsp/deleteQuestionImage"), "p1002").param("questionId", id))
                .andExpect(jsonPath("$.reason").value(20020));
        jdbc.update("UPDATE question SET is_completed = 1");
        mvc.perform(identity(post("/jsp/deleteQuestionImage"), "p1001").param("questionId", id))
                .andExpect(jsonPath("$.success").value(true));
        assertEquals(1, jdbc.queryForObject("SELECT hide_image FROM question", Integer.class));
    }

    @Test
    void addNewReplyStoresTheReplyAndMovesAnAnsweredQuestionToState3() throws Exception {
        // Three questions in handle states 2, 0 (as created) and 5.
        long answered = addQuestion("p1001");
        long fresh = addQuestion("p1001");
        long suspended = addQuestion("p1001");
        jdbc.update("UPDATE question SET handle_state = 2 WHERE question_id = ?", answered);
        jdbc.update("UPDATE question SET handle_state = 5 WHERE question_id = ?", suspended);
        // One reply from the owner is posted to each of the three questions.
        for (long questionId : new long[] { answered, fresh, suspended }) {
            mvc.perform(identity(emptyFiles("/jsp/addNewReply"), "p1001").param("describe", "still broken")
                    .param("questionId", String.valueOf(questionId)))
                    .andExpect(jsonPath("$.success").value(true));
        }
        Map<String, Object> reply = jdbc.queryForMap("SELECT * FROM reply WHERE question_id = ?", answered);
        assertEquals("still broken", reply.get("content"));
        // Server, role id and role name equal the values addQuestion stored on the question.
        assertEquals(1, reply.get("server_id"));
        assertEquals(10001L, reply.get("role_id"));
        assertEquals("Hero", reply.get("role_name"));
        // Ordered by question_id this reads answered, fresh, suspended: only state 2 moved to 3,
        // while 0 and 5 stayed as they were.
        assertEquals(List.of(3, 0, 5), jdbc.queryForList(
                "SELECT handle_state FROM question ORDER BY question_id", Integer.class));

        // A bad sign (20003) and a stale time (20002) are refused, so the reply count stays at the
        // three made by the loop.
        mvc.perform(identity(emptyFiles("/jsp/addNewReply"), "p1001").param("describe", "again")
                .param("questionId", String.valueOf(answered)).param("sign", "0" + "f".repeat(31)))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.reason").value(20003));
        mvc.perform(identity(emptyFiles("/jsp/addNewReply"), "p1001", System.currentTimeMillis() / 1000 - 7201)
                .param("describe", "again").param("questionId", String.valueOf(answered)))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.reason").value(20002));
        assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM reply", Integer.class));
    }
}
