/*
 * Integration tests that save small result folders through the service from
 * StatisticsAccessorBuilder.initService and check the stored rows with plain JDBC queries. Each
 * test first checks that a connection opens, and Assume skips the test when it does not. The first
 * test saves the same execution twice and checks that the second save replaces the first. The
 * other two save one token record and read back the gold and model suffixes stored for it.
 */
package com.dorsadex.ml.statistics.accessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorsadex.ml.statistics.service.ExperimentData;
import com.dorsadex.ml.statistics.service.ISaveStatisticsService;
import com.dorsadex.ml.statistics.service.impl.ParserTypes;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Saves a small CRF JSON result folder into the statistics database (PostgreSQL on localhost, see
 * .ci/postgres.sh) the way SaveStatisticsTask does, and reads the execution and its points back.
 */
public class StatisticsAccessorBuilderTest {

    /**
     * Connection settings come from system properties and fall back to a local database, so a run
     * can point at another database.
     */
    private static final String URL = System.getProperty("ml.statistics.jdbc.url", "jdbc:postgresql://localhost:5432/ml_statistics");
    private static final String USER = System.getProperty("ml.statistics.jdbc.user", "vds");
    private static final String PASSWORD = System.getProperty("ml.statistics.jdbc.password", "vds");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void savesResultFolderAndReplacesItOnSecondSave() throws Exception {
        Assume.assumeTrue("PostgreSQL is not running on localhost (.ci/postgres.sh starts it)", databaseUp());

        File experiment = temp.newFolder("exp1");
        // Files go into a "fold1" subfolder, and the step's suffix filter picks out the
        // *.results.json files there.
        File fold = foldOf(experiment);
        // doc1 holds a correctly extracted ORG_S token and an O/O token. doc2 holds one gold ORG_S
        // token extracted as O.
        write(new File(fold, "doc1.results.json"),
                "{\"token\":\"Acme\",\"goldClass\":\"ORG_S\",\"extractedClass\":\"ORG_S\",\"score\":0.9,\"sentenceScore\":0.8}\n"
                        + "{\"token\":\"sells\",\"goldClass\":\"O\",\"extractedClass\":\"O\",\"score\":0.7,\"sentenceScore\":0.8}\n");
        write(new File(fold, "doc2.results.json"),
                "{\"token\":\"Globex\",\"goldClass\":\"ORG_S\",\"extractedClass\":\"O\",\"score\":0.4,\"sentenceScore\":0.5}\n");
        // Field results for "company": doc1 extracts ORG against gold ORG at score 0.9, a correct
        // hit. doc2 extracts ORG against gold O at 0.4, a wrong one.
        write(new File(fold, "doc1.documentResult.json"),
                "[{\"name\":\"company\",\"extracted\":\"ORG\",\"gold\":\"ORG\",\"foldName\":\"fold1\",\"scores\":{\"ORG\":0.9}}]");
        write(new File(fold, "doc2.documentResult.json"),
                "[{\"name\":\"company\",\"extracted\":\"ORG\",\"gold\":\"O\",\"foldName\":\"fold1\",\"scores\":{\"ORG\":0.4}}]");

        ISaveStatisticsService service = StatisticsAccessorBuilder.initService(URL, USER, PASSWORD);
        ExperimentData data = experimentData("statistics-accessor-test", ParserTypes.CRF_JSON);

        // Saving twice under the same group and execution name must return a new id each time.
        Long first = service.save(data, experiment.getName(), experiment.getAbsolutePath());
        Long id = service.save(data, experiment.getName(), experiment.getAbsolutePath());
        assertNotNull(id);
        assertTrue(!id.equals(first));

        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD)) {
            // After the second save only one execution with this group and name exists, and the
            // first id is gone.
            assertEquals(1, count(connection, "select count(*) from execution e join exec_group g on g.id = e.group_id"
                    + " where g.group_name = ? and e.execution_name = ?", "test_group", "statistics-accessor-test"));
            assertEquals(0, count(connection, "select count(*) from execution where id = ?", first));
            assertEquals(2, count(connection, "select count(*) from document where execution_id = ?", id));
            // the O/O token counts in the document but is not stored
            assertEquals(2, count(connection, "select count(*) from token t join sequence q on q.id = t.sequence_id"
                    + " join document d on d.id = q.document_id where d.execution_id = ?", id));
            // one point per extracted score (0.9, 0.4) and the zero-recall start point, for the fold
            // and for all folds combined
            assertEquals(6, count(connection, "select count(*) from pr_field_point p join pr_field_run r on r.id = p.field_run_id"
                    + " join field f on f.id = r.field_id where f.name = 'company' and p.execution_id = ?", id));
            // At score 0.4 in the combined fold, the cumulative counts from 0.9 down are 2
            // extracted and 1 correct, so precision is 1/2 = 0.5. Only doc1 has a real gold value,
            // so recall is 1/1 = 1.0.
            try (PreparedStatement statement = connection.prepareStatement(
                    "select p.precision, p.recall from pr_field_point p join pr_field_run r on r.id = p.field_run_id"
                            + " where r.fold = 'combined' and p.execution_id = ? and p.score = 0.4")) {
                statement.setLong(1, id);
                try (ResultSet rs = statement.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(0.5, rs.getDouble(1), 1e-9);
                    assertEquals(1.0, rs.getDouble(2), 1e-9);
                }
            }
        }
    }

    @Test
    public void storesPrefixLetterOfPrefixStyleLabels() throws Exception {
        Assume.assumeTrue("PostgreSQL is not running on localhost (.ci/postgres.sh starts it)", databaseUp());

        // A prefix-style label such as "B-ADDRESS" stores its leading letter, "B", as the suffix
        // on both the gold and the model side.
        assertEquals("B/B", storedSuffixesOf("statistics-accessor-prefix-test", ParserTypes.CRF_JSON,
                "{\"token\":\"Main\",\"goldClass\":\"B-ADDRESS\",\"extractedClass\":\"B-ADDRESS\",\"score\":0.9,\"sentenceScore\":0.8}\n"));
    }

    @Test
    public void storesEachSideItsOwnSuffixForSvmRecords() throws Exception {
        Assume.assumeTrue("PostgreSQL is not running on localhost (.ci/postgres.sh starts it)", databaseUp());

        // For the SVM format, gold "ORG_F" and extracted "ORG_S" each keep their own part after
        // the underscore, giving "F" and "S".
        assertEquals("F/S", storedSuffixesOf("statistics-accessor-svm-test", ParserTypes.SVM_FORMAT,
                "{\"goldClass\":\"ORG_F\",\"extractedClass\":\"ORG_S\",\"score\":0.9,\"sentenceScore\":0.8,\"features\":\"a ORG--[Acme] b\"}\n"));
    }

    private static File foldOf(File experiment) {
        File fold = new File(experiment, "fold1");
        // mkdir returns false if the folder already exists, so each experiment folder must be new.
        assertTrue(fold.mkdir());
        return fold;
    }

    /** One step of the given parser that reads the fold's *.results.json files. */
    private static ExperimentData experimentData(String executionName, ParserTypes parserType) {
        // The group name "test_group" is the one the first test queries by.
        ExperimentData data = new ExperimentData("test_group", executionName, "test use case", null);
        data.add(new ExperimentData.StepData("Default step", new SuffixFileFilter(".results.json"), parserType, new Date(), 3));
        return data;
    }

    /** Saves one document with the given record and returns "gold/model" suffix of its one stored token. */
    private String storedSuffixesOf(String executionName, ParserTypes parserType, String record) throws Exception {
        File experiment = temp.newFolder(executionName);
        // Only a results file is written, with no documentResult file, so the test looks only at
        // token storage.
        write(new File(foldOf(experiment), "doc1.results.json"), record);
        Long id = StatisticsAccessorBuilder.initService(URL, USER, PASSWORD)
                .save(experimentData(executionName, parserType), experiment.getName(), experiment.getAbsolutePath());
        // The single record yields one stored token, so reading the first row is enough.
        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
             PreparedStatement statement = connection.prepareStatement("select t.gold_suffix, t.model_suffix from token t"
                     + " join sequence q on q.id = t.sequence_id join document d on d.id = q.document_id where d.execution_id = ?")) {
            statement.setLong(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                assertTrue(rs.next());
                return rs.getString(1) + "/" + rs.getString(2);
            }
        }
    }

    private static boolean databaseUp() {
        // Any SQLException while connecting counts as the database being down, which makes the
        // calling test skip.
        try (Connection ignored = DriverManager.getConnection(URL, USER, PASSWORD)) {
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    private static long count(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Parameters are bound in order to 1-based JDBC positions with setObject, so Long ids
            // and Strings both fit.
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                // The result of next is not checked, since a count(*) query returns exactly one
                // row.
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private static void write(File file, String text) throws Exception {
        // Creates the file or overwrites it, written as UTF-8 bytes.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
