/*
 * Checks where uploaded pictures of questions and replies end up and which URLs are stored for
 * them. An embedded FTP server runs for the whole class in a temporary home, and the config is
 * pointed at its port before each test. Requests carry one real PNG part and one empty part. One
 * test checks the files on the FTP server, one checks refused pictures and a refused login, and
 * one checks uploads through a cos section served by CosStub, including an audit rejection.
 */
package com.obvario.gms.utils;

import static com.obvario.gms.TestSupport.identity;
import static com.obvario.gms.TestSupport.questionForm;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.obvario.gms.TestSupport;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Pictures of questions and replies, from the multipart POST to the file on the FTP server (an
 * embedded Apache FtpServer) or in the COS stand-in, and the URLs in the database.
 */
@SpringJUnitWebConfig(locations = "classpath:spring-context.xml")
class UploadImageTest {
    /**
     * Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, the name of the month folder the
     * question pictures are expected in.
     */
    private static final int MONTH = Calendar.getInstance().get(Calendar.MONTH) + 1;
    /**
     * Shared by all tests: started once in startFtpServer and stopped in stopFtpServer.
     */
    private static FtpServer ftpServer;
    private static int ftpPort;
    private static Path ftpHome;

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private DataSource dataSource;

    private MockMvc mvc;
    private JdbcTemplate jdbc;

