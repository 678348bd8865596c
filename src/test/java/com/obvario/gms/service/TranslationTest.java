/*
 * Checks that, with translation turned on, a question stored through /jsp/addNewQuestion produces
 * a message on a RabbitMQ queue at 127.0.0.1. The queue name is switched to a test-only queue,
 * which is purged before the post and deleted after the message is read. The default config is
 * restored in finally whatever the outcome.
 */
package com.obvario.gms.service;

import static com.obvario.gms.TestSupport.emptyFiles;
import static com.obvario.gms.TestSupport.identity;
import static com.obvario.gms.TestSupport.questionForm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.obvario.gms.TestSupport;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * With open_google_translate, a stored question is queued on the RabbitMQ of this machine.
 */
@SpringJUnitWebConfig(locations = "classpath:spring-context.xml")
class TranslationTest {
    private static final String QUEUE = "gms_translate_test";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private DataSource dataSource;

    @Test
    void aStoredQuestionIsQueuedForTranslation() throws Exception {
        // Each pair of strings replaces one config value: translation switched on, and the queue
        // name changed to QUEUE.
        TestSupport.loadConfig("<open_google_translate>false", "<open_google_translate>true",
                "<queue_name>gms_translate<", "<queue_name>" + QUEUE + "<");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            // Declared non-durable, non-exclusive and without auto-delete, then purged, so the
            // only message found is the one this test causes.
            channel.queueDeclare(QUEUE, false, false, false, null);
            channel.queuePurge(QUEUE);
            MockMvcBuilders.webAppContextSetup(context).build()
                    .perform(identity(questionForm(emptyFiles("/jsp/addNewQuestion")), "p1001"))
                    .andExpect(jsonPath("$.success").value(true));
            // The highest id is the question the post just stored, since no other writer runs
            // here.
            Long questionId = new JdbcTemplate(dataSource).queryForObject("SELECT MAX(question_id) FROM question", Long.class);
            GetResponse message = null;
            // Polls up to 50 times, 100 ms apart (about five seconds), because the message may be
            // published after the response returns.
            for (int i = 0; i < 50 && message == null; i++) {
                Thread.sleep(100);
                message = channel.basicGet(QUEUE, true);
            }
            // The JSON body escapes the stored backslash once more, so the literal backslash-n
            // becomes two backslashes and n.
            assertEquals("{\"questionId\":" + questionId + ",\"sourceText\":\"lost\\\\nmy sword\"}",
                    new String(message.getBody(), StandardCharsets.UTF_8));
            channel.queueDelete(QUEUE);
        } finally {
            // Restores the default config so later tests don't send to the test queue.
            TestSupport.loadConfig();
        }
    }
}
