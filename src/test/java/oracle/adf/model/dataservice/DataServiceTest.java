package oracle.adf.model.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.jbo.JboException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs requests through DataService.execute as a caller does. The store lives as long as the JVM,
 * so each test uses its own service names.
 */
public class DataServiceTest {

    /**
     * Runs a request whose DataService element holds body and returns the response document.
     */
    static String run(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataService.execute(new ByteArrayInputStream(request(body)), out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static byte[] request(String body) {
        return ("<DataService xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + body + "</DataService>")
            .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void createThenExport() {
        String response = run("<Transaction><op type=\"create\" service=\"CreateDepts\"><items>"
            + "<item><DeptId>10</DeptId><Name>Sales</Name><Loc xsi:nil=\"true\"/></item>"
            + "<item><DeptId>20</DeptId><Name>Research</Name><Emps><item><EmpId>1</EmpId></item></Emps></item>"
            + "</items></op></Transaction>"
            + "<ExportDataService><op type=\"export\" service=\"CreateDepts\"><expand>Emps</expand></op>"
            + "</ExportDataService>");
        assertEquals("<DataServiceResponse>\n"
            + "<TxnResponse><OpResponse service=\"CreateDepts\" type=\"create\">"
            + "<items xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<resource><DeptId>10</DeptId><Name>Sales</Name><Loc xsi:nil=\"true\"/></resource>"
            + "<resource><DeptId>20</DeptId><Name>Research</Name></resource>"
            + "</items></OpResponse></TxnResponse>\n"
            + "<OpResponse service=\"CreateDepts\" type=\"export\">"
            + "<collection xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><items>"
            + "<item><DeptId>10</DeptId><Name>Sales</Name><Loc xsi:nil=\"true\"/></item>"
            + "<item><DeptId>20</DeptId><Name>Research</Name><Emps><item><EmpId>1</EmpId></item></Emps></item>"
            + "</items></collection></OpResponse>\n"
            + "</DataServiceResponse>", response);
    }

    @Test
    public void fileApi(@TempDir Path dir) throws Exception {
        Path input = dir.resolve("request.xml");
        Files.write(input, request("<ExportDataService><op service=\"FileDepts\"/></ExportDataService>"));
        Path output = dir.resolve("new/folder/response.xml");
        DataService.execute(input.toString(), output.toString());
        String first = Files.readString(output);
        assertTrue(first.contains("<collection xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><items/>"), first);
        Files.writeString(output, "earlier contents that are longer than the response, and are all replaced" + first);
        DataService.execute(input.toString(), output.toString());
        assertEquals(first, Files.readString(output));

        Path missingOut = dir.resolve("missing-out.xml");
        assertThrows(JboException.class, () -> DataService.execute(dir.resolve("missing.xml").toString(), missingOut.toString()));
        assertFalse(Files.exists(missingOut));
        assertThrows(JboException.class, () -> DataService.execute(input.toFile(), null));
    }
}