    @BeforeAll
    static void startFtpServer() throws Exception {
        // The month folder and the reply folder exist under the FTP home before any upload.
        ftpHome = Files.createTempDirectory("ftphome");
        Files.createDirectories(ftpHome.resolve("images/demo/" + MONTH));
        Files.createDirectories(ftpHome.resolve("images/demo/reply"));
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        ftpPort = TestSupport.freePort();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort);
        serverFactory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("gmsftp");
        user.setPassword("gmsftp");
        user.setHomeDirectory(ftpHome.toString());
        // WritePermission lets the gmsftp user store files under its home.
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        serverFactory.getUserManager().save(user);
        ftpServer = serverFactory.createServer();
        ftpServer.start();
    }

    @AfterAll
    static void stopFtpServer() {
        ftpServer.stop();
    }

    @BeforeEach
    void setUp() throws Exception {
        // The configured FTP port 21 is swapped for the embedded server's port; this runs before
        // every test because one test reloads config with a wrong password.
        TestSupport.loadConfig("<port>21</port>", "<port>" + ftpPort + "</port>");
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        jdbc = new JdbcTemplate(dataSource);
        jdbc.update("DELETE FROM question");
        jdbc.update("DELETE FROM reply");
    }

    /**
     * A 40 by 30 image filled with one colour, encoded as PNG; the same colour gives identical
     * bytes, which the tests compare with the stored file.
     */
    static byte[] png(Color color) throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Two parts under fileField: the picture, then an empty part with no file name. Picture2 stays
     * null in the tests, so only the real picture is stored.
     */
    static MockMultipartHttpServletRequestBuilder withFiles(String url, String name, byte[] picture) {
        return multipart(url).file(new MockMultipartFile("fileField", name, "image/png", picture))
                .file(new MockMultipartFile("fileField", "", "application/octet-stream", new byte[0]));
    }

    private int questions() {
        return jdbc.queryForObject("SELECT COUNT(*) FROM question", Integer.class);
    }

    @Test
    void questionAndReplyPicturesGoToTheFtpServer() throws Exception {
        byte[] picture = png(Color.BLUE);
        // The upper-case .PNG name is stored as <questionId>-0.png in the current month's folder.
        mvc.perform(identity(questionForm(withFiles("/jsp/addNewQuestion", "shot.PNG", picture)), "p1001"))
                .andExpect(jsonPath("$.success").value(true));
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM question");
        long questionId = (Long) row.get("question_id");
        String path = "images/demo/" + MONTH + "/" + questionId + "-0.png";
        assertEquals("http://127.0.0.1:8000/" + path, row.get("picture1"));
        assertEquals(null, row.get("picture2"));
        assertArrayEquals(picture, Files.readAllBytes(ftpHome.resolve(path)));
        // No file is left in the gms/question folder under catalina.home after the upload.
        assertEquals(0, new File(System.getProperty("catalina.home"), "gms/question").list().length);

        mvc.perform(identity(withFiles("/jsp/addNewReply", "answer.png", picture), "p1001")
                .param("describe", "see picture").param("questionId", String.valueOf(questionId)))
                .andExpect(jsonPath("$.success").value(true));
        Map<String, Object> reply = jdbc.queryForMap("SELECT * FROM reply");
        // Reply pictures go to the reply folder and are named by reply id, not question id.
        String replyPath = "images/demo/reply/" + reply.get("reply_id") + "-0.png";
        assertEquals("http://127.0.0.1:8000/" + replyPath, reply.get("append_pic1"));
        assertArrayEquals(picture, Files.readAllBytes(ftpHome.resolve(replyPath)));
    }

    @Test
    void aBadPictureOrARefusedLoginStoresNothing() throws Exception {
        // A .gif name is refused with 20007 even though the bytes are PNG. Text bytes under a .png
        // name are refused with 20012.
        mvc.perform(identity(questionForm(withFiles("/jsp/addNewQuestion", "shot.gif", png(Color.BLUE))), "p1001"))
                .andExpect(jsonPath("$.reason").value(20007));
        mvc.perform(identity(questionForm(withFiles("/jsp/addNewQuestion", "shot.png", "no image".getBytes())), "p1001"))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.reason").value(20012));
        assertEquals(0, new File(System.getProperty("catalina.home"), "gms/question").list().length);

        // Same port, wrong password: the refused FTP login gives 20012 and no question row.
        TestSupport.loadConfig("<port>21</port>", "<port>" + ftpPort + "</port>",
                "<password>gmsftp</password>", "<password>wrong</password>");
        mvc.perform(identity(questionForm(withFiles("/jsp/addNewQuestion", "shot.png", png(Color.BLUE))), "p1001"))
                .andExpect(jsonPath("$.reason").value(20012));
        assertEquals(0, questions());
        // A question is inserted directly so the reply upload can be tried without an FTP login.
        jdbc.update("INSERT INTO question (question_type, game_id, open_id, channel, create_time) VALUES (2, 203, 'p1001', 'c1', NOW())");
        String questionId = jdbc.queryForObject("SELECT question_id FROM question", String.class);
        mvc.perform(identity(withFiles("/jsp/addNewReply", "answer.png", png(Color.BLUE)), "p1001")
                .param("describe", "see picture").param("questionId", questionId))
                .andExpect(jsonPath("$.reason").value(20012));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM reply", Integer.class));
    }

    @Test
    void withACosSectionPicturesGoToTheBucketAndTheAuditRejects() throws Exception {
        Path bucket = Files.createTempDirectory("cosbucket");
        int port = TestSupport.freePort();
        Process stub = TestSupport.startStub("CosStub", bucket.toString(), port);
        try {
            String endpoint = "http://127.0.0.1:" + port;
            // Adds a cos section before the closing config tag, with auditing on and both URLs
            // pointing at the local process.
            TestSupport.loadConfig("</config>", "<cos><appSecretID>AKIDlocal</appSecretID><SecretKey>local</SecretKey>"
                    + "<bucket>gms</bucket><appId>1250000000</appId><isAudit>true</isAudit><pornPoint>91</pornPoint>"
                    + "<region>ap-shanghai</region><downloadUrl>" + endpoint + "</downloadUrl><cosUrlPrefix>" + endpoint
                    + "</cosUrlPrefix></cos></config>");
            byte[] picture = png(Color.BLUE);
            mvc.perform(identity(questionForm(withFiles("/jsp/addNewQuestion", "shot.png", picture)), "p1001"))
                    .andExpect(jsonPath("$.success").value(true));
            Map<String, Object> row = jdbc.queryForMap("SELECT * FROM question");
            // The object key is /gms/demo/<month>/<questionId>-0.png. The stored URL is endpoint
            // plus key, and the file lies in the bucket folder under the key without its leading
            // slash.
            String key = "/gms/demo/" + MONTH + "/" + row.get("question_id") + "-0.png";
            assertEquals(endpoint + key, row.get("picture1"));
            assertArrayEquals(picture, Files.readAllBytes(bucket.resolve(key.substring(1))));

            // A second picture of another solid colour is refused by the audit with 20012.
            mvc.perform(identity(questionForm(withFiles("/jsp/addNewQuestion", "shot.png", png(new Color(224, 172, 140)))), "p1001"))
                    .andExpect(jsonPath("$.reason").value(20012));
            assertEquals(1, questions());
            // Only the first question was stored, and no picture was left in the bucket under the
            // next id.
            assertFalse(Files.exists(bucket.resolve("gms/demo/" + MONTH + "/" + ((Long) row.get("question_id") + 1) + "-0.png")));
        } finally {
            stub.destroy();
        }
    }
}
