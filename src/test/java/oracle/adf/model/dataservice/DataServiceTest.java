package oracle.adf.model.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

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
}
