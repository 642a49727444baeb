/*
 * Starts a separate JVM running the optimizer jar that sits beside this program's own jar, with a
 * heap sized from the machine's total memory. main turns its own code-source path into a directory
 * and reads total memory from wmic on Windows or free -m on Linux. It passes the megabyte figure
 * to jalraTor, which builds the child java command and starts it. Other operating systems get a
 * RuntimeException.
 */
package jalrator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;

public class JalraTor {
    
    public static void main(String[] args){
        String jarPath = JalraTor.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String jarDirectory;
        try {
            // Turning "+" into "%2B" keeps literal plus signs in the path, because URLDecoder
            // would otherwise decode them as spaces; escapes such as %20 become real characters.
            jarDirectory = URLDecoder.decode(jarPath.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            jarDirectory = jarPath;
        }
        
        if( jarDirectory.endsWith(".jar") ) {
            // When launched from a jar, the path names the jar file itself, so its parent folder
            // plus a separator becomes the base for the optimizer path.
            jarDirectory = new File(jarDirectory).getParent() + File.separator;
        }
        System.out.println(jarDirectory);
        
        if( System.getProperty("os.name").toLowerCase().contains("windows") ) {
            String[] commands = new String[] { "wmic", "OS", "get", "TotalVisibleMemorySize", "/Value" };
            ProcessBuilder procBuilder = new ProcessBuilder( commands );
            try {
                Process proc = procBuilder.start();
                InputStream inputStream = proc.getInputStream();            
                BufferedReader bufRead = new BufferedReader( new InputStreamReader( inputStream ) );
                String line = bufRead.readLine();
                // Only the first ten output lines are read, and every matching line starts its own
                // launch.
                for(int i = 0; line != null && i < 10; i++) {
                    if( line.startsWith( "TotalVisibleMemorySize" ) ) {
                        String[] memoryKB = line.split( "=" );
                        // wmic reports kilobytes after "=", so TotalVisibleMemorySize=16777216
                        // becomes 16384 MB.
                        long memoryMB = Long.parseLong(memoryKB[1]) / 1024;
                        System.out.println("Available system memory: "+memoryMB+" MB");
                        jalraTor(jarDirectory, memoryMB);
                    }
                    line = bufRead.readLine();
                }
                bufRead.close();
                proc.getOutputStream().close();
                proc.getErrorStream().close();
                // Waits for the query process to exit only after all its streams are closed.
                proc.waitFor();
            } catch(IOException | InterruptedException ex) {
                ex.printStackTrace();
            }
        } else if(System.getProperty("os.name").toLowerCase().contains("linux")) {
            String[] commands = new String[] { "free", "-m" };
            ProcessBuilder procBuilder = new ProcessBuilder( commands );
            try {
                Process proc = procBuilder.start();
                InputStream inputStream = proc.getInputStream();
                BufferedReader bufRead = new BufferedReader( new InputStreamReader( inputStream ) );
                String line = bufRead.readLine();
                for(int i = 0; line != null && i < 10; i++) {
                    if( line.startsWith( "Mem" ) ) {
                        // In free -m the "Mem:" row's second field is the total column, already in
                        // megabytes.
                        String[] memory = line.split( "\\s+" );
                        String memoryMB = memory[1];
                        System.out.println("Available system memory: "+memoryMB+" MB");
                        jalraTor(jarDirectory, Long.parseLong( memoryMB ));
                    }
                    line = bufRead.readLine();
                }
                bufRead.close();
                proc.getOutputStream().close();
                proc.getErrorStream().close();
                proc.waitFor();
            } catch(IOException | InterruptedException ex) {
                ex.printStackTrace();
            }
        } else {
            throw new RuntimeException("Unsupported operating system, run the Optimizer from the command line manually instead!");
        }
	}
    
    private static void jalraTor(String jarDirectory, long memory) throws IOException {
        //Start Optimizer with 90% of available memory
        String memCommand = "-Xmx"+Long.toString( Math.round(Math.ceil(0.90*memory)) )+"m";
        String optimizerJar = jarDirectory + "PESOptimizerSwissRect.jar";
        String[] commands = new String[] { "java", memCommand, "-XX:-UseGCOverheadLimit", "-jar", optimizerJar };
        for(int j = 0; j < commands.length; j++) {
            System.out.print(commands[j]+" ");
        }
        ProcessBuilder procBuilder = new ProcessBuilder( commands );
        // The child is started but not awaited, and its output is not read here.
        procBuilder.start();       
    }   
}
