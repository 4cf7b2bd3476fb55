/*
 * Drives DataService.execute end to end with XML requests built as strings, sent through byte
 * streams and through files, and checks the UTF-8 response text. The helpers request, create and
 * export build request bodies, run and runFailing execute them, and assertContainsInOrder checks
 * that expected fragments appear in sequence. The tests cover creation and export with nested
 * collections, the export options fields, expand, key, query-condition and finder, and updates,
 * replacements and deletions. They also check that a failing Transaction rolls back while earlier
 * ones and the store stay intact. Tests that need rows create them first with a separate run,
 * whose response is ignored.
 */
package oracle.adf.model.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.adf.model.BindingContext;
import oracle.adf.share.ADFContext;
import oracle.jbo.JboException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs requests through DataService.execute as a caller does. The store lives as long as the JVM,
 * so each test uses its own service names.
 */
public class DataServiceTest {
    /**
     * Expected on the root element of each response payload (items, collection or resource);
     * request adds the same declaration to the request root so that xsi:nil inside request items
     * parses.
     */
    static final String XSI = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

    /**
     * Runs a request whose DataService element holds body and returns the response document.
     */
    static String run(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The input is the whole request document, so body must be a well-formed sequence of child
        // elements.
        DataService.execute(new ByteArrayInputStream(request(body)), out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Example: request("<X/>") gives the UTF-8 bytes of <DataService xmlns:xsi="...">, then <X/>,
     * then </DataService>.
     */
    static byte[] request(String body) {
        return ("<DataService" + XSI + ">" + body + "</DataService>")
            .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void createThenExport() {
        // One Transaction creates two rows, the second with a nested Emps collection, and a
        // following ExportDataService reads them back with Emps expanded.
        String response = run("<Transaction><op type=\"create\" service=\"CreateDepts\"><items>"
            + "<item><DeptId>10</DeptId><Name>Sales</Name><Loc xsi:nil=\"true\"/></item>"
            + "<item><DeptId>20</DeptId><Name>Research</Name><Emps><item><EmpId>1</EmpId></item></Emps></item>"
            + "</items></op></Transaction>"
            + "<ExportDataService><op type=\"export\" service=\"CreateDepts\"><expand>Emps</expand></op>"
            + "</ExportDataService>");
        // The create response leaves out dept 20's Emps because that op names no expand, while the
        // export writes it. The nil Loc survives both ways, and each top-level response part ends
        // with a newline.
        assertEquals("<DataServiceResponse>\n"
            + "<TxnResponse><OpResponse service=\"CreateDepts\" type=\"create\">"
            + "<items" + XSI + ">"
            + "<resource><DeptId>10</DeptId><Name>Sales</Name><Loc xsi:nil=\"true\"/></resource>"
            + "<resource><DeptId>20</DeptId><Name>Research</Name></resource>"
            + "</items></OpResponse></TxnResponse>\n"
            + "<OpResponse service=\"CreateDepts\" type=\"export\">"
            + "<collection" + XSI + "><items>"
            + "<item><DeptId>10</DeptId><Name>Sales</Name><Loc xsi:nil=\"true\"/></item>"
            + "<item><DeptId>20</DeptId><Name>Research</Name><Emps><item><EmpId>1</EmpId></item></Emps></item>"
            + "</items></collection></OpResponse>\n"
            + "</DataServiceResponse>", response);
    }

    @Test
    public void fileApi(@TempDir Path dir) throws Exception {
        Path input = dir.resolve("request.xml");
        // The op has no type attribute and still yields an export collection.
        Files.write(input, request("<ExportDataService><op service=\"FileDepts\"/></ExportDataService>"));
        // The parent folders do not exist yet, so execute is expected to create them.
        Path output = dir.resolve("new/folder/response.xml");
        DataService.execute(input.toString(), output.toString());
        String first = Files.readString(output);
        // FileDepts never received rows, so the collection's items element is empty.
        assertTrue(first.contains("<collection" + XSI + "><items/>"), first);
        // The file is made longer than the response, so the second run passes only if it truncates
        // the output instead of writing over its start.
        Files.writeString(output, "earlier contents that are longer than the response, and are all replaced" + first);
        DataService.execute(input.toString(), output.toString());
        assertEquals(first, Files.readString(output));

        Path missingOut = dir.resolve("missing-out.xml");
        // A missing input file must fail before any output file is created.
        assertThrows(JboException.class, () -> DataService.execute(dir.resolve("missing.xml").toString(), missingOut.toString()));
        assertFalse(Files.exists(missingOut));
        // A null output File must also be reported as a JboException.
        assertThrows(JboException.class, () -> DataService.execute(input.toFile(), null));
    }

    /**
     * A Transaction creating rows "key,Name,City" in service, each with an Emps child collection.
     */
    static String create(String service, String... rows) {
        // Example: create("S", "1,Sales,Oslo") gives one item with Id 1, Name Sales and City Oslo,
        // plus Emps holding an item whose EmpId is "11", the key followed by 1. A row with fewer
        // than three comma-separated parts throws ArrayIndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder("<Transaction><op type=\"create\" service=\"" + service + "\"><items>");
        for (String row : rows) {
            String[] v = row.split(",");
            sb.append("<item><Id>" + v[0] + "</Id><Name>" + v[1] + "</Name><City>" + v[2] + "</City>"
                + "<Emps><item><EmpId>" + v[0] + "1</EmpId></item></Emps></item>");
        }
        return sb.append("</items></op></Transaction>").toString();
    }

    /**
     * options is inserted into the op as raw XML, for example <fields>Id</fields>.
     */
    static String export(String service, String options) {
        return "<ExportDataService><op type=\"export\" service=\"" + service + "\">" + options + "</op></ExportDataService>";
    }

    @Test
    public void exportOptions() {
        // Five exports of the same three rows: a field subset, fields with expand, a key filter, a
        // query with two conditions joined by ";", and a finder with two params. Only row 2 is
        // both Sales and Rome, and only row 3 is both Rome and Labs.
        String response = run(create("OptDepts", "1,Sales,Oslo", "2,Sales,Rome", "3,Labs,Rome")
            + export("OptDepts", "<fields>Id,City</fields>")
            + export("OptDepts", "<fields>Id,Emps</fields><expand>Emps</expand>")
            + "<ExportDataService><op service=\"OptDepts\"><filter key=\"/OptDepts/2\"/></op></ExportDataService>"
            + export("OptDepts", "<fields>Id</fields><filter><query-condition>Name=Sales;City=Rome</query-condition></filter>")
            + export("OptDepts", "<fields>Id</fields><filter><finder name=\"ByCity\"><params>"
                + "<param name=\"City\" value=\"Rome\"/><param name=\"Name\" value=\"Labs\"/></params></finder></filter>"));
        // A key filter returns a single resource rather than a collection. Emps appears in the
        // second export only because fields and expand both name it.
        assertContainsInOrder(response,
            "<items><item><Id>1</Id><City>Oslo</City></item><item><Id>2</Id><City>Rome</City></item>"
                + "<item><Id>3</Id><City>Rome</City></item></items></collection>",
            "<item><Id>1</Id><Emps><item><EmpId>11</EmpId></item></Emps></item>",
            "<OpResponse service=\"OptDepts\" type=\"export\"><resource" + XSI
                + "><Id>2</Id><Name>Sales</Name><City>Rome</City></resource></OpResponse>",
            "<collection" + XSI + "><items><item><Id>2</Id></item></items></collection>",
            "<collection" + XSI + "><items><item><Id>3</Id></item></items></collection>");
    }

    @Test
    public void updateReplaceDeleteByKey() {
        run(create("KeyDepts", "1,Sales,Oslo", "2,Sales,Rome", "3,Labs,Rome"));
        // Update changes City and keeps Name; replace sets every attribute it does not name after
        // the key to nil, Emps included; delete answers with an item holding the row key.
        String response = run("<Transaction>"
            + "<op type=\"update\" service=\"KeyDepts\"><filter key=\"/KeyDepts/1\"/><item><City>Lima</City></item></op>"
            + "<op type=\"replace\" service=\"KeyDepts\"><filter key=\"/KeyDepts/2\"/><item><City>Nice</City></item></op>"
            + "<op type=\"delete\" service=\"KeyDepts\"><filter key=\"/KeyDepts/3\"/></op></Transaction>"
            + export("KeyDepts", "<fields>Id,Name,City</fields>"));
        // The final export lists only Id, Name and City, so row 2's nil Emps does not show there.
        assertContainsInOrder(response,
            "<resource><Id>1</Id><Name>Sales</Name><City>Lima</City></resource>",
            "<resource><Id>2</Id><Name xsi:nil=\"true\"/><City>Nice</City><Emps xsi:nil=\"true\"/></resource>",
            "<item key=\"/KeyDepts/3\"/>",
            "<items><item><Id>1</Id><Name>Sales</Name><City>Lima</City></item>"
                + "<item><Id>2</Id><Name xsi:nil=\"true\"/><City>Nice</City></item></items>");
    }

    @Test
    public void updateReplaceDeleteByQueryAndFinder() {
        run(create("QueryDepts", "1,Sales,Oslo", "2,Sales,Rome", "3,Labs,Rome"));
        // The ops see each other's effects in order. The update moves rows 1 and 2 to Lima, so the
        // ByCity finder for Rome then matches only row 3, and the Lima delete removes rows 1 and
        // 2, leaving row 3 alone.
        String response = run("<Transaction>"
            + "<op type=\"update\" service=\"QueryDepts\"><filter><query-condition>Name=Sales</query-condition></filter>"
            + "<item><City>Lima</City></item></op>"
            + "<op type=\"replace\" service=\"QueryDepts\"><filter><finder name=\"ByCity\"><params>"
            + "<param name=\"City\" value=\"Rome\"/></params></finder></filter><item><Name>Ops</Name></item></op>"
            + "<op type=\"delete\" service=\"QueryDepts\"><filter><query-condition>City=Lima</query-condition></filter></op>"
            + "</Transaction>"
            + export("QueryDepts", "<fields>Id,Name,City</fields>"));
        assertContainsInOrder(response,
            "<items" + XSI + "><resource><Id>1</Id><Name>Sales</Name><City>Lima</City></resource>"
                + "<resource><Id>2</Id><Name>Sales</Name><City>Lima</City></resource></items>",
            "<items" + XSI + "><resource><Id>3</Id><Name>Ops</Name><City xsi:nil=\"true\"/><Emps xsi:nil=\"true\"/></resource></items>",
            "<items" + XSI + "><item key=\"/QueryDepts/1\"/><item key=\"/QueryDepts/2\"/></items>",
            "<collection" + XSI + "><items><item><Id>3</Id><Name>Ops</Name><City xsi:nil=\"true\"/></item></items></collection>");
    }

    static void assertContainsInOrder(String text, String... parts) {
        // from moves past each match, so parts must appear in order without overlapping. Example:
        // in "abab", parts "ab", "ab" pass, but "ba", "ab" fail: "ba" is found at 1, and no "ab"
        // starts at or after 3.
        int from = 0;
        for (String part : parts) {
            int at = text.indexOf(part, from);
            assertTrue(at >= 0, "missing after " + from + ": " + part + "\nin " + text);
            from = at + part.length();
        }
    }

    /**
     * Runs a request that must fail with a JboException and returns the response written so far,
     * which must still be closed.
     */
    static String runFailing(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Even when execute throws, the response written so far must end with the closing root
        // tag.
        assertThrows(JboException.class, () -> DataService.execute(new ByteArrayInputStream(request(body)), out));
        String response = out.toString(StandardCharsets.UTF_8);
        assertTrue(response.endsWith("</DataServiceResponse>"), response);
        return response;
    }

    @Test
    public void failingTransactionRollsBackAndKeepsEarlierOne() {
        // The first Transaction succeeds. The second updates row 1 and then deletes the missing
        // row 9, which fails.
        String response = runFailing(create("RollbackDepts", "1,Sales,Oslo") + "<Transaction>"
            + "<op type=\"update\" service=\"RollbackDepts\"><filter key=\"/RollbackDepts/1\"/><item><City>Lima</City></item></op>"
            + "<op type=\"delete\" service=\"RollbackDepts\"><filter key=\"/RollbackDepts/9\"/></op></Transaction>");
        // The earlier Transaction's response is kept, and the failed one's update never reaches
        // the output.
        assertTrue(response.contains("<TxnResponse><OpResponse service=\"RollbackDepts\" type=\"create\">"), response);
        assertFalse(response.contains("Lima"), response);
        // After the failure, neither context may remain current on this thread.
        assertNull(BindingContext.getCurrent());
        assertNull(ADFContext.getCurrent());
        // City is still Oslo, so the update made before the failing delete was undone.
        assertTrue(run(export("RollbackDepts", "<fields>Id,City</fields>"))
            .contains("<items><item><Id>1</Id><City>Oslo</City></item></items>"));
    }

    @Test
    public void eachKindOfFailureRollsBack() {
        run(create("FailDepts", "1,Sales,Oslo"));
        String update = "<op type=\"update\" service=\"FailDepts\"><filter key=\"/FailDepts/1\"/><item><City>Lima</City></item></op>";
        // Three kinds of failure: updating a missing key, creating a duplicate key 1, and an
        // unknown op type. Each runs after a valid update in the same Transaction.
        String[] failing = {
            "<op type=\"update\" service=\"FailDepts\"><filter key=\"/FailDepts/9\"/><item><City>Rome</City></item></op>",
            "<op type=\"create\" service=\"FailDepts\"><items><item><Id>1</Id></item></items></op>",
            "<op type=\"rename\" service=\"FailDepts\"/>" };
        for (String op : failing) {
            runFailing("<Transaction>" + update + op + "</Transaction>");
            // Checked after every failure, so each rollback must undo its own Lima update.
            assertTrue(run(export("FailDepts", "<fields>Id,City</fields>"))
                .contains("<items><item><Id>1</Id><City>Oslo</City></item></items>"), op);
        }
    }
}
