// Stand-in for the optimizer program that JalraTor starts, which is not part of this project:
// it appends the maximum heap it was started with, in MB, to PESOptimizerSwissRect.log beside its jar.
import java.io.File;
import java.io.FileWriter;

public class PESOptimizerSwissRect {
    public static void main(String[] args) throws Exception {
        File jar = new File(PESOptimizerSwissRect.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (FileWriter log = new FileWriter(new File(jar.getParentFile(), "PESOptimizerSwissRect.log"), true)) {
            log.write("Max heap: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB\n");
        }
    }
}
