import oracle.adf.model.dataservice.DataService;

/**
 * Runs the data transport request in the file args[0] and writes the response to the file args[1].
 */
public class RunDataService {
    public static void main(String[] args) {
        DataService.execute(args[0], args[1]);
    }
}
