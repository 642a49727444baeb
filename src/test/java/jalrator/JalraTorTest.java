/*
 * Tests JalraTor.main by sending System.out to a buffer and faking os.name, then checking that the
 * printed launch line gives -Xmx as ninety percent (rounded up) of the memory measured separately
 * through free or /proc/meminfo. A further test copies the compiled class into a folder whose name
 * holds '+' and runs it in a child JVM, and another expects an unknown system name to be refused.
 * restore runs after every test so the fake stream and os.name never leak into later tests.
 */
package jalrator;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JalraTorTest {
    /**
     * Captured when the instance is built, before any test swaps them, so restore can put back the
     * real values.
     */
    private final PrintStream out = System.out;
    private final String osName = System.getProperty("os.name");

    @AfterEach
    void restore() {
        System.setOut(out);
        System.setProperty("os.name", osName);
    }

    @Test
    void linuxLaunchesWithNinetyPercentOfFreeTotal() throws Exception {
        // The "Mem:" row of free -m holds the total in MB, which the printed figure must equal.
        long memoryMB = read("Mem:\\s+(\\d+)", "free", "-m");
        assertLaunched(launch("Linux"), memoryMB);
    }

    @Test
    void windowsLaunchesWithNinetyPercentOfWmicTotal() throws Exception {
        // Starting a process here, before os.name names Windows, lets ProcessBuilder pick its Linux launcher.
        long memoryKB = read("MemTotal:\\s+(\\d+)", "cat", "/proc/meminfo");
        // Integer division truncates, e.g. 16271363 KB gives 15890 MB.
        assertLaunched(launch("Windows 10"), memoryKB / 1024);
    }

    @Test
    void plusSignInFolderNameIsKept(@TempDir Path temp) throws Exception {
        // The class goes under jalrator/ so the folder serves as the class-path root for the
        // package.
        Path folder = temp.resolve("a+b");
        Path classFile = folder.resolve("jalrator/JalraTor.class");
        Files.createDirectories(classFile.getParent());
        Files.copy(Paths.get(JalraTor.class.getResource("JalraTor.class").toURI()), classFile);
        Process proc = new ProcessBuilder("java", "-cp", folder.toString(), "jalrator.JalraTor").start();
        String output = new String(proc.getInputStream().readAllBytes());
        // The printed path must begin with the folder exactly as given, '+' included.
        assertTrue(output.startsWith(folder + File.separator), output);
    }

    @Test
    void otherSystemsAreRefused() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> launch("SunOS"));
        assertTrue(e.getMessage().startsWith("Unsupported operating system"), e.getMessage());
    }

    /**
     * Redirect before setting os.name so everything main prints, autoflushed, lands in the buffer.
     */
    private String launch(String os) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        System.setProperty("os.name", os);
        JalraTor.main(new String[0]);
        return buffer.toString();
    }

    /**
     * Takes group 1 of the first match; with no match the test fails, showing the command output.
     */
    private static long read(String pattern, String... command) throws Exception {
        String text = new String(new ProcessBuilder(command).start().getInputStream().readAllBytes());
        Matcher m = Pattern.compile(pattern).matcher(text);
        assertTrue(m.find(), text);
        return Long.parseLong(m.group(1));
    }

    private static void assertLaunched(String output, long memoryMB) throws Exception {
        String folder = Paths.get(JalraTor.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.separator;
        assertTrue(output.contains("Available system memory: " + memoryMB + " MB"), output);
        // E.g. 15891 MB gives 0.9 * 15891 = 14301.9, rounded up to -Xmx14302m.
        assertTrue(output.contains("java -Xmx" + (long) Math.ceil(0.9 * memoryMB) + "m -XX:-UseGCOverheadLimit -jar "
                + folder + "PESOptimizerSwissRect.jar"), output);
    }
}
